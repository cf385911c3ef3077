/*
 * Shows a bottom sheet that lists templates, then a second sheet that collects the chosen
 * template's field values and sends a recap request through onAsk. The template list is fetched on
 * the IO dispatcher while a loading placeholder sits in a slot. When the fetch returns, the slot
 * is cleared and filled with an error, an empty-state message or one row per template. Tapping a
 * row dismisses the list sheet before fill opens its own sheet, so only one sheet is shown at a
 * time. Nothing is sent while Templates.missing still reports unfilled fields.
 */
package systems.belvivio.app.document

import android.text.InputFilter
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notes.NotesApi
import systems.belvivio.app.notes.Templates
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.loading

/** « Depuis un modèle » : on ne DEMANDE pas un format, on ne récupère que les données du modèle
 *  choisi. Champs manquants remplis ici, puis demande → serveur. */
internal class TemplateSheet(
    private val activity: AppCompatActivity,
    private val ui: Ui,
    private val api: NotesApi,
    private val onAsk: (ServerApi.RecapRequest) -> Unit,
) {
    fun show() {
        val sheet = BottomSheetDialog(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(28))
        }
        content.addView(
            ui.title(L.t(R.string.template_sheet_depuis_modele), 20f).apply { setPadding(0, ui.dp(8), 0, 0) },
        )
        content.addView(
            ui.body(
                L.t(R.string.template_sheet_modeles_bases_connaissances_remplis_dapr),
                size = 13f,
            ).apply { setPadding(0, ui.dp(4), 0, ui.dp(4)) },
        )
        val slot = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        slot.addView(ui.loading(text = L.t(R.string.template_sheet_recuperation_modeles)))
        content.addView(slot)
        sheet.setContentView(NestedScrollView(activity).apply { addView(content) })
        Keyboard.show(sheet)
        activity.lifecycleScope.launch {
            // Hors du fil UI (réseau).
            val res = withContext(Dispatchers.IO) { Templates.all(api) }
            // If the user closed the sheet while the request was running, the result is dropped
            // instead of being written into detached views.
            if (!sheet.isShowing) return@launch
            slot.removeAllViews()
            val templates = res.value
            if (templates == null) {
                // When res.missing is set, the hint asks for an update; otherwise it shows the
                // reported error, or a generic retry message if there is none.
                val hint = if (res.missing) ServerApi.UPDATE_NEEDED else (res.error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
                slot.addView(ui.empty(L.t(R.string.template_sheet_modeles_indisponibles), hint))
                return@launch
            }
            if (templates.isEmpty()) {
                slot.addView(ui.empty(
                    L.t(R.string.template_sheet_aucun_modele),
                    L.t(R.string.template_sheet_modeles_creer_dans_base_page),
                ))
                return@launch
            }
            slot.addView(ui.section {
                templates.forEachIndexed { index, t ->
                    if (index > 0) addView(ui.divider())
                    addView(ui.row(t.name, "${t.detail} · ${t.baseName}", chevron = true, onClick = {
                        sheet.dismiss()
                        fill(t)
                    }))
                }
            })
        }
    }

    /** Remplit les champs d'un modèle, puis envoie la demande via [onAsk]. */
    private fun fill(t: Templates.Template) {
        val sheet = BottomSheetDialog(activity)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(28))
        }
        content.addView(ui.title(t.name, 20f).apply { setPadding(0, ui.dp(8), 0, 0) })
        // Only the last path segment is shown, so "a/b/report.docx" appears as "report.docx" after
        // the document label; with no file, the subtitle is the base name alone.
        val doc = t.file?.let { "${L.t(R.string.template_sheet_document)}${it.substringAfterLast('/')}" } ?: ""
        content.addView(
            ui.body("${t.baseName}$doc", size = 13f).apply { setPadding(0, ui.dp(4), 0, ui.dp(4)) },
        )
        // A linked map keeps the fields in declaration order, so the collected values stay in
        // field order and the first field gets focus. If two fields share a name, the later one
        // replaces the earlier entry, although both inputs stay on screen.
        val inputs = linkedMapOf<String, Pair<TextInputLayout, TextInputEditText>>()
        t.fields.forEach { f ->
            val edit = TextInputEditText(activity)
            Ui.wrapping(edit, 3)
            // Each field is capped at FIELD_MAX (500) characters, separately from the
            // 2000-character cap on precisions.
            edit.filters = arrayOf(InputFilter.LengthFilter(FIELD_MAX))
            val layout = TextInputLayout(
                activity, null, com.google.android.material.R.attr.textInputOutlinedStyle,
            ).apply {
                hint = f.name
                // Helper text is set only when the template gives a non-blank hint.
                if (f.hint.isNotBlank()) helperText = f.hint
                // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height.
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) }
                addView(edit)
            }
            inputs[f.name] = layout to edit
            content.addView(layout)
        }
        val precisions = TextInputEditText(activity)
        Ui.growing(precisions, 2, 6)
        precisions.filters = arrayOf(InputFilter.LengthFilter(2000))
        content.addView(TextInputLayout(
            activity, null, com.google.android.material.R.attr.textInputOutlinedStyle,
        ).apply {
            hint = L.t(R.string.template_sheet_precisions_facultatif)
            helperText = L.t(R.string.template_sheet_par_exemple_anglais_insister_sur)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(16) }
            addView(precisions)
        })
        val askBtn = ui.primary(L.t(R.string.template_sheet_generer)) {
            // Each value is trimmed, and null text becomes an empty string, before the map is
            // checked and sent.
            val values = inputs.mapValues { (_, p) -> p.second.text?.toString()?.trim().orEmpty() }
            val missing = Templates.missing(t, values)
            // Error markers are recomputed on every tap, so a field filled in since the last
            // attempt loses its error.
            inputs.forEach { (name, p) -> p.first.error = if (name in missing) L.t(R.string.template_sheet_remplir) else null }
            if (missing.isNotEmpty()) return@primary  // valeurs EXACTES requises : on ne devine rien
            sheet.dismiss()
            // The request carries the free format id, the precisions text exactly as typed
            // (untrimmed), a reference to the template by base, path and name, and the values
            // keyed by field name.
            onAsk(
                ServerApi.RecapRequest(
                    RecapDocument.Format.LIBRE.id, precisions.text?.toString(), null, null,
                    // titre du MODÈLE.
                    ServerApi.TemplateRef(t.base, t.path, t.name),
                    values,
                ),
            )
        }
        askBtn.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(20) }
        content.addView(askBtn)
        sheet.setContentView(NestedScrollView(activity).apply { addView(content) })
        // Focus goes to the first field, or to precisions when the template has no fields.
        Keyboard.show(sheet, inputs.values.firstOrNull()?.second ?: precisions)
    }

    private companion object {
        /**
         * Maximum number of characters accepted by each template field.
         */
        const val FIELD_MAX = 500
    }
}
