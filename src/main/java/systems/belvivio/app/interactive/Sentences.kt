/*
 * Cuts streamed text into finished sentences that are ready to speak and cleaned of citations and
 * asterisks, and keeps the unfinished tail so later text can be appended to it.
 */
package systems.belvivio.app.interactive

object Sentences {
    /**
     * Whitespace after end punctuation is the only boundary, so a final "Done." with nothing after
     * it stays in rest.
     */
    private val END = Regex("(?<=[.!?…])\\s+")

    /** Citation markers such as "[1]" or "[2, 3]". */
    private val CITE = Regex("\\s*\\[\\d+(?:\\s*[,;-]\\s*\\d+)*]")

    /**
     * Peel the complete sentences off [text], returned as `(spoken, rest)`:
     * the caller feeds `spoken` to the engine and keeps building `rest`.
     */
    fun split(text: String): Pair<List<String>, String> {
        val parts = text.split(END)
        if (parts.size < 2) return emptyList<String>() to text
        // Sentences that clean to nothing, such as a lone "[2]", are dropped.
        val spoken = parts.dropLast(1).map(::speakable).filter(String::isNotBlank)
        return spoken to parts.last()
    }

    fun speakable(s: String): String =
        s.replace(CITE, "").replace("*", "").replace(Regex("\\s+"), " ").trim()
}
