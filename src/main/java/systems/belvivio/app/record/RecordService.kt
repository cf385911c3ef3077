/*
 * The foreground service that records on the phone. The session state lives in the companion, so
 * the record screen, the voice commands and the recovery read one value. Recording runs through
 * PcmRecorder (AAC in MPEG-4, 48 kHz mono) when live dictation is on and supported, so its blocks
 * also feed the on-device recognizer; otherwise through MediaRecorder with the same format. The
 * file being written is noted in preferences until it is handed over, so a recording cut off by
 * the process dying is found and handed over by recover() at the next start. Saving hands the file
 * to AudioImports.addRecording, which queues it for upload.
 */
package systems.belvivio.app.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.interactive.InteractiveMode
import systems.belvivio.app.interactive.InteractiveSettings
import systems.belvivio.app.recorder.AudioImports

/** Service d'enregistrement au premier plan. */
class RecordService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var pcm: PcmRecorder? = null
    private var media: MediaRecorder? = null
    private var route: MicChoice.Route? = null
    private var file: File? = null
    private var dictation: LiveDictation? = null
    /** Hands-free Ask over this recording's microphone and live text, when its switch is on and Ask can answer. */
    private var interactive: InteractiveMode? = null

    private val meter = object : Runnable {
        override fun run() {
            val amplitude = pcm?.maxAmplitude() ?: runCatching { media?.maxAmplitude }.getOrNull() ?: 0
            if (session.state == RecordSession.State.RECORDING) levels.add(RecordSession.level(amplitude))
            changed()
            if (session.active) main.postDelayed(this, METER_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> begin()
            ACTION_PAUSE -> pauseOrResume(pause = true)
            ACTION_RESUME -> pauseOrResume(pause = false)
            ACTION_SAVE -> finish()
        }
        return START_NOT_STICKY
    }

    private fun begin() {
        if (session.active) return
        foreground()
        val wall = System.currentTimeMillis()
        val target = File(dir(this), RecordSession.fileName(wall))
        route = runCatching { MicChoice.route(this) }.getOrNull()
        val engine = CapturePlan.engine(LiveSettings.support(this), LiveSettings.enabled(this))
        val started = if (engine == CapturePlan.Engine.PCM) startPcm(target) else startMedia(target)
        if (!started) {
            AppLog.append("Record: the microphone could not be opened")
            route?.close()
            stop()
            return
        }
        file = target
        note(this, target, wall)
        levels.clear()
        live.clear()
        session = RecordSession().start(wall, SystemClock.elapsedRealtime())
        main.post(meter)
        changed()
    }

    private fun startPcm(target: File): Boolean {
        val recorder = PcmRecorder(target, MAX_BYTES, onFull = { main.post { finish() } },
            onError = { AppLog.append("Record: $it") }, preferred = route?.device)
        if (!recorder.start()) return false
        pcm = recorder
        if (InteractiveSettings.ready(this)) interactive = InteractiveMode(this, recorder.getAudioSession()) { changed() }
        dictation = LiveDictation(this, live, { status = it; changed() }) { text, final -> interactive?.text(text, final) }.also { d ->
            recorder.tap = { block, n -> d.feed(block, n); interactive?.pcm(block, n) }
            d.start()
        }
        return true
    }

    private fun startMedia(target: File): Boolean = runCatching {
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(48_000)
        recorder.setAudioChannels(1)
        recorder.setAudioEncodingBitRate(96_000)
        recorder.setMaxFileSize(MAX_BYTES)
        recorder.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) main.post { finish() }
        }
        route?.device?.let { recorder.setPreferredDevice(it) }
        recorder.setOutputFile(target.absolutePath)
        runCatching { recorder.prepare(); recorder.start() }.onFailure { recorder.release() }.getOrThrow()
        media = recorder
        true
    }.getOrElse { AppLog.append("Record: MediaRecorder refused: ${it.message}"); false }

    private fun pauseOrResume(pause: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val next = if (pause) session.pause(now) else session.resume(now)
        if (next === session) return
        pcm?.paused = pause
        media?.let { runCatching { if (pause) it.pause() else it.resume() } }
        session = next
        if (!pause) { main.removeCallbacks(meter); main.post(meter) }
        changed()
        notification()?.let { getSystemService(NotificationManager::class.java).notify(NOTIFICATION, it) }
    }

    /** Stops, seals the file and hands it over; too short a recording is dropped. */
    private fun finish() {
        if (!session.active) return stop()
        session = session.save(SystemClock.elapsedRealtime())
        changed()
        dictation?.stop()
        dictation = null
        interactive?.stop()
        interactive = null
        val sealed = pcm?.let { p -> p.stop().also { pcm = null } }
            ?: media?.let { m -> runCatching { m.stop() }.isSuccess.also { m.release(); media = null } } ?: false
        route?.close()
        val recorded = file
        val took = session.elapsed(SystemClock.elapsedRealtime())
        val startedAt = session.startedAt
        if (recorded != null) Thread({
            handOver(this, recorded, startedAt, took, sealed)
            main.post { session = RecordSession(); changed(); stop() }
        }, "record-save").start() else {
            session = RecordSession()
            stop()
        }
    }

    private fun stop() {
        main.removeCallbacks(meter)
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        changed()
    }

    override fun onDestroy() {
        main.removeCallbacks(meter)
        dictation?.stop()
        interactive?.stop()
        super.onDestroy()
    }

    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                L.t(R.string.record_activity_name), NotificationManager.IMPORTANCE_LOW))
        }
        val n = notification() ?: return
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIFICATION, n)
    }

    private fun notification(): Notification? {
        val open = PendingIntent.getActivity(this, 0, RecordActivity.intent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_record_mic)
            .setContentTitle(L.t(R.string.record_activity_name))
            .setContentText(RecordSession.status(session.state))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val ACTION_START = "systems.belvivio.app.record.START"
        const val ACTION_PAUSE = "systems.belvivio.app.record.PAUSE"
        const val ACTION_RESUME = "systems.belvivio.app.record.RESUME"
        const val ACTION_SAVE = "systems.belvivio.app.record.SAVE"
        private const val CHANNEL = "record"
        private const val NOTIFICATION = 4120
        private const val METER_MS = 100L

        /** About four hours of AAC at 96 kbit/s. */
        private const val MAX_BYTES = 180L * 1024 * 1024

        private const val PREFS = "record_service"
        private const val K_FILE = "file"
        private const val K_STARTED = "started"

        /** The current session; IDLE when nothing is recorded. */
        @Volatile var session: RecordSession = RecordSession()
            private set

        /** The levels of the meter, newest last. */
        val levels = LevelHistory()

        /** The live transcript of the current session. */
        val live = LiveModel()

        /** The live engine's last status line, or null. */
        @Volatile var status: String? = null
            private set

        private val listeners = CopyOnWriteArrayList<() -> Unit>()

        fun listen(listener: () -> Unit) { listeners.add(listener) }
        fun unlisten(listener: () -> Unit) { listeners.remove(listener) }
        private fun changed() = listeners.forEach { it() }

        private fun send(ctx: Context, action: String) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, RecordService::class.java).setAction(action))
        }

        fun start(ctx: Context) = send(ctx, ACTION_START)
        fun pause(ctx: Context) { if (session.state == RecordSession.State.RECORDING) send(ctx, ACTION_PAUSE) }
        fun resume(ctx: Context) { if (session.state == RecordSession.State.PAUSED) send(ctx, ACTION_RESUME) }

        /** Stops and sends; nothing happens when no session is running. */
        fun save(ctx: Context) { if (session.active) send(ctx, ACTION_SAVE) }

        /** Where recordings are written until they are handed over. */
        fun dir(ctx: Context): File = File(ctx.applicationContext.filesDir, "record").apply { mkdirs() }

        private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun note(ctx: Context, file: File, startedAt: Long) {
            prefs(ctx).edit().putString(K_FILE, file.absolutePath).putLong(K_STARTED, startedAt).commit()
        }

        /** Queues the file for upload, or drops it when it is empty or too short. */
        private fun handOver(ctx: Context, file: File, startedAt: Long, durationMs: Long, sealed: Boolean) {
            val kept = sealed && durationMs >= RecordSession.MIN_MS &&
                AudioImports.addRecording(ctx, file, file.name, RecordSession.title(startedAt), startedAt, durationMs)
            if (!kept) file.delete()
            AppLog.append("Record: ${if (kept) "queued" else "dropped"} ${file.name} (${durationMs / 1000} s)")
            prefs(ctx).edit().remove(K_FILE).remove(K_STARTED).commit()
        }

        /**
         * Hands over the file of a session cut off by the process dying. Returns whether one was
         * found; a session still running in this process is left alone.
         */
        fun recover(ctx: Context): Boolean {
            if (session.active) return false
            val path = prefs(ctx).getString(K_FILE, null) ?: return false
            val file = File(path)
            val startedAt = prefs(ctx).getLong(K_STARTED, file.lastModified())
            val took = (file.lastModified() - startedAt).coerceAtLeast(0L)
            handOver(ctx, file, startedAt, took, sealed = file.isFile && file.length() > 0)
            return true
        }
    }
}

