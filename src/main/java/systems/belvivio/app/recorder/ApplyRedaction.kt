/*
 * Runs the server call off the main thread, then either reports failure in a dialog or patches the
 * cached transcript, redraws and reloads. In both cases the turn's pending entries are cleared,
 * keyed by segment start.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/**
 * Applies or lifts the redaction of a turn and refreshes the view. Striking a turn offers an undo.
 */
internal suspend fun TranscriptActivity.applyRedaction(
    turn: List<ServerApi.Segment>, on: Boolean,
    flow: RedactionFlow, pairs: List<Pair<ServerApi.Segment, ServerApi.Segment?>>,
) {
    // A null view in the outcome is treated as failure below.
    val outcome = withContext(Dispatchers.IO) { redactTurnOutcome(flow, on, pairs) }
    // Cleared before branching, so a failed turn also stops showing as pending.
    turn.forEach { pendingRedactions.remove(it.start) }
    if (outcome.view == null) {
        redraw()
        val result = if (on) L.t(R.string.transcript_activity_replique_pas_marquee) else L.t(R.string.transcript_activity_marque_pas_retiree)
        ui.dialog(result, outcome.error ?: L.t(R.string.direct_mode_conclave_injoignable))
            .setPositiveButton(android.R.string.ok, null).show()
        return
    }
    // Mark the affected segments locally so the redraw shows the new state right away.
    val drop = turn.mapTo(HashSet()) { it.start }
    transcript = transcript?.let { current ->
        current.copy(segments = current.segments.map { s ->
            if (s.start in drop) s.copy(redacted = on) else s
        })
    }
    // Only striking marks the summary stale; lifting leaves it.
    if (on) summaryStale = true
    redraw()
    // Reload the current mode.
    load(currentMode, true)
        // The undo calls redactTurn with false, lifting the same turn.
        if (on) Notice.done(
            this@applyRedaction,
            L.t(R.string.sensitive_struck)
        ) { redactTurn(turn, false) }
}
