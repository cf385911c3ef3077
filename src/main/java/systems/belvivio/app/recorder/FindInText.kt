/*
 * Matches a search query against displayed text while ignoring case and accents, returning ranges
 * that index straight into the original text. [fold] maps each char to exactly one char through a
 * lazily filled cache, so positions found in folded text hold in the original. [matches] folds
 * both sides before searching, and [count] formats the position label.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Search

/**
 * Search a word in the displayed text: matching and highlighting.
 *
 * [Search.fold] strips the accents: "recu" finds "reçu", wherever it stands, including in the
 * translations.
 */
object FindInText {

    const val DEBOUNCE_MS = 150L

    /** Folding cache per character. */
    private val table = CharArray(0x10000)

    private fun foldChar(c: Char): Char {
        val hit = table[c.code]
        // A zero entry means the char is not computed yet. Entries fill on first lookup and stay
        // for the object's lifetime.
        if (hit != 0.toChar()) return hit
        // A character that does not fold to exactly one char falls back to its lowercase, so
        // offsets stay aligned.
        val s = Search.fold(c.toString())
        val r = if (s.length == 1) s[0] else Character.toLowerCase(c)
        table[c.code] = r
        return r
    }

    /** One char per char, so offsets in the folded text match the original's. */
    fun fold(text: CharSequence) = String(CharArray(text.length) { foldChar(text[it]) })

    /** Non-overlapping matches of [query] in [text], in order, ignoring case and accents. */
    fun matches(text: CharSequence, query: String): List<IntRange> =
        matchesFolded(fold(text), fold(query.trim()))

    /** Same, on haystack and query that are ALREADY folded. */
    fun matchesFolded(hay: String, q: String): List<IntRange> {
        if (q.isEmpty()) return emptyList()
        val out = mutableListOf<IntRange>()
        var i = hay.indexOf(q)
        while (i >= 0) {
            out += i until i + q.length
            // The search resumes after the whole match, so "aa" in "aaa" gives only 0..1.
            i = hay.indexOf(q, i + q.length)
        }
        return out
    }

    /** Counter label: empty for a blank query. */
    fun count(current: Int, total: Int, query: String) = when {
        query.isBlank() -> ""
        total == 0 -> L.t(R.string.main_activity_aucun_resultat)
        else -> L.t(R.string.find_in_text_sur, current + 1, total)
    }
}
