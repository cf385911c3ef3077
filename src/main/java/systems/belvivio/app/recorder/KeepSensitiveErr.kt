/*
 * Calls the sensitive passages flow's dismiss with this recording and passage id, where undo
 * selects restoring, and returns its error text.
 */
package systems.belvivio.app.recorder

/**
 * Dismisses/restores a passage, returning the failure text (or null on success).
 */
internal class KeepSensitiveErr(
    private val activity: TranscriptActivity,
    private val rid: String,
    private val p: SensitivePassages.Passage,
    private val undo: Boolean,
) {
    suspend fun execute(): String? = SensitivePassagesFlow(activity).dismiss(rid, p.id, undo)
}
