/*
 * Runs a dismiss or restore on the IO dispatcher. On error it reverts the activity's hidden set,
 * redraws and shows the failure. Otherwise it marks the review done and, after a keep, offers a
 * notice whose action undoes it.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice

/**
 * Dismisses or restores a sensitive passage, then updates the UI with the result.
 */
internal class KeepSensitiveDone(
    private val undo: Boolean,
    private val activity: TranscriptActivity,
    private val p: SensitivePassages.Passage,
    private val rid: String,
) {
    suspend fun execute() {
        val err = withContext(Dispatchers.IO) {
            KeepSensitiveErr(activity, rid, p, undo).execute()
        }
        if (err != null) {
            // On failure, put the passage's hidden state back.
            if (undo) activity.sensitiveHidden.add(p.id) else activity.sensitiveHidden.remove(p.id)
            activity.redraw()
            Notice.failed(activity, err)
            return
        }
        activity.sensitiveReviewed()
        // The notice action calls keepSensitive again with undo set to true, so a successful
        // restore shows no notice of its own.
        if (!undo) Notice.done(activity, L.t(R.string.sensitive_kept)) { activity.keepSensitive(p, true) }
    }
}
