/*
 * Triggers a recorder recovery attempt, and callers never see its exceptions.
 */
package systems.belvivio.app.record

import android.content.Context

/**
 * Asks the background recorder service to recover, ignoring any failure.
 */
class RecoverRecorder(private val app: Context) {
    fun run() {
        runCatching { RecordService.recover(app) }
    }
}
