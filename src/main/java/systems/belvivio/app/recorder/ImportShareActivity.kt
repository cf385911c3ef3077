/*
 * Receives shared audio, reads one or several stream Uris from the intent and forwards them to
 * MainActivity in a single intent with read permission. It always finishes without showing
 * anything. `stream` and `streams` read EXTRA_STREAM in the way each API level allows, and
 * AudioImport.shared chooses the Uris from the action and both results.
 */
package systems.belvivio.app.recorder

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.recordings.AudioImport

/**
 * Cible « Envoyer vers » : relaie l'audio partagé à [MainActivity] puis se ferme.
 */
class ImportShareActivity : Activity() {

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(L.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = AudioImport.shared(intent?.action, stream(intent), streams(intent))
        // With no Uri nothing is started, and the activity just finishes.
        if (uris.isNotEmpty()) {
            // On relaie les Uri à MainActivity ; single top et clear top réutilisent l'instance déjà ouverte.
            val open = Intent(this, MainActivity::class.java)
                .putParcelableArrayListExtra("systems.belvivio.app.extra.IMPORT", ArrayList(uris))
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            // Les Uri passent aussi en clip data pour que FLAG_GRANT_READ_URI_PERMISSION s'applique à chacune.
            open.clipData = ClipData.newRawUri(null, uris.first()).apply {
                // The first Uri seeds the clip and the rest follow in order, so each Uri appears
                // once.
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            startActivity(open)
        }
        // Runs on both paths, so this activity never stays on screen.
        finish()
    }

    /** Un seul fichier : depuis API 33 l'extra de flux est lu typé. */
    private fun stream(i: Intent?): Uri? = i?.let {
        // The typed overload exists only from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            // The untyped read is cast safely, so a non-Uri extra gives null instead of throwing.
            @Suppress("DEPRECATION")
            it.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
    }

    /** Plusieurs fichiers : la liste typée, ou null si l'extra est illisible. */
    @Suppress("DEPRECATION", "TooGenericExceptionCaught")
    private fun streams(i: Intent?): List<Uri>? = i?.let {
        // Any throwable while reading the list extra becomes null, so a malformed share can't
        // crash onCreate.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A single shared file stored as one Uri rather than a list is read by stream
                // instead.
                it.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                it.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
        } catch (_: Throwable) {
            // Extra illisible : aucun flux.
            null
        }
    }
}
