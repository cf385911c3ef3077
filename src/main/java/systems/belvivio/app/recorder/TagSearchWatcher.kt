/*
 * Forwards the search field's full text to a draw callback after every edit.
 */
package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher

/** Filtre la library sur chaque frappe du champ recherche. */
class TagSearchWatcher(private val draw: (String) -> Unit) : TextWatcher {
    /**
     * A null Editable becomes an empty string, so draw never receives null.
     */
    override fun afterTextChanged(s: Editable?) = draw(s?.toString() ?: "")
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
