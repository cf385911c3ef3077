package systems.belvivio.app

import android.content.Context
import android.net.Uri
import systems.belvivio.app.recorder.AudioImports

/**
 * Ajoute les fichiers importés et renvoie la liste de ceux qui ont été refusés.
 */
internal suspend fun refusedImports(
    ctx: Context,
    uris: List<Uri>,
): List<String> = AudioImports.add(ctx, uris)
