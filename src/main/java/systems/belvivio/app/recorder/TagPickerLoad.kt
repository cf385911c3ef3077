/*
 * Loads the tag picker outcome for the activity's id on the IO dispatcher. If a library comes
 * back, it is stored on the activity and the list and theme scopes are redrawn. Otherwise a
 * failure notice is shown.
 */
package systems.belvivio.app.recorder

import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.ui.Notice

suspend fun TranscriptActivity.tagPickerLoad(
    c: SegmentTagsFlow,
    tag: String,
    mine: Boolean,
    themeTags: SegmentTags.ThemeTags?,
    draw: () -> Unit,
    thScopes: ChipGroup,
    thScope: String,
    cat: Catalogue,
) {
    // withContext resumes on the caller's dispatcher, so the view updates below run back on that
    // context.
    val out = withContext(Dispatchers.IO) { c.tagPickerOutcome(id, tag, mine, themeTags) }
    val lib = out.library
    if (lib != null) {
        tagLibrary = lib
        draw(); drawTagScopes(thScopes, thScope, cat)
    } else {
        // A null library counts as failure; the fallback resource is used only when the outcome
        // carries no error.
        Notice.failed(this, out.error ?: L.t(R.string.direct_mode_conclave_injoignable))
    }
}
