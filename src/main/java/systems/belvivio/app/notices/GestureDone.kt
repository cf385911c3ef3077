/*
 * Settles one optimistic bell gesture after sending its change on the IO dispatcher. A returned
 * feed becomes the confirmed state. Without one, the change is refused in its persisted layer and
 * the optimistic entry is failed, so the gesture is dropped and the user is told why.
 */
package systems.belvivio.app.notices

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/** Sends a gesture's change off the main thread — confirm, or drop the layer and say why. */
internal suspend fun gestureDone(
    optimistic: Optimistic<Notices.Feed>,
    change: Notices.Change,
    layer: PersistedChanges<Notices.Feed, Notices.Change>,
    context: Context,
    bell: Bell,
) {
    val result = withContext(Dispatchers.IO) { bell.send(context, change) }
    val confirmed = result.feed
    if (confirmed != null) {
        optimistic.confirm(confirmed)
        optimistic.succeeded(change.key)
    } else {
        layer.refused(change.key)
        optimistic.failed(change.key)
        Notice.failed(
            context,
            if (result.missing) {
                L.t(R.string.bell_demande_conclave_jour)
            } else {
                ServerApi.sentence(result.error ?: L.t(R.string.direct_mode_conclave_injoignable))
            },
        )
    }
    bell.render()
    bell.paint()
}
