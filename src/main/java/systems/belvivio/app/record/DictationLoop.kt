/*
 * Counts recognition failures to decide, after each session end or error, whether to restart after
 * a delay, possibly with a status text, or to give up with a message. The caller reports heard
 * speech to reset the count. ended and the timeout or no-match codes never change it.
 */
package systems.belvivio.app.record

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * La règle de reprise de la dictée, sans Android. Chaque échec compte,
 * [heard] remet le compteur à zéro ; au bout de [MAX_FAILURES] échecs,
 * on abandonne.
 */
class DictationLoop {
    private var failures = 0

    sealed class Step {
        /** Attendre [delayMs], puis relancer une session. */
        data class Retry(val delayMs: Long, val status: String?) : Step()

        data class GiveUp(val status: String) : Step()
    }

    /**
     * This is the only reset of failures; a retry returned by ended leaves the count as it was.
     */
    fun heard() {
        failures = 0
    }

    /** Fin de session : relancer après [RESTART_MS]. */
    fun ended(): Step =
        Step.Retry(RESTART_MS, status = null)

    fun failed(code: Int, language: LiveLanguage): Step = when (code) {
        SPEECH_TIMEOUT, NO_MATCH ->
            // Fin naturelle de session : relancer sans compter d'échec.
            Step.Retry(RESTART_MS, status = null)
        // Langue absente du téléphone : abandon immédiat.
        LANGUAGE_NOT_SUPPORTED -> Step.GiveUp(L.t(R.string.live_text_dictee_absente_ce_telephone, language.dictation))
        else -> {
            // previous is the count before this failure, so the backoff runs 1 s, 2 s, 4 s, 8 s,
            // and the fifth counted failure gives up instead.
            val previous = failures++
            if (failures >= MAX_FAILURES) {
                Step.GiveUp(
                    if (code == LANGUAGE_UNAVAILABLE) L.t(R.string.live_text_dictee_pas_encore_telechargee, language.dictation) else STOPPED,
                )
            } else if (code == LANGUAGE_UNAVAILABLE) {
                // Language-unavailable failures also count, so after four 20-second waits the
                // fifth gives up with the not-downloaded message.
                Step.Retry(DOWNLOAD_MS, status = L.t(R.string.live_text_telechargement_dictee, language.dictation))
            } else {
                // Attente doublée à chaque échec : 1 s, 2 s, 4 s…
                Step.Retry(BACKOFF_MS shl previous, status = null)
            }
        }
    }

    companion object {
        /** Délai avant de relancer une session finie. */
        const val RESTART_MS = 250L

        /** Codes d'erreur de SpeechRecognizer : fin de session sans résultat. */
        const val SPEECH_TIMEOUT = 6
        const val NO_MATCH = 7

        /** Code 12 : la langue n'est pas prise en charge par le téléphone. */
        const val LANGUAGE_NOT_SUPPORTED = 12

        /** Code 13 : la langue n'est pas encore disponible. */
        const val LANGUAGE_UNAVAILABLE = 13

        /** Attente pendant le téléchargement de la langue. */
        const val DOWNLOAD_MS = 20_000L
        val STOPPED: String
            get() = L.t(R.string.live_text_temps_reel_interrompu_enregistrement_con)

        /**
         * Failures are counted since the last heard call; timeouts and no-match results in between
         * neither add to the count nor reset it.
         */
        const val MAX_FAILURES = 5
        const val BACKOFF_MS = 1_000L
    }
}
