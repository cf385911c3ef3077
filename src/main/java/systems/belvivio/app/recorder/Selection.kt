/*
 * Normalizes a user's text selection into a comparable term by stripping separators from both
 * ends, more of them at the end than at the start.
 */
package systems.belvivio.app.recorder

import kotlin.text.Regex

/**
 * The text-selection seam — pure logic, shared by every text the app attaches
 * a selection action to.
 *
 * Android hands over whatever the user dragged over — "hello," with the comma,
 * " bonjour" with the leading space — and the same word then fails to match
 * itself depending on how the drag happened. [term] owns that cleanup; callers
 * never trim for themselves.
 *
 * Leading spaces, punctuation, guillemets, straight quotes, brackets and
 * ellipses are stripped, but leading apostrophes and hyphens are kept; at the
 * end, apostrophes and hyphens are stripped as well.
 */
object Selection {
    private val EDGE = Regex("^[\\s\\p{P}&&[^'\u2019\\-]]+|[\\s\\p{P}]+$")

    /** The cleaned term, or "" when the selection was nothing but separators. */
    fun term(selected: String): String {
        // After trim, leading commas, stops, colons, guillemets, straight quotes, brackets and
        // ellipses are removed, but apostrophes and hyphens are kept. For example, " «'hello,"
        // becomes "'hello,".
        val leading = Regex("^[\\s,.;:!?\u00ab\u00bb\"()\\[\\]\u2026]+").replace(selected.trim(), "")
        // Trailing separators go, along with apostrophes and hyphens. For example, "'hello,"
        // becomes "'hello", and an input that is only separators ends as "".
        return Regex("[\\s,.;:!?\u00ab\u00bb\"()\\[\\]\u2026'\u2019\\-]+$").replace(leading, "")
    }
}
