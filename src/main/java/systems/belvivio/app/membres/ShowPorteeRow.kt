/*
 * Decrypts an assistant's sealed scope off the main thread and shows a summary of it in the row's
 * detail text. For an active assistant with a readable scope, the row then opens a scope picker,
 * and the choice is passed to change.
 */
package systems.belvivio.app.membres

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.TextKeys

/** La ligne de portée d'une réalité : la portée scellée est déchiffrée hors du fil
 *  principal puis résumée avec les noms des thèmes ; si elle ne se lit pas, la
 *  ligne le dit. Une réalité active dont la portée se lit peut en changer en
 *  touchant la ligne. */
internal suspend fun AssistantsActivity.showPorteeRow(
    scopeRow: View,
    a: Assistants.Assistant,
    dialog: BottomSheetDialog,
) {
    // A null result means the sealed scope could not be opened on this device.
    val ouverture = withContext(Dispatchers.IO) { TextKeys(applicationContext).scopeOfSealed(a.porteeScellee) }
    // The unreadable message covers both a null scope and a scope for which summary returns null.
    // When detailOf is null, nothing is written.
    scopeRow.detailOf()?.text = ouverture?.let {
        AccessKeys.summary(it, ::themeName)
            ?: L.t(R.string.assistants_activity_illisible_sur_ce_telephone)
    } ?: L.t(R.string.assistants_activity_illisible_sur_ce_telephone)

    // Inactive or unreadable rows get no touch feedback and no listener, so they stay inert.
    if (a.active && ouverture != null) {
        scopeRow.isClickable = true
        scopeRow.isFocusable = true
        scopeRow.background = ui.touch()
        scopeRow.setOnClickListener {
            // The sheet is dismissed first, and then the picker starts from the scope that was
            // already decrypted.
            dialog.dismiss()
            pickScope(ouverture) { change(a, it) }
        }
    }
}
