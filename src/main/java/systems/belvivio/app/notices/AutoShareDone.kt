/*
 * Carries out one auto-share item, sharing its row or removing its tag on the IO dispatcher, and
 * reduces either outcome to a single failure text that is null on success. Success records the
 * item as gone and confirms it, while failure keeps the item and explains why. The bell re-renders
 * either way.
 */
package systems.belvivio.app.notices

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.sync.AutoShareNotices
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.Notice

/** Runs an auto-share action off the main thread, then confirms it or says what refused. */
internal suspend fun autoShareDone(
    context: Context,
    gone: Notices.Gone,
    optimistic: Optimistic<List<AutoShare.Row>>,
    row: AutoShare.Row,
    untag: Boolean,
    bell: Bell,
) {
    val failure: String? =
        withContext(Dispatchers.IO) {
            if (!untag) {
                val result = AutoShareNotices.open(context, row, "now")
                // A null value means refused: the server's own error is preferred, else a generic
                // refusal text, so failure is never null on this path.
                if (result.value == null) {
                    result.error ?: L.t(R.string.bell_partage_refuse)
                } else null
            } else {
                Notices.untag(context, row)
            }
        }
    if (failure == null) {
        // Done: no longer due.
        Notices.pendingLayer(context).add(gone.key, gone, System.currentTimeMillis())
        optimistic.succeeded(gone.key)
        // The slot comes from the recording id, so the system notification for this row is cleared
        // as well.
        Notifications.cancel(context, AutoShare.slot(row.recordingId))
        Notice.done(
            context,
            if (untag) L.t(R.string.bell_theme_retire) else L.t(R.string.bell_partage, row.withWhom),
        )
    } else {
        // Not done: keep the item and say why.
        optimistic.failed(gone.key)
        Notice.failed(
            context,
            (if (untag) L.t(R.string.bell_theme_garde) else L.t(R.string.bell_pas_encore_partage, row.withWhom)) +
                ServerApi.sentence(failure),
        )
    }
    bell.render()
}
