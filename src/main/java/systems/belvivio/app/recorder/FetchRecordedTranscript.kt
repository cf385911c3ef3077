/*
 * Builds a hub client from the activity's settings and returns the full fetch result for one
 * mode's transcript.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

/** Fetches one mode's transcript of this recording from the hub, with the vault's private
 *  key on hand for decryption. */
internal suspend fun TranscriptActivity.fetchRecordedTranscript(
    mode: String,
    vault: AudioKeyVault,
): ServerApi.TranscriptResult = ServerApi(settings.baseUrl, settings.deviceToken).fetchTranscript(id, mode) {
    // The key is passed as a lambda, so the vault is read when the fetch invokes it.
    vault.privateKey()
}
