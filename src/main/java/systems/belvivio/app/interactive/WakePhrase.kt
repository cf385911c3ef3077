/*
 * Checks the words at a given index against fixed lists: a two-word wake phrase, its run-together
 * one-word form, and one-word stop commands.
 */
package systems.belvivio.app.interactive

/**
 * Commands are closed word lists, not regexes over transcripts: a STT error
 * can only MISS a command, it can never manufacture one.
 */
object WakePhrase {
    private val SAY = setOf("dis", "dit", "dits", "dix", "di", "hey", "he", "eh", "ok", "okay")
    private val NAME = setOf("conclave", "conclaves")
    private val STOP = setOf("stop", "arrete", "arretez", "silence", "tais-toi", "taisez-vous")

    /**
     * Number of words taken by the wake phrase starting at [from], or null.
     * A phrase run together into one word ("disconclave") counts as one word.
     */
    fun at(words: List<String>, from: Int = 0): Int? {
        val a = words.getOrNull(from) ?: return null
        val b = words.getOrNull(from + 1)
        // A missing second word is null, which is never in NAME.
        if (a in SAY && b in NAME) return 2
        // Every join of SAY and NAME is at least 10 characters, so the length test only skips the
        // scan early; "okconclave" gives 1.
        if (a.length > 8 && NAME.any { n -> SAY.any { s -> a == s + n } }) return 1
        return null
    }

    fun stop(words: List<String>, from: Int = 0): Boolean = words.getOrNull(from) in STOP
}
