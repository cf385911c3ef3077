/*
 * Asks the server to stop following a recording, then reports the outcome with a notice and, on
 * success, refreshes the available modes.
 */
package systems.belvivio.app.recorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/** Annule le suivi de l'enregistrement côté serveur. */
private fun TranscriptActivity.undoFollowRaw(rid: String): ServerApi.Raw =
    ServerApi(settings.baseUrl, settings.deviceToken)
        .call("POST", FollowPrompt.path(rid), FollowPrompt.undoBody())

internal suspend fun TranscriptActivity.undoFollow(app: Context, rid: String) {
    // The request runs on the IO pool, off the main thread.
    val raw = withContext(Dispatchers.IO) { undoFollowRaw(rid) }
    // An error shows a failure notice with the error text and stops there.
    if (raw.error != null) { Notice.failed(app, L.t(R.string.follow_pas_annule, raw.error)); return }
    Notice.toast(app, L.t(R.string.follow_annule))
    // Modes reload only if the activity is still alive after the request.
    if (!isFinishing && !isDestroyed) discoverModes()
}
