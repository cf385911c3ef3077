/*
 * Attaches to a replace sheet field so that every finished edit recomputes the preview through
 * updateReplaceSheetPreview, with the views, api and recording id it holds.
 */
package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.RunningLine

/** Reruns the replace sheet's preview after each edit. */
class ReplaceSheetPreviewWatcherA(
    private val previewJob: Ref.ObjectRef<Job?>,
    private val go: Button,
    private val src: TextInputEditText,
    private val dst: TextInputEditText,
    private val counts: TextView,
    private val line: RunningLine,
    private val activity: TranscriptActivity,
    private val api: ServerApi,
    private val rid: String,
) :
    TextWatcher {
    /**
     * Only the settled text matters, so these two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // previewJob is a mutable holder shared across calls, so each run sees whatever job an
        // earlier run left there.
        updateReplaceSheetPreview(previewJob, go, src, dst, counts, line, activity, api, rid)
    }
}
