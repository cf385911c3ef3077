/*
 * The phone recording screen: the main button records, pauses and resumes through RecordService,
 * "save" ends the session and queues the file for upload; the clock, the meter and the live
 * transcript follow the service's session while the screen is open. Audio files handed to the
 * screen from outside (the phone's recorder sharing or opening one) are claimed and imported.
 */
package systems.belvivio.app.record

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.unavailable

/** Écran d'enregistrement au téléphone. */
class RecordActivity : ThemedActivity() {

    private lateinit var ui: Ui
    private lateinit var status: TextView
    private lateinit var clock: TextView
    private lateinit var wave: WaveView
    private lateinit var button: RecordButton
    private lateinit var save: TextView
    private lateinit var liveHead: TextView
    private lateinit var lines: LinearLayout
    private val main = Handler(Looper.getMainLooper())
    private var shownVersion = -1

    private val listener: () -> Unit = { main.post { if (!isFinishing && !isDestroyed) update() } }
    private val tick = object : Runnable {
        override fun run() {
            clock.text = RecordSession.clock(RecordService.session.elapsed(SystemClock.elapsedRealtime()))
            if (RecordService.session.active) main.postDelayed(this, 500)
        }
    }

    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) RecordService.start(this) else Notice.failed(this, L.t(R.string.record_activity_micro_refuse))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        RecoverRecorder(applicationContext).run()
        RecordShortcut.publish(this)
        status = ui.body(null, size = 15f, center = true)
        clock = ui.hero(RecordSession.clock(0)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        wave = WaveView(this)
        button = RecordButton(this).apply { setOnClickListener { main() } }
        save = ui.text(L.t(R.string.record_activity_envoyer)) { RecordService.save(this) }
        liveHead = ui.heading(LiveTranscript.NAME).apply { setOnClickListener { chooseLanguage() } }
        lines = ui.column()
        val content = ui.column().apply {
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(24))
            addView(ui.back(L.t(R.string.record_activity_retour)) { finish() })
            addView(ui.title(L.t(R.string.record_activity_name)))
            addView(clock)
            addView(status)
            addView(wave, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(72)))
            addView(button, LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(ui.buttons(save))
            LiveSettings.unavailable(this@RecordActivity)?.let { addView(unavailable(ui, LiveTranscript.NAME, it, R.drawable.ic_record_mic)) }
            addView(liveHead)
            addView(lines)
        }
        val scroll = ScrollView(this).apply { addView(content) }
        setContentView(scroll)
        SystemBars.pad(scroll, top = true, bottom = true)
        if (savedInstanceState == null) take(intent)
        update()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onStart() {
        super.onStart()
        RecordService.listen(listener)
        update()
    }

    override fun onStop() {
        RecordService.unlisten(listener)
        main.removeCallbacks(tick)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { AskStatusRefresh(applicationContext, this@RecordActivity).run() }
    }

    /** The main button: start, pause or resume. */
    private fun main() {
        when (RecordService.session.state) {
            RecordSession.State.IDLE ->
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    RecordService.start(this)
                } else microphone.launch(Manifest.permission.RECORD_AUDIO)
            RecordSession.State.RECORDING -> RecordService.pause(this)
            RecordSession.State.PAUSED -> RecordService.resume(this)
            RecordSession.State.SAVING -> Unit
        }
    }

    /** An audio file handed to the screen: claimed, then imported. */
    private fun take(intent: Intent?) {
        val uri = when (intent?.action) {
            Intent.ACTION_SEND -> @Suppress("DEPRECATION") (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return
        lifecycleScope.launch { ClaimPhoneRecording(this@RecordActivity, uri, applicationContext).run() }
    }

    /** Queues the files for upload and says how it went. */
    fun import_(uris: List<Uri>) {
        val refused = AudioImports.add(this, uris, "phone")
        if (refused.isEmpty()) Notice.done(this, L.t(R.string.record_activity_importe))
        else Notice.failed(this, refused.joinToString("\n"))
    }

    /** Repaints the screen from the service's session and live transcript. */
    fun update() {
        val session = RecordService.session
        val recording = session.state == RecordSession.State.RECORDING
        status.text = RecordService.status ?: RecordSession.status(session.state)
        button.state = session.state
        save.isEnabled = session.active
        wave.set(RecordService.levels.snapshot(), recording)
        main.removeCallbacks(tick)
        tick.run()
        val support = LiveSettings.support(this)
        val live = RecordService.live
        liveHead.text = LiveTranscript.alertsTitle(live.pings.size).takeIf { live.pings.isNotEmpty() } ?: LiveTranscript.NAME
        if (live.version == shownVersion && !live.isEmpty) return
        shownVersion = live.version
        lines.removeAllViews()
        if (live.isEmpty) {
            lines.addView(ui.body(LiveTranscript.detail(support, recording)))
            return
        }
        (live.lines + listOfNotNull(live.current)).forEach { line ->
            val pings = live.pings(line)
            val rang = pings.isNotEmpty()
            val text = LiveLineText.marked("${RecordSession.clock((line.start * 1000).toLong())}  ${line.text}", pings.map { it.heard })
            lines.addView(ui.body(LiveLineText.tagged(pings.firstOrNull()?.trigger, text, ui.color(R.color.brand_primary)), dim = !rang && line != live.current, top = 6))
        }
    }

    /** The live dictation's language (each by its dictation's name) and its switch, the neutral button. */
    private fun chooseLanguage() {
        val choices = LiveLanguage.entries.filter { it != LiveLanguage.AUTO || LiveSettings.autoPossible }
        val on = LiveSettings.enabled(this)
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(LiveTranscript.NAME)
            .setSingleChoiceItems(choices.map { it.dictation.replaceFirstChar { c -> c.titlecase(L.locale()) } }.toTypedArray(), choices.indexOf(LiveSettings.language(this))) { d, i ->
                LiveSettings.setLanguage(this, choices[i])
                LiveSettings.setEnabled(this, true)
                d.dismiss()
            }
            .setNeutralButton(L.t(if (on) R.string.live_text_off else R.string.live_text_on)) { _, _ -> LiveSettings.setEnabled(this, !on) }
            .show()
    }

    companion object {
        fun intent(ctx: Context): Intent = Intent(ctx, RecordActivity::class.java)
    }
}
