/*
 * The correction sheet of the recording screen: its instruction with its counter, the "listen to
 * the audio again" box, the consent asked once before a sealed text is read (then the sealed
 * route), the offer to interrupt an automatic correction that runs, and the watch of a queued or
 * running correction until its proposal is ready.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice

/** La feuille de correction : consigne, compteur, réécoute ; le bouton lance la demande. */
internal fun TranscriptActivity.correctSheet() {
    val pad = ui.dp(16)
    val instruction = TextInputEditText(this).apply { hint = Correct.HINT }
    val counter = TextView(this)
    val relisten = MaterialCheckBox(this).apply { text = Correct.RELISTEN; isEnabled = !sealed }
    val go = MaterialButton(this).apply { text = Correct.ACTION }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad)
        addView(TextView(this@correctSheet).apply { text = Correct.ACTION; textSize = 18f })
        addView(instruction); addView(counter); addView(relisten)
        addView(TextView(this@correctSheet).apply { text = Correct.RELISTEN_HELP; textSize = 12f }); addView(go)
    }
    instruction.addTextChangedListener(CorrectSheetTextWatcher(instruction, counter, this, go, relisten))
    relisten.setOnCheckedChangeListener { _, _ -> TranscriptActivity.correctSheetCheck(instruction, counter, this, go, relisten) }
    TranscriptActivity.correctSheetCheck(instruction, counter, this, go, relisten)
    val sheet = BottomSheetDialog(this).apply { setContentView(box) }
    go.setOnClickListener {
        val text = Correct.clean(instruction.text?.toString().orEmpty())
        if (text.isEmpty() && !relisten.isChecked) return@setOnClickListener
        sheet.dismiss()
        val send = { interrupt: Boolean -> sendCorrection(text, relisten.isChecked, interrupt) }
        val ask = { if (PassSteps.autoRunning(versions)) offerInterrupt(send) else send(false) }
        if (sealed) unsealConsent(ask) else ask()
    }
    sheet.show()
}

/** Le texte scellé sera lu par le Conclave : l'invite de consentement, montrée une seule fois. */
private fun TranscriptActivity.unsealConsent(go: () -> Unit) {
    val seen = getSharedPreferences(Unseal.SEEN, Context.MODE_PRIVATE)
    if (seen.getBoolean(Unseal.SEEN, false)) return go()
    val points = Unseal.POINTS.joinToString("\n") { "• $it" }
    AlertDialog.Builder(this).setTitle(Unseal.TITLE).setMessage("${Unseal.LEAD}\n\n${Unseal.WHAT}\n$points")
        .setPositiveButton(Unseal.GO) { _, _ -> seen.edit().putBoolean(Unseal.SEEN, true).apply(); go() }
        .setNegativeButton(android.R.string.cancel, null).show()
}

/** Une correction automatique tourne : on propose de l'interrompre pour envoyer celle-ci. */
private fun TranscriptActivity.offerInterrupt(send: (Boolean) -> Unit) {
    AlertDialog.Builder(this).setTitle(Correct.ACTION).setMessage(L.t(R.string.correct_auto_running_interrompre))
        .setPositiveButton(L.t(R.string.correct_interrompre)) { _, _ -> send(true) }
        .setNegativeButton(android.R.string.cancel, null).show()
}

/** Envoie la demande (route scellée avec le texte ouvert pour un texte scellé), puis suit la proposition. */
private fun TranscriptActivity.sendCorrection(text: String, relisten: Boolean, interrupt: Boolean) {
    val opened = body
    lifecycleScope.launch {
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val raw = withContext(Dispatchers.IO) {
            if (sealed && opened != null) api.call("POST", Unseal.correctPath(id), Unseal.correctBody(text, JsonParser.parseString(opened).asJsonObject, interrupt))
            else api.call("POST", Correct.path(id), Correct.askBody(text, relisten, interrupt))
        }
        when {
            !interrupt && Correct.autoRunning(raw.code, raw.errorBody ?: raw.body) -> offerInterrupt { sendCorrection(text, relisten, it) }
            raw.error != null -> Notice.failed(this@sendCorrection, raw.error)
            else -> showProposal(raw.body)
        }
    }
}

/** Tant que la correction [p] attend ou tourne, sa légende s'affiche et on relit la correction en cours. */
internal suspend fun TranscriptActivity.followCorrection(p: Correct.Proposal?): Correct.Proposal? {
    var now = p
    while (now != null && now.waiting) {
        postStatus("correct", now.caption())
        delay(FastLock.POLL_MS)
        now = Correct.proposal(withContext(Dispatchers.IO) { runCatching { watchCorrectionBody() }.getOrNull() }) ?: now
    }
    if (now != null && now.failed) postStatus("correct", now.caption()) else if (p?.waiting == true) postStatus("correct", null)
    return now
}
