/*
 * Builds a hub client from the activity's settings and fetches one mode's transcript, unwrapping
 * only its transcript.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

/** The current transcript of [mode] from the hub, decrypted with the device's key, or null
 *  when the fetch fails. */
internal suspend fun fetchNextTranscript(
    activity: TranscriptActivity,
    mode: String,
): ServerApi.Transcript? {
    val app = activity.applicationContext
    val vault = AudioKeyVault(app)
    // Any thrown failure, such as a network or key error, ends as null.
    return runCatching {
        ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
            .fetchTranscript(activity.id, mode) { vault.privateKey() }.transcript
    }.getOrNull()
}
