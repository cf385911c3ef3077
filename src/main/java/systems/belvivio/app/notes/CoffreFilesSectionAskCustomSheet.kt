/*
 * Finishes one interpretation round for the custom sheet. The interpret call runs on IO.
 * Afterwards the shared reading and readFor holders are updated and the sheet is redrawn, so the
 * watcher's next redraw sees the same state.
 */
package systems.belvivio.app.notes

import android.view.View
import android.widget.LinearLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.RunningLine

/** Interprète la saisie hors du fil principal ; le résultat est ignoré si le champ a changé
 * entre-temps. En cas d'échec, l'erreur s'affiche sous la feuille. */
internal suspend fun CoffreFilesSection.askCustomSheet(
    words: String,
    field: TextInputEditText,
    line: RunningLine,
    reading: Ref.ObjectRef<CoffreTemplates.Reading?>,
    understood: LinearLayout,
    readFor: Ref.ObjectRef<String?>,
    columns: List<String>,
    applyButton: MaterialButton,
    saveButton: MaterialButton,
    r: CoffreFiles.Row,
) {
    val (r2, error) = withContext(Dispatchers.IO) { interpretWords(words, columns) }
    // Compares against the trimmed live text, so words must already be trimmed. A stale reply
    // returns here without changing line, reading or readFor.
    if (words != field.text?.toString().orEmpty().trim()) return
    line.visibility = View.INVISIBLE
    // On failure, readFor keeps its earlier value and reading is cleared, so the sheet is redrawn
    // with no interpretation.
    if (r2 == null) {
        reading.element = null
        showCustomSheet(understood, applyButton, saveButton, this,
            reading, readFor, field, r)
        // Added after the redraw so it sits below the sheet. A generic message is used when error
        // is null.
        understood.addView(ui.body(
                ServerApi.sentence(error ?: L.t(R.string.coffre_files_section_demande_illisible)), size = 12f
            ).apply { setPadding(0, ui.dp(10), 0, 0)
                setTextColor(ui.color(R.color.status_error)) })
        return
    }
    reading.element = r2
    readFor.element = words
    showCustomSheet(understood, applyButton, saveButton, this,
        reading, readFor, field, r)
}
