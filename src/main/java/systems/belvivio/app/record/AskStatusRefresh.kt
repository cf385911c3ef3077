/*
 * Refreshes the record screen after an optional Ask status probe whose return value is never used
 * here.
 */
package systems.belvivio.app.record

import android.content.Context
import systems.belvivio.app.ask.AskModel
import systems.belvivio.app.ask.AskSettings

/**
 * Checks Ask's model status when Ask is enabled, ignoring any failure, then
 * repaints the activity on the UI thread if it is still alive.
 */
class AskStatusRefresh(private val app: Context, private val activity: RecordActivity) {
    suspend fun run() {
        if (AskSettings.enabled(app)) runCatching { AskModel.status(app) }
        activity.runOnUiThread {
            // Checked inside the posted block because the activity can finish while the suspend
            // call runs or while the block waits for the UI thread.
            if (!activity.isFinishing && !activity.isDestroyed) activity.update()
        }
    }
}
