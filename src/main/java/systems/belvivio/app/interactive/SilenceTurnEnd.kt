/*
 * Chooses the wait from how the transcript ends: a question mark is checked first, then the last
 * normalized word decides between the long and base waits.
 */
package systems.belvivio.app.interactive

/**
 * Picks the silence to wait for from how the question ends: shorter after a
 * question mark, longer after a filler or a word that leaves the sentence hanging.
 */
object SilenceTurnEnd : TurnEnd {
    const val BASE = 1.0
    const val ASKED = 0.8
    const val PENDING = 1.8

    private val HANGING = setOf(
        "euh", "heu", "hum", "hmm", "bah", "ben", "bon",
        "et", "de", "le", "la", "les", "des", "du", "un", "une", "que", "qui",
        "a", "pour", "avec", "dans", "en", "sur", "mais", "ou", "donc", "alors",
        "est-ce", "quel", "quelle", "quels", "quelles",
        "uh", "um", "the", "a", "an", "and", "of", "to", "with", "about", "what", "which",
    )

    override fun silence(question: String): Double {
        val s = question.trimEnd()
        if (s.endsWith("?")) return ASKED
        // An empty transcript, or one with no words, also waits PENDING; for example, "what about
        // the" ends in "the" and gives 1.8 s.
        val last = Words.of(s).lastOrNull() ?: return PENDING
        return if (last in HANGING) PENDING else BASE
    }

}
