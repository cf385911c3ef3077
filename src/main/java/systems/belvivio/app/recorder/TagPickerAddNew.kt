/*
 * Saves a tag for a target via save on the IO dispatcher. It then either stores the returned
 * library or shows a failure notice.
 */
package systems.belvivio.app.recorder

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.ui.Notice

suspend fun TranscriptActivity.tagPickerAddNew(
    c: SegmentTagsFlow,
    tag: String,
    target: String?,
    dialog: BottomSheetDialog,
    draw: () -> Unit,
    thScopes: ChipGroup,
    thScope: String,
    cat: Catalogue,
) {
    val out = withContext(Dispatchers.IO) { c.save(id, tag, target) }
    val lib = out.library
    if (lib != null) {
        tagLibrary = lib
        // The library is stored even if the sheet was dismissed meanwhile; only the redraw is
        // skipped.
        if (dialog.isShowing) { draw(); drawTagScopes(thScopes, thScope, cat) }
    } else {
        // The notice joins a fixed prefix resource with the outcome's error, or with the fallback
        // resource when error is null.
        Notice.failed(this, L.t(R.string.transcript_activity_tag_pose_pas_garde_dans) + (out.error ?: L.t(R.string.direct_mode_conclave_injoignable)))
    }
}
