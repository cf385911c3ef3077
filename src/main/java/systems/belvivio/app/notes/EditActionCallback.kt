/*
 * Adds a "mask selection" item to the text selection menu and handles copy, cut and mask for that
 * EditText. Copy and cut send the selected text to SecureClip instead of the standard clipboard.
 * Mask replaces the selection with CoffreFiles.MASK. Each handled item ends the action mode.
 */
package systems.belvivio.app.notes

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.SecureClip

/**
 * Menu de sélection ajusté aux fichiers : « Copier » et « Couper »
 * passent la sélection par le presse-papiers sécurisé (« Couper »
 * l'efface ensuite). « Masquer la sélection » masque ce qui est
 * sélectionné, en place.
 */
internal class EditActionCallback(
    private val text: EditText,
    private val section: CoffreFilesSection,
) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning true shows the mode with this added item next to the items the system
        // supplies.
        menu.add(0, MASKED_ID, 0,
            L.t(R.string.coffre_files_section_masquer_selection))
        return true
    }

    /**
     * Returning false leaves the menu as it was built in onCreateActionMode.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.copy, android.R.id.cut -> {
                // With no selection, selectionStart is -1, so begin becomes 0 and end is at least
                // 0. That keeps subSequence and delete inside valid bounds.
                val begin = text.selectionStart.coerceAtLeast(0)
                val end = text.selectionEnd.coerceAtLeast(begin)
                SecureClip.copy(
                    section.activity,
                    text.text.subSequence(begin, end).toString(),
                )
                // Cut deletes only after the copy, so the clipboard already holds the text that is
                // removed.
                if (item.itemId == android.R.id.cut) {
                    text.text.delete(begin, end)
                }
                mode.finish()
                true
            }
            MASKED_ID -> {
                val begin = text.selectionStart.coerceAtLeast(0)
                val end = text.selectionEnd.coerceAtLeast(begin)
                // The same clamped range is used as for copy, so a caret with no selection inserts
                // the mask at begin.
                text.text.replace(begin, end, CoffreFiles.MASK)
                mode.finish()
                true
            }
            else -> false
        }

    override fun onDestroyActionMode(mode: ActionMode) {}

    private companion object {
        /**
         * This ID is matched in onActionItemClicked to recognise the added mask item.
         */
        const val MASKED_ID = 3087
    }
}
