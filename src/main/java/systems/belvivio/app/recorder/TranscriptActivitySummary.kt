/*
 * The recording screen's summary and to-dos (the summary is edited in place and saved once
 * changed), its copy menu and the provenance of its pieces.
 */
package systems.belvivio.app.recorder

import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.CopyMenu
import systems.belvivio.app.membres.ShareSheet
import systems.belvivio.app.provenance.Provenance
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.SecureClip

/** Le résumé, modifiable, et les actions relevées avec leur niveau de confiance. */
internal fun TranscriptActivity.drawSummary(t: ServerApi.Transcript) {
    summaryBox.removeAllViews()
    t.summary?.let { summary ->
        summaryBox.addView(TextView(this).apply { text = L.t(R.string.provenance_resume); setTypeface(typeface, Typeface.BOLD) })
        val save = MaterialButton(this).apply { text = L.t(R.string.note_edit_activity_enregistrer); visibility = View.GONE }
        val field = EditText(this).apply { setText(summary); isEnabled = !readOnly; addTextChangedListener(SummaryWatcher(save, summary)) }
        save.setOnClickListener { saveSummary(field.text.toString().trim()) }
        summaryBox.addView(field)
        summaryBox.addView(save)
    }
    if (t.todos.isNotEmpty()) summaryBox.addView(TextView(this).apply { text = L.t(R.string.provenance_to_dos); setTypeface(typeface, Typeface.BOLD) })
    for (todo in t.todos) summaryBox.addView(TextView(this).apply {
        text = listOfNotNull(L.t(R.string.transcript_todo_line, todo.text), todo.owner, todo.due, TodoConfidence.of(todo)?.let { L.t(R.string.voix_activity_confiance, it.label) }).joinToString(" · ")
    })
}

private fun TranscriptActivity.saveSummary(patched: String) {
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) {
            saveSummaryError(ServerApi(settings.baseUrl, settings.deviceToken), id, settings.pairing?.deviceName ?: "android", patched)
        }
        if (err != null) Notice.failed(this@saveSummary, TranscriptActions.saveFailed(err))
        else { Notice.done(this@saveSummary, L.t(R.string.transcript_summary_saved)); load(currentMode, true) }
    }
}

/** Copie le texte, le résumé ou les actions. */
internal fun TranscriptActivity.askCopy() {
    val pieces = transcript?.let { t -> ShareSheet.Pieces(copiedText(t), t.summary, t.todos.joinToString("\n") { it.text }) }
    val choices = CopyMenu.choices(pieces).filter { it.enabled }
    AlertDialog.Builder(this).setTitle(L.t(R.string.main_activity_copier))
        .setItems(choices.map { it.label }.toTypedArray()) { _, i -> SecureClip.copy(this, choices[i].text!!, choices[i].said) }.show()
}

/** D'où vient chaque élément de l'enregistrement, où il est gardé et qui le voit. */
internal fun TranscriptActivity.showProvenance() {
    lifecycleScope.launch {
        val root = withContext(Dispatchers.IO) { fetchProvenanceRoot(ServerApi(settings.baseUrl, settings.deviceToken), this@showProvenance) }
        val tiles = Provenance.parse(root)
        val rec = Provenance.recording(root?.let { r -> com.google.gson.JsonObject().apply { add("recording", r.getAsJsonObject("recording") ?: r) } })
        val rows = Provenance.Kind.entries.filter { it != Provenance.Kind.CALENDAR || it.key in tiles }.map { k ->
            Provenance.of(k, tiles, rec, k == Provenance.Kind.TRANSCRIPT && currentMode == Correct.MODE).let { "${k.label}\n${it.from}\n${it.stored} · ${it.access}" }
        }
        AlertDialog.Builder(this@showProvenance).setTitle(L.t(R.string.transcript_provenance)).setItems(rows.toTypedArray(), null).show()
    }
}
