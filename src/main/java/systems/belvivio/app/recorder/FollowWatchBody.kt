/*
 * Reads the activity's settings on the IO dispatcher and returns the raw recording response body,
 * which may be null.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.ServerApi

/**
 * Fetches one recording's raw body on Dispatchers.IO.
 */
internal class FollowWatchBody(private val activity: TranscriptActivity, private val rid: String) {
    suspend fun execute(): String? = withContext(Dispatchers.IO) {
        val s = activity.settings
        // A new ServerApi is built from the base URL and device token read on each call, so the
        // latest settings are always used.
        ServerApi(s.baseUrl, s.deviceToken).fetchRecordingRaw(rid).body
    }
}
