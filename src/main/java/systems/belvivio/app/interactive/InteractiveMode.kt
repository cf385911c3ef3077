/*
 * Connects an InteractiveSession to the device: microphone samples go into a voice activity
 * detector, recognizer text and screen touches go straight to the session, and a 100 ms tick on
 * the main thread passes the detector's onset and silence to the session. The session answers
 * through effects that play() carries out as tones, vibration, an Ask search and answer, or
 * speech. Session calls from callbacks and the recognizer are posted to or made on the main
 * thread, and the answer coroutine runs there too. After stop(), the running flag makes later
 * samples, text and ticks do nothing.
 */
package systems.belvivio.app.interactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.content.ContextCompat

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ask.Ask
import systems.belvivio.app.ask.AskEncoder
import systems.belvivio.app.ask.AskModel
import systems.belvivio.app.ask.AskSearch
import systems.belvivio.app.ask.AskStore

/**
 * Android wiring for [InteractiveSession].
 *
 * Every decision lives in the session; this class feeds it the microphone,
 * the recognizer and the clock, and carries out each
 * [InteractiveSession.Effect] it emits: tones and vibration, Ask, and text
 * to speech.
 */
internal class InteractiveMode(context: Context, audioSession: Int, private val changed: () -> Unit) {
    /** Voice activity detection over the recording microphone. */
    private val vad = VoiceActivity(48000)

