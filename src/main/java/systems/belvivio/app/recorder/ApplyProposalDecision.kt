/*
 * Sends the accept or reject decision off the main thread and shows any error. If the activity is
 * still alive, it then rediscovers modes or refreshes follows.
 */
package systems.belvivio.app.recorder

import android.content.Context
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice

// Transmet la décision : après une acceptation réussie on redécouvre les modes,
// sinon on rafraîchit les suivis.
internal suspend fun TranscriptActivity.applyProposalDecision(app: Context, take: Boolean, rid: String) {
    val raw = withContext(Dispatchers.IO) { fetchProposalRaw(rid, take) }
    if (raw.error != null)
        Notice.failed(
            app,
            raw.error,
        )
    if (isFinishing || isDestroyed) return
    // A failed acceptance also falls back to refreshing follows, the same as a rejection.
    if (take && raw.error == null) {
        discoverModes()
        Notice.done(this, L.t(R.string.transcript_follow_taken)) { lifecycleScope.launch { undoFollow(app, rid) } }
    } else {
        refreshFollows()
    }
}
