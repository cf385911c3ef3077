/*
 * Keeps the correction sheet in step with its instruction field: after every edit it reruns the
 * activity's shared check over the field, the counter, the go button and the relisten box.
 */
package systems.belvivio.app.recorder

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText

/**
 * Observateur de texte de la feuille de correction : relance la vérification
 * du champ après chaque modification.
 */
class CorrectSheetTextWatcher(
  private val instruction: TextInputEditText,
  private val counter: TextView,
  private val activity: TranscriptActivity,
  private val go: MaterialButton,
  private val relisten: MaterialCheckBox,
) : TextWatcher {
  override fun afterTextChanged(s: Editable?) {
    // Only afterTextChanged acts, so the check sees the text once each edit is complete.
    TranscriptActivity.correctSheetCheck(instruction, counter, activity, go, relisten)
  }

  /**
   * The before and on-change hooks do nothing.
   */
  override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

  override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
