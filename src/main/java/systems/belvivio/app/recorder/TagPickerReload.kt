/*
 * Re-fetches the tag library on the IO dispatcher and stores it when one comes back, redrawing the
 * picker only while the sheet is visible.
 */
package systems.belvivio.app.recorder

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.reglages.Catalogue

suspend fun TranscriptActivity.tagPickerReload(
    c: SegmentTagsFlow,
    dialog: BottomSheetDialog,
    draw: () -> Unit,
    thScopes: ChipGroup,
    thScope: String,
    cat: Catalogue,
) {
    val lib = withContext(Dispatchers.IO) { c.library(id) }.library
    // A null library is ignored silently: the previous tagLibrary stays and no notice appears.
    if (lib != null) {
        tagLibrary = lib
        // Rafraîchir en direct si la feuille est ouverte.
        if (dialog.isShowing) { draw(); drawTagScopes(thScopes, thScope, cat) }
    }
}