    private val app = context.applicationContext
    /**
     * Ticks, the unplug receiver and speech callbacks are all posted here, so the session is only
     * touched from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * SupervisorJob keeps a failed ask from cancelling the scope; stop() cancels the scope for
     * good, so this instance cannot ask again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null when the generator cannot be made; cues then only vibrate.
     */
    private var tones: ToneGenerator? =
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, TONE_VOLUME) }.getOrNull()
    /**
     * Only made for a real session id; it is kept so that stop() can release it.
     */
    private val echo: AcousticEchoCanceler? =
        if (audioSession != AudioManager.AUDIO_SESSION_ID_GENERATE && AcousticEchoCanceler.isAvailable())
            runCatching {
                AcousticEchoCanceler.create(audioSession)?.apply { enabled = true }
            }.getOrNull()
        else null
    /**
     * Set when a finished answer is shown but not spoken, holding the reason; cleared by each new
     * ask.
     */
    var shownOnly: String? = null
        private set
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only once the engine has started, an on-device voice is chosen and the listener
     * is set.
     */
    private var voiceReady = false

    private var running = true
    /**
     * Answers are spoken only with a voice and either private output or the loud setting. On the
     * speaker with loud off, answersOut is false. Asides are said only when output is not private.
     */
    val session = InteractiveSession(
        canSpeak = { voiceReady && (isPrivateOutput() || InteractiveSettings.loud(app)) },
        loud = { !isPrivateOutput() }
    )

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // The screen is refreshed after the session hears of the unplug.
            main.post { session.unplugged(); changed() }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // The onset is cleared before it is passed on, so each onset reaches the session once.
            vad.onset?.let {
                vad.onset = null
                session.onset(it)
            }
            session.tick(vad.seconds, vad.silence())
            // Reposts itself until stop() sets running false and removes the pending callback.
            main.postDelayed(this, TICK_MS)
        }
    }

    init {
        // Set before the first tick is posted, so no effect is emitted without a handler.
        session.onEffect = ::play
        // Audio becoming noisy (e.g. headphones unplugged) is passed to the session.
        ContextCompat.registerReceiver(
            app, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        AppLog.append("Interactive: on (echo canceller ${if (echo != null) "on" else "unavailable"})")
        main.post(tick)
        // Speech starts asynchronously; until its callback runs, voiceReady stays false and
        // answers are not spoken.
        openVoice()
    }

    fun pcm(samples: ShortArray, read: Int) {
        if (!running) return
        // Only the detector sees samples here; the session reads the detector's state on the next
        // tick.
        vad.feed(samples, read)
    }

    /**
     * The recognizer heard something.
     *
     * A report that changes nothing does not ask the screen to repeat itself.
     */
    fun text(text: String, final: Boolean) {
        if (!running) return
        // The session bumps its version when a report changes something, so comparing it avoids
        // needless refreshes.
        val before = session.version
        session.text(text, final)
        if (session.version != before) changed()
    }

    /** The user touched the screen. */
    fun touched() {
        session.touched()
        changed()
    }

    /**
     * At most one ask runs at a time; a new ask or CancelAsk cancels it.
     */
    private var job: Job? = null

    /**
     * Stops the tick, the pending answer and the voice, and releases the
     * tones, the echo canceller and the receiver.
     */
    fun stop() {
        if (!running) return
        // Cleared first, so a tick that is already queued returns without reposting.
        running = false
        main.removeCallbacks(tick)
        job?.cancel()
        scope.cancel()
        runCatching {
            tts?.stop()
            tts?.shutdown()
        }
        tts = null
        runCatching { tones?.release() }
        tones = null
        runCatching { echo?.release() }
        // Wrapped because unregistering a receiver that is not registered throws.
        runCatching { app.unregisterReceiver(noisy) }
        AppLog.append("Interactive: off, ${asides.size} aside(s) this recording")
    }

    /**
     * If the device query throws, output counts as not private, so answers need the loud setting
     * and asides are said.
     */
    private fun isPrivateOutput(): Boolean = runCatching {
        Output.private(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type })
    }.getOrDefault(false)

    private fun play(effect: InteractiveSession.Effect) {
        when (effect) {
            is InteractiveSession.Effect.Sound -> cue(effect.cue)
            is InteractiveSession.Effect.Ask -> ask(effect.question)
            is InteractiveSession.Effect.Speak -> speak(effect.sentence)
            InteractiveSession.Effect.StopSpeaking -> runCatching { tts?.stop() }
            InteractiveSession.Effect.CancelAsk -> job?.cancel()
            is InteractiveSession.Effect.Aside -> {
                asides.add(effect)
                AppLog.append("Interactive: aside %.1f-%.1f s".format(Locale.ROOT, effect.start, effect.end))
            }
        }
        // Every effect ends with a screen refresh, even an effect that played nothing.
        changed()
    }

    /**
     * A tone and a vibration for each cue; a cancelled cue only sounds.
     */
    private fun cue(cue: InteractiveSession.Cue) {
        val tone = when (cue) {
            InteractiveSession.Cue.TAKEN -> ToneGenerator.TONE_PROP_BEEP
            InteractiveSession.Cue.CLOSED -> ToneGenerator.TONE_PROP_ACK
            InteractiveSession.Cue.CANCELLED -> ToneGenerator.TONE_PROP_NACK
        }
        runCatching { tones?.startTone(tone, TONE_MS) }
        val wave = when (cue) {
            // Waveforms alternate off and on times in milliseconds: TAKEN is one 30 ms buzz,
            // CLOSED is two 20 ms buzzes 60 ms apart; -1 plays once.
            InteractiveSession.Cue.TAKEN -> longArrayOf(0, 30)
            InteractiveSession.Cue.CLOSED -> longArrayOf(0, 20, 60, 20)
            InteractiveSession.Cue.CANCELLED -> return
        }
        runCatching {
            app.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createWaveform(wave, -1))
        }
    }

    /**
     * Retrieves excerpts off the main thread, then streams the generated
     * answer into the session.
     */
    private fun ask(question: String) {
        shownOnly = null
        job?.cancel()
        job = scope.launch {
            // Retrieval runs on a background pool. Any failure yields an empty list, which counts
            // as no result. If only the query encoding fails, ranking still gets the question text
            // with a null query.
            val excerpts = withContext(Dispatchers.Default) {
                runCatching {
                    val segments = AskStore.loaded(app)
                    val query = runCatching { AskEncoder.query(app, question) }.getOrNull()
                    AskSearch.excerpts(segments, AskSearch.rank(segments, question, query))
                }.getOrDefault(emptyList())
            }
            session.found(excerpts.isNotEmpty(), L.t(R.string.ask_no_result))
            changed()
            // With nothing found, the session already has the no-result message, and no model call
            // is made.
            if (excerpts.isEmpty()) return@launch

            try {
                AskModel.answer(Ask.prompt(question, excerpts, L.locale()))
                    .collect { session.chunk(it); changed() }
                session.written()
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancelled ask ends quietly instead of being reported as a
                // failed answer.
                throw cancelled
            } catch (_: Exception) {
                session.written(L.t(R.string.ask_answer_failed))
            }
            // An answer that is not being spoken is marked as shown only, with a message that
            // depends on whether a voice was ready.
            if (!session.speaking && session.answer.isNotEmpty()) shownOnly = whyShown()
            changed()
        }
    }

    private fun whyShown(): String =
        if (!voiceReady) L.t(R.string.interactive_no_voice)
        else L.t(R.string.interactive_shown_only)

    // MARK: - Voice output

    private var utterance = 0

    /**
     * Picks the best on-device voice for the language in use.
     *
     * Voices that need the network are skipped. Without a voice, the voice
     * output stays off.
     */
    private fun openVoice() {
        tts = TextToSpeech(app) { status ->
            main.post {
                // Null once stop() has shut the engine down, and then the callback does nothing.
                val engine = tts ?: return@post
                if (status != TextToSpeech.SUCCESS) {
                    AppLog.append("Interactive: no text-to-speech engine")
                    return@post
                }
                val wanted = L.locale()
                // A voice list that throws or is null becomes empty. The highest quality voice
                // that matches the language and needs no network wins: of two matches with quality
                // 300 and 400, the 400 voice is chosen.
                val voice = runCatching { engine.voices }.getOrNull().orEmpty()
                    .filter {
                        it.locale.language == wanted.language && !it.isNetworkConnectionRequired
                    }
                    .maxByOrNull { it.quality }
                if (voice == null) {
                    AppLog.append("Interactive: no on-device voice for ${wanted.language}")
                    return@post
                }
                engine.voice = voice
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}

                    // onDone and onError both report the sentence as said, so the session never
                    // waits on a failed utterance.
                    override fun onDone(id: String?) {
                        // Called from another thread; the session is updated on the main thread.
                        main.post {
                            session.said()
                            changed()
                        }
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) {
                        main.post {
                            session.said()
                            changed()
                        }
                    }
                })
                voiceReady = true
            }
        }
    }

    private fun speak(sentence: String) {
        val engine = tts
        if (engine == null) {
            // No engine: the sentence counts as said.
            session.said()
            return
        }
        val parameters = Bundle().apply {
            // Asks for on-device synthesis.
            putString("embeddedTts", "true")
        }
        // QUEUE_ADD queues sentences behind each other instead of interrupting the current one.
        if (engine.speak(sentence, TextToSpeech.QUEUE_ADD, parameters, "interactive-${++utterance}")
            != TextToSpeech.SUCCESS
        ) {
            // A rejected request counts as said at once, so the session does not wait for a
            // callback that will not come.
            session.said()
        }
    }

    companion object {
        /** Asides reported by the session. */
        val asides = ArrayList<InteractiveSession.Effect.Aside>()

        private const val TONE_MS = 120
        private const val TONE_VOLUME = 60
        private const val TICK_MS = 100L
    }
}
