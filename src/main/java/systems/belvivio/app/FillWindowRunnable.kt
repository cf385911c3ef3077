/*
 * Runs as a per-frame callback tied to one build generation: each pass does one unit of work
 * through MainActivity, then reposts itself with postOnAnimation until enough cards are shown.
 * buildLeft decides whether a pass builds or materializes, and filling stays true until the final
 * pass.
 */
package systems.belvivio.app

import android.os.SystemClock
import systems.belvivio.app.recordings.ListTimings

// Builds or materializes one batch per frame until the card window is filled, then applies the filter.
class FillWindowRunnable(private val gen: Int, private val activity: MainActivity) : Runnable {
    override fun run() {
        // A runnable from an older generation does no work, clears filling and hands control to
        // fillWindow.
        if (gen != activity.buildGen) { activity.filling = false; activity.fillWindow(); return }
        val start = SystemClock.uptimeMillis()
        try {
            if (activity.buildLeft) activity.buildMore?.invoke()
            else activity.materialize(activity.MATERIALIZE_PER_FRAME)
        } finally {
            // Sits in finally so the batch time is recorded even when the work throws.
            ListTimings.note("render.batch", SystemClock.uptimeMillis() - start)
        }
        // Stops once nothing is left to build or match, or once cardWindow cards are shown.
        if ((activity.buildLeft || activity.matchLeft) && activity.shownCards() < activity.cardWindow) {
            activity.body.postOnAnimation(this)
        } else {
            activity.filling = false
            // The minimum height is set before applyFilter runs.
            activity.body.minimumHeight = activity.filterMinHeight
            activity.applyFilter(false)
        }
    }
}
