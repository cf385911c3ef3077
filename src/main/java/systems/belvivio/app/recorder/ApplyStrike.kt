/*
 * Strikes or restores a sensitive passage. The server-side strike runs on the IO dispatcher, and
 * pending redactions for the covered segments are cleared whatever the outcome. On failure the
 * screen is redrawn and an error dialog is shown. On success the cached transcript and passages
 * are updated, a background thread records the mark locally, and the current mode reloads.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/**
 * Retire (ou rétablit) un passage sensible, puis met à jour la
 * transcription et les passages affichés. En cas d'échec, l'erreur
 * est affichée dans un dialogue.
 */
internal suspend fun applyStrike(
    activity: TranscriptActivity,
    covered: List<ServerApi.Segment>,
    undo: Boolean,
    rid: String,
    passage: SensitivePassages.Passage,
) {
    val outcome = withContext(Dispatchers.IO) { SensitivePassagesFlow(activity).strike(rid, passage, undo) }
    // This runs before the outcome is checked, so a failed strike still removes these segments
    // from the pending set.
    covered.forEach {
        activity.pendingRedactions.remove(it.start)
    }
    val view = outcome.view
    // A null view means failure; the dialog falls back to an unreachable-server message when no
    // error text is given.
    if (view == null) {
        activity.redraw()
        activity.ui.dialog(
            L.t(if (undo) R.string.transcript_activity_marque_pas_retiree else R.string.sensitive_not_struck),
            outcome.error ?: L.t(R.string.direct_mode_conclave_injoignable),
        ).setPositiveButton(android.R.string.ok, null).show()
        return
    }
    // Segments are matched by start offset: covered starts 0 and 12 change only those two
    // segments, and struck becomes false when undoing.
    val stricken = covered.map { it.start }.toSet()
    activity.transcript = activity.transcript?.copy(segments = activity.transcript!!.segments.map {
        if (it.start in stricken) it.copy(redacted = !undo) else it
    })
    activity.sensitive = activity.sensitive?.copy(passages = activity.sensitive!!.passages.map {
        if (it.id == passage.id) it.copy(struck = !undo) else it
    })
    activity.sensitiveReviewed()
    // Marquage local en arrière-plan, échecs ignorés.
    val app = activity.applicationContext
    Thread({
        runCatching { SensitivePassagesFlow(app).markStruck(rid, passage.id, undo) }
    }, "sensitive-struck").start()
    // Le résumé ne couvre plus le texte retiré.
    if (!undo) activity.summaryStale = true
    activity.redraw()
    activity.load(activity.currentMode, true)
    if (!undo) {
        // The notice's action calls strikeSensitive again for the same passage, passing true.
        Notice.done(activity, L.t(R.string.sensitive_struck)) { activity.strikeSensitive(passage, true) }
    }
}
