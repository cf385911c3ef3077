package systems.belvivio.app.ui

/**
 * String helpers for status words that end in an ellipsis.
 */
object StatusWords {
    /** "Generating\u2026"/"Generating..." -> "Generating" (either spelling). */
    fun base(words: String): String = words.trimEnd('\u2026', '.', ' ')

    /** The bare words followed by a single "\u2026". */
    fun text(base: String): String = base + "\u2026"
}
