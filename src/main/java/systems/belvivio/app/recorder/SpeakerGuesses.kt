/*
 * Filters a transcript's per-voice speaker guesses down to those worth showing, then turns them
 * into display text. open walks each distinct voice key in segment order and drops a guess that is
 * below SHOW_AT, belongs to a renamed or merged voice, was dismissed under the same normalized
 * name, or whose speaker label is no longer generic. The surviving Open values feed pill, while
 * evidence, why and banner describe a guess or a count and clock formats its start time.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Suggestions de nom par voix.
 *
 * Une suggestion n'est visible que si elle est assez confiante, que la
 * voix porte encore un nom générique et que l'app ne l'a pas déjà
 * convertie en nom, fusion ou refus pour ce même nom.
 */
object SpeakerGuesses {
    /** Confiance minimale pour afficher une suggestion. */
    const val SHOW_AT = 0.6

    /** Suggestion ouverte pour une voix. */
    data class Open(val voice: String, val voiceName: String, val guess: ServerApi.SpeakerGuess)

    /**
     * Voices appear in order of first appearance in t.segments, each only once because of
     * distinct(). A guess with no matching segment key is never returned.
     */
    fun open(
        t: ServerApi.Transcript,
        renamed: Map<String, String> = emptyMap(),
        merges: Map<String, String> = emptyMap(),
        dismissed: Map<String, String> = emptyMap(),
    ): List<Open> {
        /**
         * Returning early skips the segment scan when there are no guesses at all.
         */
        if (t.speakerGuesses.isEmpty()) return emptyList()
        return t.segments.mapNotNull(Voices::key).distinct().mapNotNull { voice ->
            val guess = t.speakerGuesses[voice] ?: return@mapNotNull null
            // The threshold is inclusive, so a confidence of 0.6 is shown and 0.59 is hidden.
            if (guess.confidence < SHOW_AT) return@mapNotNull null
            // Any rename or merge recorded for the voice hides the guess, whatever name it
            // proposes.
            if (voice in merges || voice in renamed) return@mapNotNull null
            // Un refus ne vaut que pour le nom refusé.
            if (dismissed[voice]?.let { Voices.normalized(it) == Voices.normalized(guess.name) } == true) {
                return@mapNotNull null
            }
            // Only a label that is exactly SPEAKER_ followed by digits counts as generic.
            // "SPEAKER_3" passes, but "SPEAKER_3b" or a real name does not.
            if (!unnamed(Voices.speaker(voice, t.segments))) return@mapNotNull null
            Open(voice, Voices.name(voice, t.segments, renamed, merges), guess)
        }
    }

    /**
     * The regex is compiled anew on each call.
     */
    private fun unnamed(speaker: String) = Regex("""^SPEAKER_\d+$""").matches(speaker)

    /** Libellé court de la pastille. */
    fun pill(o: Open): String = "${o.voiceName} · ${o.guess.name} ?"

    /**
     * Extrait court appuyant la suggestion : horodatage puis citation,
     * ou null sans citation.
     */
    fun evidence(g: ServerApi.SpeakerGuess): String? {
        // A missing, empty or whitespace-only quote yields null even when a start time exists.
        val quote = g.quote?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Without a start, the result is only the formatted quote.
        val time = g.start?.let { clock(it.toDouble()) }
        return listOfNotNull(time, L.quote(quote)).joinToString(" ")
    }

    /** Phrase humaine pour distinguer la source du signal. */
    fun why(g: ServerApi.SpeakerGuess): String = when (g.source) {
        "voix" -> L.t(R.string.speaker_guesses_probablement_voix, g.name)
        "interpellation" -> L.t(R.string.speaker_guesses_appelee_par_ce_nom_juste)
        "modèle" -> L.t(R.string.speaker_guesses_deduit_texte)
        else -> L.t(R.string.speaker_guesses_est_presentee)
    }

    /** Bannière seulement à partir de deux suggestions. */
    fun banner(count: Int): String? =
        if (count >= 2) L.t(R.string.speaker_guesses_voix_confirmer, count) else null

    /** Secondes -> m:ss, ou h:mm:ss à partir d'une heure. */
    fun clock(seconds: Double): String {
        // Fractions are truncated and negatives clamp to 0. For example, 59.9 gives "0:59", 3725
        // gives "1:02:05" and -4 gives "0:00".
        val total = seconds.toLong().coerceAtLeast(0)
        return if (total >= 3600) "%d:%02d:%02d".format(
            total / 3600, (total % 3600) / 60, total % 60,
        ) else "%d:%02d".format(total / 60, total % 60)
    }
}
