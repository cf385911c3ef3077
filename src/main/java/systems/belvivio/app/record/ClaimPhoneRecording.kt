/*
 * Runs the claim on the IO dispatcher, then resumes on the caller's context to hand the single uri
 * to the activity's import.
 */
package systems.belvivio.app.record

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Claims a phone recording off the main thread and imports it if the claim
 * succeeded and the activity is still alive.
 */
class ClaimPhoneRecording(private val activity: RecordActivity, private val uri: Uri, private val app: Context) {
    suspend fun run() {
        val claimed = withContext(Dispatchers.IO) { PhoneRecorderImport.claim(app, uri) }
        // If the claim fails or the activity has finished or been destroyed, the uri is dropped
        // silently and nothing retries it.
        if (claimed && !activity.isFinishing && !activity.isDestroyed) activity.import_(listOf(uri))
    }
}
