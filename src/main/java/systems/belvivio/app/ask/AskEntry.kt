/*
 * Chooses how Ask gets a question when the mic button is pressed: listen, ask for the microphone,
 * or fall back to typing with a Typing reason. afterError maps a SpeechRecognizer error to either
 * silence or typing. reason and fix turn a Typing into the sentence and the follow-up action.
 * silenceDue decides when dictation has gone quiet long enough to stop.
 */
package systems.belvivio.app.ask

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.Permissions

/**
 * Decides how Ask takes input: dictation, a request for the microphone, or typing with a reason,
 * and what to do after a dictation error.
 */
object AskEntry {

    // SpeechRecognizer error codes acted on below.
    const val ERROR_NO_MATCH = 7
    const val ERROR_SPEECH_TIMEOUT = 6
    const val ERROR_INSUFFICIENT_PERMISSIONS = 9

    const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
    const val ERROR_LANGUAGE_UNAVAILABLE = 13

    /** How long without change, after something was heard, before listening is treated as done. */
    const val SILENCE_MS = 1500L

    /** What happens when the mic button is pressed. */
    fun start(sdk: Int, onDevice: Boolean, mic: Permissions.State, askedBefore: Boolean): Start =
        when {
            // The checks run in order, so below 31, or without on-device recognition, typing is
            // chosen even when the mic is granted.
            sdk < 31 -> Start.Type(Typing.ANDROID_TOO_OLD)
            !onDevice -> Start.Type(Typing.NO_ON_DEVICE)
            mic == Permissions.State.GRANTED -> Start.Listen
            mic == Permissions.State.BLOCKED -> Start.Type(Typing.MIC_BLOCKED)
            // The mic was asked for before and is neither granted nor blocked. fix maps this to
            // ASK_MIC, so the user can be asked again.
            askedBefore -> Start.Type(Typing.MIC_REFUSED)
            else -> Start.AskMic
        }

    sealed interface Start {
        /** Start listening. */
        object Listen : Start
        /** Ask for the microphone permission. */
        object AskMic : Start
        data class Type(val why: Typing) : Start
    }

    /** Timeouts and no-match mean silence; other errors fall back to typing with a reason. */
    fun afterError(error: Int): AfterError = when (error) {
        // Timeout and no-match lead to Silence instead of a typing fallback, since nothing usable
        // was heard.
        ERROR_SPEECH_TIMEOUT, ERROR_NO_MATCH -> AfterError.Silence
        ERROR_INSUFFICIENT_PERMISSIONS -> AfterError.Type(Typing.MIC_REFUSED)
        ERROR_LANGUAGE_NOT_SUPPORTED, ERROR_LANGUAGE_UNAVAILABLE ->
            AfterError.Type(Typing.NO_LANGUAGE)
        else -> AfterError.Type(Typing.DICTATION_FAILED)
    }

    sealed interface AfterError {
        object Silence : AfterError
        data class Type(val why: Typing) : AfterError
    }

    enum class Typing {
        ANDROID_TOO_OLD,
        NO_ON_DEVICE,
        NO_LANGUAGE,
        MIC_REFUSED,
        MIC_BLOCKED,
        DICTATION_FAILED,
    }

    /** The sentence shown when Ask falls back to typing for [why]. */
    fun reason(why: Typing): String = when (why) {
        Typing.ANDROID_TOO_OLD -> L.t(R.string.ask_type_android)
        Typing.NO_ON_DEVICE -> L.t(R.string.ask_type_no_dictation)
        Typing.NO_LANGUAGE -> L.t(R.string.ask_type_no_language)
        // Refused and blocked share one sentence and differ only in what fix offers.
        Typing.MIC_REFUSED, Typing.MIC_BLOCKED -> L.t(R.string.ask_type_mic)
        Typing.DICTATION_FAILED -> L.t(R.string.ask_type_failed)
    }

    /**
     * Only the two mic cases have an action. Every other reason leaves typing as the only way in.
     */
    fun fix(why: Typing): Fix = when (why) {
        Typing.MIC_REFUSED -> Fix.ASK_MIC
        Typing.MIC_BLOCKED -> Fix.OPEN_SETTINGS
        else -> Fix.NONE
    }

    enum class Fix { NONE, ASK_MIC, OPEN_SETTINGS }

    /**
     * For example, heard with lastChangeAt 10000 and now 11500 gives 1500 ≥ 1500, so it is due. At
     * now 11499 it is not. Before anything is heard, it is never due, however long the wait.
     */
    fun silenceDue(heard: Boolean, lastChangeAt: Long, now: Long): Boolean =
        heard && now - lastChangeAt >= SILENCE_MS
}
