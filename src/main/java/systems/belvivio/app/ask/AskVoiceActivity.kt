/*
 * Handles an assistant voice request: it takes a question from the launching intent, reads the
 * keyguard and car-mode state, and either hands off to AskActivity or speaks a reply on the
 * device. Both onCreate and onNewIntent go through handle. handle picks a path from
 * SpokenAsk.spokenOnly and then gate, which leads to answer, say, unlockThen or openScreen. The
 * scope, job and tts fields let a newer request cancel the previous search and replace the speech
 * engine. Every path except a pending keyguard dismissal ends in finish, either right after
 * openScreen or from say's speech callbacks.
 */
package systems.belvivio.app.ask

import android.app.Activity
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.vault.AppOpening
import systems.belvivio.app.vault.BiometricStatus
import systems.belvivio.app.vault.Vault

/*
 * Assistant entry point. When [SpokenAsk.spokenOnly] holds (locked phone or car mode), the reply
 * is spoken on the device as decided by [SpokenAsk.gate]; otherwise the Ask screen is opened.
 */
class AskVoiceActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The Main dispatcher means
     * the code after withContext in answer runs on the UI thread, where say builds the engine. The
     * scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The engine created by the latest say. It is shut down when the next say replaces it and in
     * onDestroy.
     */
    private var tts: TextToSpeech? = null
    /**
     * The running answer coroutine. handle cancels it first, so a reply to an older request is
     * never spoken over a newer one.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shown over the keyguard on 8.1 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
        handle(intent)
    }

    // A new request while this instance is alive.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * The first non-blank value wins. A "question" extra that is blank after trimming falls
     * through to "person", and if both are blank the result is null.
     */
    private fun question(intent: Intent?): String? {
        if (intent == null) return null
        // A question passed directly as an extra.
        intent.getStringExtra("question")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A named person becomes a "what did I say" question about them.
        intent.getStringExtra("person")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { return L.t(R.string.voice_ask_what_did_i_say, it) }
        return null
    }

    private fun handle(intent: Intent?) {
        job?.cancel()
        val question = question(intent)
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val locked = km.isKeyguardLocked
        val car = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType ==
            Configuration.UI_MODE_TYPE_CAR
        AppLog.append("Voice ask: locked=$locked car=$car question=${question != null}")
        // When speech is not required, the gate is never consulted and the screen opens even
        // without a question.
        if (!SpokenAsk.spokenOnly(locked, car)) {
            // Not limited to speech: hand over to the Ask screen.
            openScreen(question)
            return
        }
        when (gate(locked, car)) {
            // ANSWER with no question speaks the voice_ask_long prompt instead of searching.
            SpokenAsk.Gate.ANSWER -> if (question == null) say(L.t(R.string.voice_ask_long)) else answer(question)
            SpokenAsk.Gate.UNLOCK -> unlockThen(question)
            SpokenAsk.Gate.NOT_LINKED -> say(L.t(R.string.voice_ask_link))
            SpokenAsk.Gate.OFF -> say(L.t(R.string.voice_ask_off))
            SpokenAsk.Gate.EMPTY -> say(L.t(R.string.voice_ask_empty))
        }
    }

    private fun gate(locked: Boolean, car: Boolean): SpokenAsk.Gate {
        val context = applicationContext
        // Before API N the user is always treated as unlocked. On later versions every input that
        // reads app storage is forced false until the user has unlocked since boot.
        val unlocked = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            (getSystemService(USER_SERVICE) as UserManager).isUserUnlocked
        // True only when the app asks for authentication on open and either biometrics are
        // available and allowed, or a PIN is set.
        val appOpenAuthAvailable = AppOpening.askOnOpen(context) && (
            (BiometricStatus.read(context).available && Vault.biometricAllowed(context)) ||
                Vault.hasPin(context)
            )
        return SpokenAsk.gate(
            linked = unlocked && AppSettings(context).isConfigured,
            enabled = unlocked && AskSettings.enabled(context) && AskStore.supported,
            keysReadable = unlocked,
            indexed = unlocked && AskStore.exists(context),
            locked = locked,
            inCar = car,
            askOnOpen = appOpenAuthAvailable,
        )
    }

    /** Asks the keyguard to dismiss, then opens the Ask screen on success; otherwise says to unlock. */
    private fun unlockThen(question: String?) {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // requestDismissKeyguard needs API 26, so older devices only hear the unlock prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            say(L.t(R.string.voice_ask_unlock))
            return
        }
        // A cancelled or failed dismissal leads to the same spoken unlock prompt. Only a success
        // opens the screen.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = openScreen(question)
            override fun onDismissCancelled() = say(L.t(R.string.voice_ask_unlock))
            override fun onDismissError() = say(L.t(R.string.voice_ask_unlock))
        })
    }

    private fun openScreen(question: String?) {
        // FLAG_ACTIVITY_NEW_TASK is added to the launch. A null question is still put as the
        // extra, with a null value.
        startActivity(
            Intent(this, AskActivity::class.java)
                .putExtra("systems.belvivio.app.extra.ASK_QUESTION", question)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Ends this activity right after handing off, so it does not stay on top of the Ask
        // screen.
        finish()
    }

    private fun answer(question: String) {
        val app = applicationContext
        // The job is stored so that handle can cancel it, and say runs back on Main after
        // withContext returns.
        job = scope.launch {
            // Ranking and inference run off the main thread.
            val reply = withContext(Dispatchers.Default) { spokenAnswer(app, question) }
            say(reply)
        }
    }

    /** The spoken reply for `q`: the local model's answer when it is ready, else the closest
     *  excerpt read aloud together with the reason no answer was given. */
    suspend fun spokenAnswer(context: Context, q: String): String {
        // If the store fails to load, or loads as null, the reply is voice_ask_empty and nothing
        // is ranked.
        val vault = runCatching { AskStore.loaded(context) }.getOrNull() ?: return L.t(R.string.voice_ask_empty)
        // A failed query encoding becomes null and is still passed to rank together with the raw
        // text.
        val query = runCatching { AskEncoder.query(context, q) }.getOrNull()
        val hits = AskSearch.rank(vault, q, query)
        val excerpts = AskSearch.excerpts(vault, hits)
        if (excerpts.isEmpty()) return L.t(R.string.ask_no_result)
        // A failure to read the model status counts as OTHER, which skips generation.
        val state = runCatching { AskModel.status(context) }.getOrDefault(AskModelState.OTHER)
        if (state == AskModelState.READY) {
            // The streamed pieces are collected and joined into one string. Any exception, or a
            // blank result, falls through to the excerpt reply.
            val reply = runCatching { AskModel.answer(Ask.prompt(q, excerpts, L.locale())).toList().joinToString("") }.getOrNull()
            if (!reply.isNullOrBlank()) return SpokenAsk.spoken(reply)
        }
        // Uses the availability reason for the state when there is one, else the generic
        // answer-failed text.
        val status = AskAvailability.of(state)?.reason ?: L.t(R.string.ask_answer_failed)
        // The excerpts come in date order: the closest is the one that holds the best-ranked passage.
        val best = excerpts.first { it.fiche == vault.passages[hits.first()].fiche }
        return L.t(R.string.voice_ask_closest, status, best.title, SpokenAsk.spoken(best.text, 220))
    }

    /** Speaks `text` with the best on-device voice for the app's language, then finishes.
     *  Without a speech engine or an on-device voice it finishes silently. */
    private fun say(text: String) {
        // Releases the previous engine before a new one is built for this reply.
        tts?.shutdown()
        var engine: TextToSpeech? = null
        // engine is declared before the constructor so the init callback can refer to it. The
        // guard covers a callback arriving before the assignment.
        engine = TextToSpeech(applicationContext) { status ->
            val speaker = engine ?: return@TextToSpeech
            if (status != TextToSpeech.SUCCESS) {
                finish()
                return@TextToSpeech
            }
            val locale = L.locale()
            // Reading voices may throw, which gives an empty list. The filter keeps voices in the
            // app's language that need no network and lack the "networkTts" feature, then picks
            // the highest quality.
            val onDevice = runCatching { speaker.voices }.getOrNull().orEmpty()
                .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired && "networkTts" !in it.features }
                .maxByOrNull { it.quality }
            if (onDevice == null) {
                // No offline voice: end silently rather than fall back to network speech.
                AppLog.append("Voice ask: no on-device voice for ${locale.language}")
                finish()
                return@TextToSpeech
            }
            speaker.voice = onDevice
            speaker.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            speaker.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                // Progress callbacks may arrive off the main thread, so finish is posted to the UI
                // thread.
                override fun onDone(utteranceId: String?) = runOnUiThread { finish() }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = runOnUiThread { finish() }
            })
            // QUEUE_FLUSH drops anything already queued. The utterance id lets the listener's
            // onDone and onError report this utterance.
            speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "conclave-voice-ask")
        }
        tts = engine
    }

    override fun onDestroy() {
        // Cancelling the scope stops a pending answer. The engine is then stopped before it is
        // shut down.
        scope.cancel()
        tts?.stop()
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }
}
