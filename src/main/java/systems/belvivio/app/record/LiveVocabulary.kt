/*
 * Builds the correction vocabulary for live transcript lines and applies it. from() gathers terms
 * and misheard rules from names, conclaves and a lexicon text, and the constructor normalizes and
 * deduplicates them through Pings.words. correct() reads a line with tokens(), then collects
 * non-overlapping replacements by word index in two passes: misheard rules first, then sound-alike
 * single-word terms gated by soundsLike(). It splices the replacements into the text from the end
 * backward.
 */
package systems.belvivio.app.record

import systems.belvivio.app.notes.CoffreLexique
import systems.belvivio.app.notes.Lexique
import java.util.Locale
import kotlin.math.abs

/**
 * The vocabulary the live corrector obeys: [Misheard] rules fix the spelling of [Misheard.means]
 * whenever the engine hears [Misheard.said], and [terms] names vocabulary that a sound-alike
 * capitalized word may be corrected to.
 */
class LiveVocabulary(
    terms: List<String> = emptyList(),
    misheard: List<Misheard> = emptyList(),
    hints: List<String> = emptyList(),
) {
    /** One misheard→meant rule: [said] is replaced with [means]. */
    data class Misheard(val said: String, val means: String)

    /** One word of a line: its span, its folded form, and whether it looks like a name. */
    data class Token(val start: Int, val end: Int, val folded: String, val named: Boolean)

    // Rules with an empty side are dropped outright.
    val misheard: List<Misheard> = misheard.filter { Pings.words(it.said).isNotEmpty() && Pings.words(it.means).isNotEmpty() }

    /** The terms with whitespace collapsed, blank ones dropped and duplicates (by folded words) removed. */
    val terms: List<String> =
        terms
            .map { it.trim().split(Regex("\\s+")).filter { w -> w.isNotEmpty() }.joinToString(" ") }
            .filter { Pings.words(it).isNotEmpty() }
            .distinctBy { Pings.words(it).joinToString(" ") }

    /**
     * Every phrase worth telling the recognizer to expect: the terms plus the hints, deduplicated
     * the same way. Misheard "said" forms are not included.
     */
    val expected: List<String> =
        (this.terms + hints)
            .filter { Pings.words(it).isNotEmpty() }
            .distinctBy { Pings.words(it).joinToString(" ") }

    /**
     * Hints are not counted, so a vocabulary with only hints is empty and correct() returns text
     * unchanged, though expected still lists them.
     */
    val isEmpty: Boolean get() = terms.isEmpty() && misheard.isEmpty()

    /**
     * The committed line, corrected in two passes: a [Misheard] rule fires on a match alone, while
     * a one-word term may only replace a sound-alike word that [tokens] marked as named.
     */
    fun correct(text: String): String {
        if (isEmpty || text.isEmpty()) return text
        val words = tokens(text)
        if (words.isEmpty()) return text
        // Each fix pairs a range of word indices, not character offsets, with its replacement
        // text.
        val fixes = ArrayList<Pair<IntRange, String>>()

        // Whether a fix already covers any word of the range.
        fun taken(range: IntRange): Boolean =
            fixes.any { !(it.first.first > range.last || range.first > it.first.last) }

        // Longer said phrases go first, so they claim their words before a shorter rule that
        // shares one. For example, a "jean paul" rule runs before a "paul" rule.
        for (rule in misheard.sortedByDescending { Pings.words(it.said).size }) {
            val target = Pings.words(rule.said)
            var i = 0
            while (i + target.size <= words.size) {
                val range = i until i + target.size
                if (words.subList(i, i + target.size).map { it.folded } == target && !taken(range)) {
                    fixes += range to rule.means
                    // After a match the scan jumps past the matched words, so one rule never
                    // matches overlapping windows of itself.
                    i += target.size
                } else {
                    i++
                }
            }
        }

        // Only one-word terms may replace a single named word. Words of multi-word terms still go
        // into known.
        val names = terms.filter { Pings.words(it).size == 1 }
        val known = terms.flatMap { Pings.words(it) }.toSet()
        words.forEachIndexed { i, word ->
            if (word.named && word.folded !in known && !taken(i..i)) {
                // The first matching name in terms order wins.
                names.firstOrNull { soundsLike(Pings.words(it)[0], word.folded) }?.let { fixes += i..i to it }
            }
        }

        if (fixes.isEmpty()) return text
        val out = StringBuilder(text)
        // Applied from the last range backward, so each splice leaves the character offsets of
        // earlier ranges valid. A span runs from the first word's start to the last word's end, so
        // punctuation between those words is replaced too.
        fixes.sortedByDescending { it.first.first }.forEach { (range, replacement) ->
            out.replace(words[range.first].start, words[range.last].end, replacement)
        }
        return out.toString()
    }

    companion object {
        /**
         * The vocabulary a session starts with: the names (and their words of four letters or more),
         * the conclaves, and the lexicon's entries and misheard forms; [pings] become hints.
         */
        fun from(
            names: List<String>,
            conclaves: List<String>,
            pings: List<String>,
            lexicon: String?,
        ): LiveVocabulary {
            // Terms are each full name, each name word of four characters or more, and every
            // conclave. For example, "Jo Martin" yields "Jo Martin" and "Martin". Duplicates are
            // removed by the constructor.
            val terms = ArrayList<String>(names + names.flatMap { it.trim().split(Regex("\\s+")) }.filter { it.length >= 4 } + conclaves)
            val misheard = ArrayList<Misheard>()
            // Sections whose title contains "consigne" in any case are skipped. A line that
            // heardOf parses adds its meant term plus one rule per heard form; any other line may
            // add a plain term through entry().
            lexicon?.let { text ->
                Lexique.sections(text)
                    .filterNot { it.title.lowercase(Locale.ROOT).contains("consigne") }
                    .flatMap { it.lines }
                    .forEach { line ->
                        CoffreLexique.heardOf(line)?.let { (means, heard) ->
                            terms += means
                            misheard += heard.map { Misheard(said = it, means = means) }
                        } ?: entry(line)?.let(terms::add)
                    }
            }
            // Pings only become hints, so they shape expected but never trigger a correction.
            return LiveVocabulary(terms, misheard, pings)
        }

        /** The admitted phrase on a lexicon entry's left, or `null` for a line that has none. */
        fun entry(line: String): String? {
            // Each separator cuts what remains, so the earliest one present wins. For example,
            // "Saint-Pierre (île) : lieu" becomes "Saint-Pierre"; a hyphen without spaces is kept.
            var left = line
            // Cut at each separator a lexicon entry may use.
            listOf(" (", " : ", " — ", " – ", " - ", ", ").forEach { by ->
                val at = left.indexOf(by)
                if (at >= 0) left = left.substring(0, at)
            }
            val term = left.trim()
            // Null when nothing is left or when the phrase has more than four words.
            return term.takeIf { it.isNotEmpty() && it.split(Regex("\\s+")).size <= 4 }
        }

        /**
         * Whether [heard] plausibly is [term] misrecognized: same first letter, length within one,
         * same phonetic key and an edit distance of at most 3.
         */
        fun soundsLike(
            term: String,
            heard: String,
        ): Boolean =
            term.length >= 4 &&
                heard.firstOrNull() == term.firstOrNull() &&
                abs(heard.length - term.length) <= 1 &&
                Pings.phonetic(term) == Pings.phonetic(heard) &&
                Pings.distance(term, heard, 3) <= 3

        /**
         * A line, read word by word. `named` marks a capitalized word with a lowercase letter that
         * did NOT open a sentence.
         */
        fun tokens(text: String): List<Token> {
            val found = ArrayList<Token>()
            // Starts true, so the first word of a line is never named.
            var sentence = true
            var i = 0
            while (i < text.length) {
                val char = text[i]
                // A word is a maximal run of letters or digits, so apostrophes and hyphens split
                // it. For example, "Jean-Luc" gives two tokens.
                if (char.isLetterOrDigit()) {
                    var end = i
                    while (end < text.length && text[end].isLetterOrDigit()) end++
                    val word = text.substring(i, end)
                    // Named needs a non-opening position, an uppercase first character and at
                    // least one lowercase letter, so an all-caps "USA" is not named.
                    found += Token(i, end, Pings.words(word).joinToString(""), !sentence && word.first().isUpperCase() && word.any { it.isLowerCase() })
                    sentence = false
                    i = end
                } else {
                    // Only these marks reopen a sentence; a comma or colon does not.
                    if (char in ".?!…") sentence = true
                    i++
                }
            }
            return found
        }
    }
}
