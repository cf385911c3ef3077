/*
 * Turns the dialog's show event into one static call on TranscriptActivity.onDialogBodyShown,
 * passing every value captured when the listener was built. The state reference is a shared
 * mutable box, so anything the handler stores in it can be read by whoever created the listener.
 */
package systems.belvivio.app.recorder

import android.content.DialogInterface
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.RunningLine

/** Hands the dialog's show event, with the captured views and state, to [TranscriptActivity]. */
class DialogBodyShowListener(
    val dialog: AlertDialog,
    val firstInput: TextInputEditText,
    val secondInput: TextInputEditText,
    val stateRef: Ref.ObjectRef<*>,
    val textView: TextView,
    val runningLine: RunningLine,
    val activity: TranscriptActivity,
    val api: ServerApi,
    val text: String,
) : DialogInterface.OnShowListener {

    /**
     * The framework's dialog interface may be null. It is passed on unchanged as the last
     * argument, after the captured values.
     */
    override fun onShow(dialogInterface: DialogInterface?) {
        TranscriptActivity.onDialogBodyShown(dialog, firstInput, secondInput, stateRef, textView, runningLine, activity, api, text, dialogInterface)
    }
}
