/*
 * Loads the correction history off the main thread, then rebuilds the sheet's list newest first,
 * one row per entry.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R

// Remplit la feuille avec l'historique des corrections, du plus récent au plus ancien,
// tant qu'elle est encore ouverte.
internal suspend fun TranscriptActivity.loadCorrectedHistory(dialog: BottomSheetDialog, list: LinearLayout) {
    val entries = withContext(Dispatchers.IO) { correctedHistoryEntries(applicationContext) }.orEmpty()
    // A null or empty result, or a sheet closed during the load, returns early, so the existing
    // rows are left untouched.
    if (entries.isEmpty() || !dialog.isShowing) return
    list.removeAllViews()
    entries.reversed().forEach { e ->
        val who = listOfNotNull(Correct.date(e.at), e.whoLabel()).joinToString(" · ")
        correctedHistoryRow(list, this, who, e.countsLabel() + if (e.current) " · " + L.t(R.string.load_corrected_history_lue) else "", e.id.takeUnless { e.current })
    }
}
