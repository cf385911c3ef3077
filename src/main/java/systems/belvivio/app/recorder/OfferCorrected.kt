/*
 * Fetches the newer transcript on the IO dispatcher, diffs it on the default dispatcher, then
 * redraws; checking correctedReady afterwards drops results for a mode that is no longer ready.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.ServerApi

/** Fetches the corrected transcript of [mode] when online and diffs it against [shown];
 *  without both, the correction is only marked unread. */
internal suspend fun TranscriptActivity.offerCorrected(shown: ServerApi.Transcript?, mode: String) {
    // No fetch without a shown transcript, configured settings and a network connection.
    val next = if (shown != null && settings.isConfigured && NetworkWatch.isOnline(this)) {
        withContext(Dispatchers.IO) { fetchNextTranscript(this@offerCorrected, mode) }
    } else {
        null
    }
    if (correctedReady != mode) return // another mode became the ready one meanwhile
    if (shown == null || next == null) {
        // With either side missing, correctedRows stays as it was.
        correctedUnread = true
    } else {
        correctedRows = withContext(Dispatchers.Default) { correctionRows(shown, next) }
    }
    drawCorrectedReady()
}
