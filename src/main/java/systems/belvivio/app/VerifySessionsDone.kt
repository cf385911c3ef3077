package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.recordings.ServerSessions

/**
 * Demande au serveur l'état des sessions données.
 */
internal suspend fun verifySessionsDone(
    context: Context,
    ids: List<Long>,
): ServerSessions.State? = ServerSessions.check(context, ids)
