/*
 * Detects, from one utterance and its corrected version, a short word replacement and builds the
 * messages that propose applying it to other texts. The span function trims the tokens shared at
 * both ends and keeps at most four differing words per side. It then rejects spans that share a
 * word, strips an elision found at the head of both sides, defers to RenameEverywhere.check, and
 * optionally demands a proper noun or acronym. The offer and alsoOffer functions count, through
 * RenameEverywhere.replace, what the other texts would change, and return a span only when that
 * count is positive. The also and question functions turn a span into localized text.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Turns the correction of one utterance into a replacement, offered for the whole meeting.
 */
object ReplaceOffer {

    /** Longest span, in words, on either side. */
    const val MAX_WORDS = 4

    /** How long an offer stays shown, in milliseconds. */
    const val SHOWN_MS = 8000

    /** The localized "yes". */
    val YES: String get() = L.t(R.string.replace_offer_oui)

    /** Common words: a capital alone does not make them a proper noun. */
    private val COMMON = setOf(
        "le", "la", "les", "un", "une", "des", "du", "de", "ce", "cet", "cette", "ces",
        "il", "elle", "ils", "elles", "on", "nous", "vous", "je", "tu", "et", "ou", "mais",
        "donc", "or", "car", "si", "quand", "comme", "pour", "par", "sur", "avec", "dans",
        "oui", "non", "alors", "aussi", "voilà", "merci", "bonjour", "ok", "monsieur",
        "madame",
    )

    /**
     * Matches one or more whitespace characters, so a run of spaces, tabs or newlines counts as a
     * single separator.
     */
    private val SPACES = "\\s+".toRegex()

    /** Split by whitespace, dropping empty tokens. */
    private fun tokens(text: String): List<String> =
        text.trim().split(SPACES).filter { it.isNotEmpty() }

    /** What moved in one utterance. Never more than 4 words on each side. */
    data class Span(val from: String, val to: String)

    /** The token without its leading and trailing punctuation. */
    private fun core(token: String): String = token.replace(EDGE, "")

    /** A leading French elision: "l'", "qu'", "jusqu'"… */
    private val ELISION = Regex("^(?:l|d|j|n|s|c|m|t|qu|jusqu|lorsqu|puisqu)['’]", RegexOption.IGNORE_CASE)
    /**
     * Strips any run of characters that are neither letters nor digits at either end, so
     * "«Dupont»," becomes "Dupont", while inner apostrophes and hyphens stay.
     */
    private val EDGE = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$")

    /** The word without its punctuation edges and without a leading elision. */
    private fun bare(word: String) = core(word).replace(ELISION, "")

    /** Starts with a capital and is not a common word. */
    private fun capital(word: String) =
        bare(word).let { it.firstOrNull()?.isUpperCase() == true && it.lowercase() !in COMMON }

    /** At least two letters, at least one capital and no lowercase. */
    private fun acronym(word: String) =
        bare(word).let { b ->
            b.count { it.isLetter() } >= 2
                && b.none { it.isLowerCase() }
                && b.any { it.isUpperCase() }
        }

    /** The word opens a sentence: it comes first, or the word before ends with sentence punctuation. */
    private fun startsSentence(all: List<String>, at: Int): Boolean =
        at == 0 || all[at - 1].trimEnd('»', '"', '”', ')').lastOrNull() in SENTENCE_END

    /** The same word appears in [texts] somewhere other than at the start of a sentence. */
    private fun capitalMidSentence(word: String, texts: List<String>): Boolean {
        // Comparison is case-sensitive on the bare form, so "martin" elsewhere does not confirm
        // "Martin".
        val bare = bare(word)
        // A token made only of punctuation has an empty bare form and never counts as a
        // confirmation.
        if (bare.isEmpty()) return false
        // Example: with "avec Martin hier" in the texts, "Martin" is at index 1, not a sentence
        // start, so the result is true.
        return texts.any { text ->
            tokens(text).withIndex().any { (i, w) -> bare(w) == bare && !startsSentence(tokens(text), i) }
        }
    }

    /**
     * One of [words] is an acronym, a capitalized word that does not open the sentence, or a
     * capitalized sentence opener that also appears mid-sentence in [elsewhere].
     */
    private fun proper(
        all: List<String>,
        at: Int,
        words: List<String>,
        elsewhere: List<String>,
    ): Boolean = words.withIndex().any { (i, w) ->
        when {
            // Acronyms are checked first, so "SNCF" counts even when it opens a sentence.
            acronym(w) -> true
            // Lowercase words and capitalized common words such as "Alors" are rejected here.
            !capital(w) -> false
            // at + i maps the word back to its index in the full token list, so the word before it
            // can be inspected.
            !startsSentence(all, at + i) -> true
            else -> capitalMidSentence(w, elsewhere)
        }
    }

