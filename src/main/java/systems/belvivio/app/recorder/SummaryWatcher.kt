/*
 * Shows or hides the save button each time the summary editor's text changes; only
 * afterTextChanged does any work.
 */
package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.google.android.material.button.MaterialButton

/** Le bouton d'enregistrement n'apparaît que si le résumé édité diffère de l'original. */
internal class SummaryWatcher(private val save: MaterialButton, private val summary: String) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(text: Editable?) {
        val edited = text?.toString()?.trim().orEmpty()
        // Both texts are trimmed, so whitespace-only edits keep the button hidden; an emptied
        // field also hides it.
        save.visibility = if (edited.isNotEmpty() && edited != summary.trim()) View.VISIBLE else View.GONE
    }
}
