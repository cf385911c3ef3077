/*
 * Saves a transcript body offline under this recording's id and the given mode.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.recordings.OfflineStore

internal fun TranscriptActivity.storeTranscript(mode: String, body: String) {
    OfflineStore.putTranscript(applicationContext, id, mode, body)
}
