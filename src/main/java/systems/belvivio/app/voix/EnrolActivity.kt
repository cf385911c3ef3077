/*
 * Guided live enrolment: the member reads the phrases (the server's, else six built-in ones) aloud
 * while the microphone records 16 kHz mono PCM; nothing is recorded before the first tap. Once at
 * least the profile's minimum of seconds is held, the audio goes as WAV to VoixApi.enrol under the
 * same Pending key VoixActivity watches ("voix:enrolement"); the outcome comes as a notice.
 */
package systems.belvivio.app.voix

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending

class EnrolActivity : ReglagesScreen() {
    private var phrases: List<String> = DEFAULT_PHRASES.map { L.t(it) }
    private var minSeconds = 8
    private var maxSeconds = 120
    private var index = 0
    private var recorder: AudioRecord? = null
    private var reader: Thread? = null
    private val audio = ByteArrayOutputStream()
    private var refused = false

    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        refused = !granted
        if (granted) start() else render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        lifecycleScope.launch {
            val v = withContext(Dispatchers.IO) { VoixApi(settings).get() }.value ?: return@launch
            if (v.phrases.isNotEmpty()) phrases = v.phrases
            minSeconds = v.minSeconds
            maxSeconds = v.maxSeconds
            render()
        }
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    private fun seconds(): Int = synchronized(audio) { audio.size() } / (RATE * 2)

    private fun render() {
        header(L.t(R.string.enrol_activity_votre_voix), "", L.t(R.string.enrol_activity_enrolement_guide))
        intro(L.t(R.string.enrol_activity_six_phrases_30_secondes_calme))
        if (Pending.running(KEY)) {
            explain(L.t(R.string.enrol_activity_envoi_votre_voix_est_deja))
            return
        }
        if (refused) {
            explain(L.t(R.string.enrol_activity_acces_micro_necessaire_pour_enrolement))
            content.addView(fullWidth(ui.primary(L.t(R.string.enrol_activity_ouvrir_parametres)) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }))
            return
        }
        val held = seconds()
        if (recorder == null && held == 0) explain(L.t(R.string.enrol_activity_rien_n_est_enregistre_avant))
        section(L.t(R.string.enrol_activity_phrase_lire_voix_haute_puis, index + 1, phrases.size))
        content.addView(ui.title(phrases[index]))
        content.addView(ui.body(if (held >= minSeconds) L.t(R.string.enrol_activity_secondes_voix, held)
            else L.t(R.string.enrol_activity_encore_moins, minSeconds - held)))
        val last = index == phrases.size - 1
        content.addView(ui.buttons(
            when {
                recorder == null && held == 0 -> ui.primary(L.t(R.string.enrol_activity_lire_voix)) { begin() }
                !last -> ui.primary(L.t(R.string.enrol_activity_suivante)) { index++; render() }
                else -> ui.primary(L.t(R.string.enrol_activity_envoyer_conclave), held >= minSeconds) { send() }
            },
            ui.text(L.t(R.string.enrol_activity_terminer)) { finish() },
        ))
    }

    private fun begin() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
        else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    @SuppressLint("MissingPermission")
    private fun start() {
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(RATE)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
        if (rec == null) {
            toast(L.t(R.string.enrol_activity_micro_indisponible))
            return
        }
        recorder = rec
        rec.startRecording()
        reader = Thread {
            val buffer = ByteArray(size)
            while (recorder === rec) {
                val n = rec.read(buffer, 0, buffer.size)
                if (n > 0) synchronized(audio) { if (audio.size() < maxSeconds * RATE * 2) audio.write(buffer, 0, n) }
                else if (n < 0) break
            }
        }.apply { start() }
        render()
    }

    private fun stop() {
        val rec = recorder ?: return
        recorder = null
        reader?.join(500)
        runCatching { rec.stop() }
        rec.release()
    }

    private fun send() {
        stop()
        val pcm = synchronized(audio) { audio.toByteArray() }
        val held = pcm.size / (RATE * 2)
        val app = applicationContext
        Pending.send(KEY, work = { VoixApi(settings).enrol(wav(pcm), "audio/wav", held) }) { result ->
            val failure = result.error
            if (failure != null) Notice.failed(app, VoixPending.notSent(failure)) else Notice.done(app, L.t(R.string.enrol_activity_fin_enrolement_merci))
        }
        toast(L.t(R.string.enrol_activity_ecran_quitter_sans_risque))
        finish()
    }

    companion object {
        private const val KEY = "voix:enrolement"
        private const val RATE = 16000
        private val DEFAULT_PHRASES = listOf(
            R.string.enrol_activity_bonjour_ceci_est_ma_voix,
            R.string.enrol_activity_vieux_chene_bord_chemin_abrite,
            R.string.enrol_activity_quatre_vingt_dix_neuf_dossiers,
            R.string.enrol_activity_nous_reprenons_reunion_jeudi_budget,
            R.string.enrol_activity_pouvez_vous_rappeler_demain_matin,
            R.string.enrol_activity_merci,
        )

        /** 16-bit mono PCM at [RATE] wrapped in a WAV header. */
        fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
    }
}
