/*
 * Reloads the checklist on the IO dispatcher, then redraws the section in the existing slot
 * through settle and SetupSection.draw. The redraw happens only when the dialog is still showing
 * and the new list differs from the one already drawn.
 */
package systems.belvivio.app

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.home.SetupChecklist
import systems.belvivio.app.home.SetupSection
import systems.belvivio.app.ui.settle

/**
 * Rafraîchit le tiroir d'un conclave en place, sans le fermer ni le rouvrir : si la liste
 * a changé, la feuille déjà affichée est redessinée dans son slot. Sans effet si le tiroir
 * est fermé ou si rien n'a changé.
 */
internal suspend fun refreshConclaveSheet(
    dialog: BottomSheetDialog,
    shown: SetupChecklist.Checklist,
    slot: LinearLayout,
    activity: MainActivity,
    open: (SetupChecklist.Item) -> Unit,
) {
    val authors =
        withContext(Dispatchers.IO) {
            freshChecklist(activity)
        }
    // The check runs after the IO load returns, because the dialog may have been dismissed in the
    // meantime. Comparing with shown by equals skips the redraw when nothing changed.
    if (!dialog.isShowing || authors == shown) return
    activity.ui.settle(slot) { group ->
        SetupSection.draw(
            activity.ui,
            group,
            authors,
            open,
        )
    }
}
