/*
 * Appends new corrections to the stored log, checks which proposals they trigger against the
 * lexicon's known pairs, and asks the hub for suggestions only when something fired.
 */
package systems.belvivio.app.recorder

import android.content.Context
import java.time.Instant
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notes.CoffreLexiqueFlow

/**
 * Records the added corrections and returns the proposals they trigger, together with the
 * hub's suggestions for the recording (an empty answer for sealed text). Null when the log
 * can't be updated or nothing fires.
 */
internal suspend fun findCorrections(
    app: Context,
    added: List<CorrectionLog.Entry>,
    sealedText: Boolean,
    activity: TranscriptActivity,
    rid: String,
): Pair<List<CorrectionLog.Proposal>, ContextPass.Answer>? {
    // One timestamp serves both the log entry and the trigger check.
    val now = Instant.now()
    val doc = CorrectionLogFlow(app).update { CorrectionLog.with(it, added, now) } ?: return null
    // A failing lexicon read becomes null instead of aborting.
    val known = CorrectionLog.knownPairs(runCatching { CoffreLexiqueFlow(app).peek() }.getOrNull())
    val proposals = CorrectionLog.triggered(doc, added, known, now)
    // Skips the hub call when no proposal fired.
    if (proposals.isEmpty()) return null
    val answer = if (sealedText) {
        ContextPass.Answer(null, emptyList())
    } else {
        ContextPass.answer(
            ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
                .call("GET", ContextPass.suggestionsPath(rid))
                .body.orEmpty()
        )
    }
    return proposals to answer
}
