/*
 * Runs Notices.notMeError for the event off the main thread; a null result shows the done notice
 * and refreshes the bell, and any returned string is shown as a failure.
 */
package systems.belvivio.app.notices

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

suspend fun Bell.notifyNotMe(ctx: Context, event: String) {
    val s = withContext(Dispatchers.IO) { Notices.notMeError(ctx, event) }
    if (s == null) {
        Notice.done(ctx, L.t(R.string.bell_pas_moi_fait))
        refresh()
    } else {
        Notice.failed(ctx, ServerApi.sentence(s))
    }
}