/**
 * The live transcript while recording: the recorded blocks, brought down to 16 kHz, feed the
 * on-device recognizer through a pipe (API 33); its partial and final results go into [model].
 * DictationLoop decides when a finished or failed session starts again, and in AUTO mode the
 * LanguageChooser moves the session to the language the phrases lean to.
 */
private class LiveDictation(
    private val context: Context,
    private val model: LiveModel,
    private val onStatus: (String?) -> Unit,
    private val heard: (String, Boolean) -> Unit,
) : android.speech.RecognitionListener {
    private val main = Handler(Looper.getMainLooper())
    private val loop = DictationLoop()
    private val down = Downsampler(3)
    private val auto = LiveSettings.language(context) == LiveLanguage.AUTO
    private val chooser = LanguageChooser(if (auto) LiveSettings.start(context) else LiveSettings.language(context))
    private var recognizer: android.speech.SpeechRecognizer? = null
    @Volatile private var sink: android.os.ParcelFileDescriptor.AutoCloseOutputStream? = null
    private var source: android.os.ParcelFileDescriptor? = null
    private val began = SystemClock.elapsedRealtime()
    private var speechAt = 0.0
    @Volatile private var running = false

    private fun now() = (SystemClock.elapsedRealtime() - began) / 1000.0

    fun start() {
        if (Build.VERSION.SDK_INT < 33) return
        running = true
        model.triggers = LiveSettings.triggers(context)
        main.post { session() }
    }

    private fun session() {
        if (!running || Build.VERSION.SDK_INT < 33) return
        close()
        val pipe = android.os.ParcelFileDescriptor.createPipe()
        sink = android.os.ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
        source = pipe[0]
        val r = recognizer ?: android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            .also { it.setRecognitionListener(this); recognizer = it }
        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, chooser.current.tag)
            .putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
            .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
        if (auto && Build.VERSION.SDK_INT >= 34) {
            intent.putExtra(android.speech.RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
        }
        runCatching { r.startListening(intent) }.onFailure { onStatus(DictationLoop.STOPPED) }
    }

    /** Called on the recording thread with each block recorded. */
    fun feed(block: ShortArray, n: Int) {
        val out = sink ?: return
        runCatching { out.write(down.feed(block, n)) }
    }

    private fun close() {
        sink?.let { runCatching { it.close() } }
        sink = null
        source?.let { runCatching { it.close() } }
        source = null
    }

    fun stop() {
        running = false
        close()
        main.post { recognizer?.destroy(); recognizer = null }
    }

    private fun step(step: DictationLoop.Step) {
        when (step) {
            is DictationLoop.Step.Retry -> { onStatus(step.status); main.postDelayed({ session() }, step.delayMs) }
            is DictationLoop.Step.GiveUp -> { onStatus(step.status); stop() }
        }
    }

    private fun text(results: android.os.Bundle?): String? =
        results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    override fun onReadyForSpeech(params: android.os.Bundle?) = onStatus(null)
    override fun onBeginningOfSpeech() { speechAt = now() }
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onEvent(eventType: Int, params: android.os.Bundle?) = Unit

    override fun onPartialResults(partialResults: android.os.Bundle?) {
        text(partialResults)?.let {
            model.update(it, speechAt, now(), isFinal = false, language = chooser.current)
            heard(it, false)
        }
    }

    override fun onResults(results: android.os.Bundle?) {
        val said = text(results)
        if (!said.isNullOrBlank()) {
            loop.heard()
            var language = chooser.current
            if (auto) {
                val detected = if (Build.VERSION.SDK_INT >= 34)
                    LiveLanguage.of(results?.getString(android.speech.SpeechRecognizer.DETECTED_LANGUAGE)) else null
                val level = if (Build.VERSION.SDK_INT >= 34)
                    results?.getInt(android.speech.SpeechRecognizer.LANGUAGE_DETECTION_CONFIDENCE_LEVEL) ?: 0 else 0
                language = detected ?: LanguageChooser.best(LanguageScore.margin(said, null, level), chooser.current)
                chooser.choose(LanguageScore.margin(said, detected, level))
                LiveSettings.setLast(context, chooser.current)
            }
            model.update(said, speechAt, now(), isFinal = true, language = language)
            heard(said, true)
        }
        step(loop.ended())
    }

    override fun onError(error: Int) {
        step(loop.failed(error, chooser.current))
    }
}
