/*
 * Runs the template save on the IO dispatcher, then shows a done notice with the stored name. A
 * failed or empty save shows no notice.
 */
package systems.belvivio.app.recorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/** Garde le texte comme modèle hors du fil principal, puis annonce le nom sous lequel il a été rangé. */
internal suspend fun requestSentNotice(context: Context, api: ServerApi, body: String) {
    withContext(Dispatchers.IO) { requestSentKept(context, api, body) }?.let {
        // The returned name fills the placeholder of the localized message.
        Notice.done(
            context,
            L.t(R.string.transcript_activity_garde_comme_modele, it),
        )
    }
}
