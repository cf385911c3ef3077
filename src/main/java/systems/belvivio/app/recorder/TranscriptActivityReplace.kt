/*
 * The line editor with its "also replace in N other places" box (AlsoReplaceWatcher), and the
 * replace-everywhere sheet with its live preview (ReplaceSheetPreviewWatcherA/B, DialogBodyShowListener).
 */
package systems.belvivio.app.recorder

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.RunningLine

/** Modifie la ligne [seg] ; la même correction peut partir aussi dans les autres lignes. */
internal fun TranscriptActivity.editLineSheet(seg: ServerApi.Segment) {
    val field = EditText(this).apply { setText(seg.text) }
    val box = MaterialCheckBox(this).apply { visibility = View.GONE }
    val span = Ref.ObjectRef<ReplaceOffer.Span>()
    val elsewhere = transcript?.segments.orEmpty().filter { it.index != seg.index }.map { it.text }
    field.addTextChangedListener(AlsoReplaceWatcher(seg.text, field, elsewhere, span, box))
    AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_activity_modifier_ligne))
        .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(field); addView(box) })
        .setPositiveButton(android.R.string.ok) { _, _ ->
            field.text.toString().trim().takeIf { it.isNotEmpty() }?.let { editLine(seg, it) }
            if (box.isChecked) span.element?.let { replaceEverywhere(it.from, it.to) }
        }.setNegativeButton(android.R.string.cancel, null).show()
}

/** Remplacer partout : l'aperçu compte, pendant la saisie, ce que le remplacement changerait. */
internal fun TranscriptActivity.replaceSheet() {
    val api = ServerApi(settings.baseUrl, settings.deviceToken)
    val src = TextInputEditText(this).apply { hint = L.t(R.string.transcript_activity_remplacer); setSingleLine() }
    val dst = TextInputEditText(this).apply { hint = L.t(R.string.transcript_activity_par); setSingleLine() }
    val counts = TextView(this)
    val line = RunningLine(this)
    val job = Ref.ObjectRef<Job?>()
    val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(src); addView(dst); addView(line); addView(counts) }
    val dialog = AlertDialog.Builder(this).setTitle(Correct.REPLACE).setView(body)
        .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create()
    dialog.setOnShowListener(DialogBodyShowListener(dialog, src, dst, job, counts, line, this, api, Correct.REPLACE))
    dialog.show()
    val go = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    src.addTextChangedListener(ReplaceSheetPreviewWatcherA(job, go, src, dst, counts, line, this, api, id))
    dst.addTextChangedListener(ReplaceSheetPreviewWatcherB(job, go, src, dst, counts, line, this, api, id))
}
