/*
 * Writes the raw body into OfflineStore on the IO dispatcher, keyed by the recording id and the
 * mode, using the application context.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.recordings.OfflineStore

/** Caches this recording's transcript for the given mode for offline use. */
internal class LoadStore(private val activity: TranscriptActivity, private val mode: String, private val body: String) {
    suspend fun execute() {
        withContext(Dispatchers.IO) {
            OfflineStore.putTranscript(activity.applicationContext, activity.id, mode, body)
        }
    }
}
