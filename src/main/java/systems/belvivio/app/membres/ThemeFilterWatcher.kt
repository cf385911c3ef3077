/*
 * Refilters the theme list in a bottom sheet as the user types, passing the current text to
 * fillThemes with the captured list, themes, dialog and callback.
 */
package systems.belvivio.app.membres

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import systems.belvivio.app.reglages.Tag

class ThemeFilterWatcher(
    private val list: LinearLayout,
    private val themes: List<Tag>,
    private val activity: AssistantsActivity,
    private val dialog: BottomSheetDialog,
    private val then: (Tag) -> Unit,
) : TextWatcher {
    /**
     * A null Editable filters with an empty string.
     */
    override fun afterTextChanged(s: Editable?) =
        AssistantsActivity.fillThemes(list, themes, activity, dialog, then, s?.toString().orEmpty())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
