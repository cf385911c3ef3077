/*
 * Shows a dialog whose field takes the focus with the soft keyboard already up.
 */
package systems.belvivio.app.ui

import android.app.Dialog
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

object Keyboard {
    /** Shows [dialog]; [focus], when given, gets the focus and the keyboard opens on it. */
    fun show(dialog: AlertDialog.Builder, focus: View? = null): AlertDialog = dialog.create().also { show(it, focus) }

    /** Shows an already built dialog or sheet the same way. */
    fun show(shown: Dialog, focus: View? = null) {
        // The focus follows show() rather than an OnShowListener, which would replace the caller's
        // own (the dialogs that check their field before closing set one).
        focus?.let { shown.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE) }
        shown.show()
        focus?.requestFocus()
    }
}
