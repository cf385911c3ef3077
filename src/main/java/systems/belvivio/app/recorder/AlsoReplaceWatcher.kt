/*
 * Watches the replacement input and, after each edit, calls TranscriptActivity.updateAlsoReplace
 * with the original text, the input, the other occurrences, the span box and the checkbox. Only
 * the span box is mutable, so the update can replace the span that other code sharing the box
 * reads.
 */
package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.google.android.material.checkbox.MaterialCheckBox

import kotlin.jvm.internal.Ref

/** Refreshes the "also replace" state whenever the input text changes. */
class AlsoReplaceWatcher internal constructor(
    private val before: String,
    private val input: EditText,
    private val elsewhere: List<String>,
    private val span: Ref.ObjectRef<ReplaceOffer.Span>,
    private val box: MaterialCheckBox,
) : TextWatcher {

    /**
     * Runs once per edit, after the text has changed. The Editable argument is ignored because the
     * handler reads the input field itself.
     */
    override fun afterTextChanged(s: Editable?) {
        TranscriptActivity.updateAlsoReplace(before, input, elsewhere, span, box)
    }

    /**
     * Left empty because only the text after the change matters here.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {}
}