    /**
     * The span that has moved between a sentence and its corrected one, or null.
     */
    fun span(before: String, after: String, elsewhere: List<String> = emptyList(), proper: Boolean = true): Span? {
        val b = tokens(before)
        val a = tokens(after)

        // p counts identical leading tokens; equality is exact, so a change in case or punctuation
        // ends the prefix.
        var p = 0
        while (p < b.size && p < a.size && b[p] == a[p]) p++
        var s = 0
        // Bounding s by size minus p keeps the suffix from overlapping the prefix. Example: "je
        // vois Dupond demain" against "je vois Dupont demain" gives p = 2 and s = 1, so the sides
        // are [Dupond] and [Dupont].
        while (s < b.size - p && s < a.size - p && b[b.size - 1 - s] == a[a.size - 1 - s]) s++

        val from = b.subList(p, b.size - s)
        val to = a.subList(p, a.size - s)
        // An empty side means a pure insertion, a pure deletion or identical texts, none of which
        // is a replacement.
        if (from.isEmpty() || to.isEmpty()) return null
        if (from.size > 4 || to.size > 4) return null

        // A word found on both sides: not a replacement.
        if (from.any { core(it).lowercase() in to.map { w -> core(w).lowercase() }.filter { it.isNotEmpty() }.toSet() }) return null

        // The joined span loses punctuation only at its outer ends, so "Dupond," becomes "Dupond".
        var f = core(from.joinToString(" "))
        var t = core(to.joinToString(" "))

        // The same elision at the head of both sides is dropped.
        if (ELISION.find(f)?.value?.let { t.startsWith(it) } == true) {
            // n is measured on f and, because t starts with the same characters, the same length
            // is cut from both. For example, "d'Alain" and "d'Alan" become "Alain" and "Alan".
            val n = ELISION.find(f)!!.value.length
            f = f.substring(n)
            t = t.substring(n)
        }

        // f == t catches sides that differed only in edge punctuation or in the shared elision.
        if (f.isEmpty() || t.isEmpty() || f == t) return null

        // Spans that RenameEverywhere rejects are not offered.
        if (RenameEverywhere.check(f, t) != null) return null

        // When asked, one side at least must carry a proper noun or an acronym.
        if (proper && !(proper(b, p, from, elsewhere) || proper(a, p, to, elsewhere))) return null

        // The span holds the cleaned strings, not the raw tokens.
        return Span(f, t)
    }

    /** The message saying that [span] also occurs [n] times elsewhere. */
    fun also(span: Span, n: Int): String =
        if (n == 1) L.t(R.string.replace_offer_aussi_un, L.quote(span.from), L.quote(span.to))
        else L.t(R.string.replace_offer_aussi, n, L.quote(span.from), L.quote(span.to))

    /**
     * The span, without the proper noun filter, and its number of occurrences in [elsewhere];
     * null when there is none.
     */
    fun alsoOffer(before: String, after: String, elsewhere: List<String>): Pair<Span, Int>? {
        // The proper noun test is skipped, but elsewhere is still passed along.
        val pair = span(before, after, elsewhere, proper = false) ?: return null
        val n = count(pair, elsewhere)
        // Zero occurrences elsewhere yields null, so the caller never shows a count of zero.
        return if (n > 0) pair to n else null
    }

    /** The occurrences of the span that replacing would change in the other texts. */
    fun count(span: Span, elsewhere: List<String>): Int =
        elsewhere.sumOf { RenameEverywhere.replace(it, span.from, span.to).second }

    /**
     * The span, with the proper noun filter, only if it also occurs in [elsewhere].
     */
    fun offer(before: String, after: String, elsewhere: List<String>): Span? {
        // The default proper = true keeps the proper noun or acronym requirement.
        val pair = span(before, after, elsewhere) ?: return null
        return pair.takeIf { count(pair, elsewhere) > 0 }
    }

    /** The question asking the user to replace every occurrence. */
    fun question(span: Span, counts: RenameEverywhere.Counts): String {
        // The clause about the report is added only when documents would change; otherwise an
        // empty string fills its slot.
        val reportScope = if (counts.documents > 0) L.t(R.string.replace_offer_compte_rendu_compris) else ""
        return L.t(R.string.replace_offer_remplacer_toutes_occurrences_par,
            L.quote(span.from),
            L.quote(span.to),
            reportScope,
            counts.label(),
        )
    }

    /** Characters that end a sentence. */
    private val SENTENCE_END = setOf('.', '!', '?', '…', ':')
}
