/*
 * Debounces typing in the custom template field. Each edit redraws the sheet right away through
 * showCustomSheet, using the reading and readFor holders it shares with askCustomSheet. The ask
 * runnable is posted to the handler only after input pauses.
 */
package systems.belvivio.app.notes

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

/**
 * Modèle personnalisé : à chaque frappe, la feuille est réaffichée, puis la lecture est
 * relancée une fois la saisie au repos depuis 700 ms.
 */
internal class CoffreFilesSectionCustomSheetWatcher(
    private val handler: Handler,
    private val ask: Runnable,
    private val understood: LinearLayout,
    private val applyButton: MaterialButton,
    private val saveButton: MaterialButton,
    private val section: CoffreFilesSection,
    private val reading: Ref.ObjectRef<CoffreTemplates.Reading?>,
    private val readFor: Ref.ObjectRef<String?>,
    private val field: TextInputEditText,
    private val r: CoffreFiles.Row,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Cancelling first keeps at most one ask pending. Without it, every keystroke would queue
        // its own delayed run.
        handler.removeCallbacks(ask)
        showCustomSheet(understood, applyButton, saveButton, section, reading, readFor, field, r)
        // Example: keystrokes at 0, 300 and 500 ms lead to a single ask at 1200 ms.
        handler.postDelayed(ask, 700)
    }
}
