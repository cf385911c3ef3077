/*
 * A recording's detail sheet: its transcript versions and their state, what went out of it
 * (re-scopes), the access journal with its chain check, and the server's encryption proof.
 * Opened from the recording screen (TranscriptActivity, "Details").
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.recordings.AccessEvents
import systems.belvivio.app.ui.Ui

/** La fiche technique d'un enregistrement : versions, sorties, journal d'accès, preuve de chiffrement. */
class RecordingDetailActivity : ThemedActivity() {

    companion object {
        const val EXTRA_ID = "systems.belvivio.app.extra.RECORDING_ID"

        fun intent(ctx: Context, id: String): Intent = Intent(ctx, RecordingDetailActivity::class.java).putExtra(EXTRA_ID, id)
    }

    lateinit var id: String
    lateinit var settings: AppSettings
    lateinit var ui: Ui
    /** Le client du serveur pour cette fiche. */
    val session: ServerApi by lazy { ServerApi(settings.baseUrl, settings.deviceToken) }

    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra(EXTRA_ID) ?: run { finish(); return }
        settings = AppSettings(this)
        ui = Ui(this)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        }
        box.addView(TextView(this).apply { text = L.t(R.string.transcript_activity_details); textSize = 22f })
        setContentView(ScrollView(this).apply { addView(box) })
        lifecycleScope.launch {
            fillVersionsSection(box)
            exitsSection(box)
            journalSection()
            proofSection()
            productionsSection(box)
        }
    }

    /** Le corps brut de la fiche, pour la section des versions. */
    fun versionsBody(session: ServerApi): String? = session.fetchRecordingRaw(id).body

    /** Le journal d'accès : lectures et modifications, et la vérification de sa chaîne. */
    private suspend fun journalSection() {
        val (log, changes) = withContext(Dispatchers.IO) { fetchAccessLog(session) to fetchAccessHistory(session) }
        val events = log.log ?: run {
            log.error?.let { box.addView(TextView(this).apply { text = it }) }
            return
        }
        box.addView(ui.eyebrow(L.t(R.string.recording_detail_activit_journal)))
        events.integrity?.let { i -> box.addView(TextView(this).apply { text = AccessEvents.integrityLine(i); contentDescription = "integrity" }); integrityRows(box, i) }
        for (item in Journal.mergeEvents(events.events, changes)) {
            val line = when (item) {
                is Journal.Event -> AccessEvents.title(item.event) + " · " + AccessEvents.who(item.event.actor)
                is Journal.Change -> listOfNotNull(Correct.date(item.entry.at), item.entry.whoLabel(), item.entry.countsLabel()).joinToString(" · ")
                is Journal.Read -> item.reader.toString()
            }
            box.addView(TextView(this).apply { text = line; setPadding(0, ui.dp(4), 0, ui.dp(4)) })
        }
    }

    /** La preuve de chiffrement que donne le serveur : l'empreinte de chaque objet gardé. */
    private suspend fun proofSection() {
        val raw = withContext(Dispatchers.IO) { session.fetchProof(id) }
        val objects = runCatching {
            JsonParser.parseString(raw.body).asJsonObject.getAsJsonArray("objects").map { it.asJsonObject }
        }.getOrNull() ?: return
        box.addView(ui.eyebrow(L.t(R.string.recording_detail_activit_preuve_chiffrement)))
        for (o in objects) box.addView(TextView(this).apply {
            text = listOfNotNull(o["objet"]?.asString, o["sha256"]?.asString?.take(16),
                L.t(if (o["sealed"]?.asBoolean == true) R.string.recording_detail_activit_scelle else R.string.recording_detail_activit_en_clair),
            ).joinToString(" · ")
        })
    }
}
