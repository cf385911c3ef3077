/*
 * Watches one replace sheet field and, after each edit, passes its stored views, api, recording id
 * and job holder to updateReplaceSheetPreview.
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
class ReplaceSheetPreviewWatcherB(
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
     * The preview depends only on the finished edit, so these callbacks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Each call reads and may replace the job inside the shared previewJob holder.
        updateReplaceSheetPreview(previewJob, go, src, dst, counts, line, activity, api, rid)
    }
}
