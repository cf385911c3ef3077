/*
 * Finds hesitation words in transcript text and lets the display drop them without altering the
 * stored text. [cuts] splits the text on whitespace into [Tok]s and marks each token that is a
 * filler word with acceptable punctuation. It then groups consecutive fillers into runs and turns
 * each run into a [Cut] whose `at` and `cut` are measured in code points. [untagged] applies that
 * detection to a list of segments only when none already carries cuts. [hidden] rechecks every cut
 * against the text and deletes the matching spans from the end backwards, so a cut that no longer
 * matches is ignored rather than deleting other characters.
 */
package systems.belvivio.app.recorder

import java.text.Normalizer
import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Hesitations and filler words ("euh", "hmm", "heu"...).
 *
 * Cut spots are described by [Cut]; [hidden] removes them on display, without touching the
 * text itself.
 *
 * [cuts] detects the same kind of spots in any text.
 */
object Fillers {

    /** One cut between two tokens, `at` counted in code points, directly in the TEXT. */
    data class Cut(val at: Int, val cut: String, val cap: Boolean)

    /**
     * Each word is compared after lowercasing, accent stripping and collapsing repeated letters,
     * so "hmm" also accepts "hm" and "hmmmm".
     */
    val WORDS = setOf("euh", "heu", "hum", "hmm", "bah", "ben", "um", "uh")

    /** [WORDS] with their repeated letters collapsed, as [isFiller] compares them. */
    private val SQUEEZED = WORDS.map { squeeze(it.codePoints().toArray()) }.toSet()

    /** "Fillers: shown / hidden" toggle, hidden by default. */
    enum class Show(val key: String, val label: String) {
        HIDDEN("hidden", L.t(R.string.fillers_masquees)),
        SHOWN("shown", L.t(R.string.fillers_affichees));

        companion object {
            val DEFAULT = HIDDEN
            /**
             * A null or unknown key yields [DEFAULT], so a missing stored choice shows fillers
             * hidden.
             */
            fun of(key: String?) = values().firstOrNull { it.key == key } ?: DEFAULT
        }
    }

    /**
     * [text] without its [cuts]. A cut is applied only when it still matches the text at its
     * position; overlapping cuts are skipped, and a cut marked `cap` recapitalises the letter
     * that follows it.
     */
    fun hidden(text: String, cuts: List<Cut>): String {
        val total = text.codePointCount(0, text.length)
        // Each cut is converted from code points to UTF-16 offsets. One that is empty, starts
        // below zero, runs past the end, or whose text differs at that spot yields no span.
        val spans = cuts.mapNotNull { c ->
            if (c.cut.isEmpty() || c.at < 0) return@mapNotNull null
            val len = c.cut.codePointCount(0, c.cut.length)
            if (c.at + len > total) return@mapNotNull null
            val from = text.offsetByCodePoints(0, c.at)
            val to = text.offsetByCodePoints(from, len)
            if (text.substring(from, to) == c.cut) Triple(from, to, c.cap) else null
        }.sortedByDescending { it.first }
        val b = StringBuilder(text)
        // Applied from the end so earlier offsets stay valid.
        var limit = text.length + 1
        // `limit` starts past the end, so the first span taken always applies. A span whose end
        // reaches beyond the start of the previously applied span overlaps it and is skipped,
        // while spans that merely touch are both deleted.
        for ((from, to, cap) in spans) {
            if (to > limit) continue
            b.delete(from, to)
            // After the deletion, `from` holds the first char that followed the cut, which is
            // uppercased if lowercase: "euh, bonjour." with Cut(0, "euh, ", true) gives
            // "Bonjour.".
            if (cap && from < b.length && Character.isLowerCase(b[from])) {
                b.setCharAt(from, Character.toUpperCase(b[from]))
            }
            limit = from
        }
        return b.toString()
    }

    /**
     * A no-break space is not Java whitespace but is a space separator, so it also splits tokens.
     */
    private fun space(c: Int) = Character.isWhitespace(c) || Character.isSpaceChar(c)

    // `getType` adds the letter numbers and other numbers that `isLetterOrDigit` misses.
    private fun alnum(c: Int) =
        Character.isLetterOrDigit(c) ||
            Character.getType(c) == Character.LETTER_NUMBER.toInt() ||
            Character.getType(c) == Character.OTHER_NUMBER.toInt()

    /**
     * Collapses the immediate repetitions of [cps] into one: "heuuuu" reads "heu".
     */
    private fun squeeze(cps: IntArray): String {
        val b = StringBuilder()
        // -1 is never a code point, so the first one is always appended.
        var prev = -1
        for (c in cps) {
            if (c != prev) { b.appendCodePoint(c); prev = c }
        }
        return b.toString()
    }

    /**
     * Lowercased, NFKD-decomposed and stripped of everything but letters and digits before
     * the squeezed comparison, so "Heuuu" and "hùm" match.
     */
    private fun isFiller(wCps: IntArray): Boolean {
        val folded = String(wCps, 0, wCps.size).lowercase(Locale.ROOT)
        // NFKD splits an accented letter into its base plus a combining mark, and the [alnum]
        // filter drops the mark, so "hùm" becomes "hum".
        return SQUEEZED.contains(squeeze(Normalizer.normalize(folded, Normalizer.Form.NFKD).codePoints().filter(::alnum).toArray()))
    }

    /** "...", "…" or comma. */
    private fun soft(t: IntArray): Boolean {
        if (t.isEmpty()) return false
        var i = 0
        // Any mix of commas, "…" and groups of exactly three periods passes. A leftover one or two
        // periods, as in "....", fails.
        while (i < t.size) {
            when {
                t[i] == ','.code || t[i] == 0x2026 -> i++
                i + 2 < t.size && t[i] == '.'.code && t[i + 1] == '.'.code && t[i + 2] == '.'.code ->
                    i += 3
                else -> return false
            }
        }
        return true
    }

    /** Only periods, ! and ?: ends the sentence, except a bare "...". */
    private fun hard(t: IntArray): Boolean {
        if (t.isEmpty()) return false
        var i = 0
        // "?!" and "." are hard, and any other character makes the result false. "...." counts as
        // hard, since only exactly three dots are exempt.
        while (i < t.size && (t[i] == '.'.code || t[i] == '!'.code || t[i] == '?'.code)) i++
        if (i < t.size) return false
        // Three dots alone are a soft ellipsis, not a hard ending.
        val threeDots = t.size == 3 && t.all { it == '.'.code }
        return !threeDots
    }

    /** Does this token end with . ! ? or …? */
    private fun endsSentence(all: IntArray): Boolean {
        if (all.isEmpty()) return false
        val last = all.last()
        // Unlike [hard], only the last code point is checked, so "word." and "etc…" both end a
        // sentence, and so does a soft "…".
        return last == '.'.code || last == '!'.code || last == '?'.code || last == 0x2026
    }

    /**
     * `start` and `end` are the token's code point indices in the whole text, with `end`
     * exclusive.
     */
    private class Tok(val start: Int, val end: Int, val all: IntArray) {
        val lead: IntArray; val word: IntArray; val trail: IntArray
        init {
            var s = 0; var e = all.size
            // `lead` and `trail` are the non-alphanumeric runs at either end, and inner
            // punctuation stays in `word`. A token with no letter or digit puts everything in
            // `lead`, leaving `word` empty.
            while (s < e && !alnum(all[s])) s++
            while (e > s && !alnum(all[e - 1])) e--
            lead = all.copyOfRange(0, s)
            word = all.copyOfRange(s, e)
            trail = all.copyOfRange(e, all.size)
        }
    }

    private fun sub(cps: IntArray, a: Int, b: Int) = String(cps, a, b - a)

    /**
     * Detects the cuts of [segments] when none of them carries any. A list where at least one
     * segment already has cuts is returned as the SAME instance, untouched.
     */
    fun <T> untagged(
        segments: List<T>,
        cutsOf: (T) -> List<Cut>,
        text: (T) -> String,
        with: (T, List<Cut>) -> T,
    ): List<T> {
        // Detection is all-or-nothing across the list, so cuts already stored on some segment are
        // never mixed with freshly detected ones.
        if (segments.any { cutsOf(it).isNotEmpty() }) return segments
        return segments.map { s ->
            val c = cuts(text(s))
            // Segments without detected cuts are kept as the same objects, and only the others are
            // rebuilt through [with].
            if (c.isEmpty()) s else with(s, c)
        }
    }

    /**
     * Detects the cut spots on an already-written text.
     *
     * `at` is an index in the TEXT (not in the tokens), counted in code points like everything
     * else here.
     */
    fun cuts(text: String): List<Cut> {
        val cps = text.codePoints().toArray()
        val toks = ArrayList<Tok>()
        var i = 0
        while (i < cps.size) {
            // Spaces separate tokens and are not stored in them.
            if (space(cps[i])) { i++; continue }
            var j = i
            while (j < cps.size && !space(cps[j])) j++
            toks += Tok(i, j, cps.copyOfRange(i, j))
            i = j
        }
        if (toks.isEmpty()) return emptyList()

        // A token is a filler when it has no leading punctuation, its word is a filler word,
        // and its trailing punctuation, if any, is soft or hard.
        val fill = toks.indices.map { k ->
            val t = toks[k]
            when {
                t.word.isEmpty() -> false
                t.lead.isNotEmpty() -> false
                !isFiller(t.word) -> false
                // "euh!" passes, while "euh)" and "(euh" are kept, since ")" is neither soft nor
                // hard and any lead disqualifies.
                t.trail.isNotEmpty() && !soft(t.trail) && !hard(t.trail) -> false
                // A capital in the middle of a sentence is a proper word, not a hesitation.
                !starts(toks, k) && Character.isUpperCase(t.word[0]) -> false
                else -> true
            }
        }
        if (fill.all { it }) return emptyList() // nothing to keep: leave it, do not blank it out

        // Consecutive fillers form one run, which stops at a hard ending.
        val out = ArrayList<Cut>()
        var k = 0
        while (k < toks.size) {
            if (!fill[k]) { k++; continue }
            val a = k
            // The run grows only while the current token has no hard ending, so "euh. hum bon"
            // yields two runs.
            while (k + 1 < toks.size && fill[k + 1] && !hard(toks[k].trail)) k++
            val b = k
            var at = toks[a].start
            val close = toks[b].end
            val last = toks[b].trail

            if (last.isNotEmpty() && hard(last)) when {
                // The run opens its sentence: cut up to the next token.
                starts(toks, a) -> if (b + 1 < toks.size)
                    // "Euh. Bonjour" gives Cut(0, "Euh. "). A sentence-opening run that is also
                    // the last token gets no cut.
                    out += Cut(at, sub(cps, at, toks[b + 1].start), false)
                // The run closes the sentence: cut from the end of the previous word (before
                // its soft punctuation) up to the hard punctuation, which stays.
                else -> {
                    // `a` is above zero here, because a run at index 0 always opens its sentence.
                    val p = toks[a - 1]
                    val pt = if (soft(p.trail)) p.end - p.trail.size else p.end
                    // "Je pense, euh." gives pt = 8 and Cut(8, ", euh"), leaving "Je pense.".
                    out += Cut(pt, sub(cps, pt, close - last.size), false)
                }
            } else if (b + 1 < toks.size) {
                // Cut up to the next word; after a trailing punctuation following a soft one,
                // cut from that soft punctuation instead. The next word is recapitalised when
                // the run opened its sentence.
                val next = toks[b + 1].start
                var to = close
                // "Bon, euh, on y va" moves `at` back to the comma and gives Cut(3, ", euh,"),
                // while "je euh pense" cuts through the spaces with Cut(3, "euh ").
                if (a > 0 && last.isNotEmpty()) {
                    val p = toks[a - 1]
                    if (soft(p.trail)) at = p.end - p.trail.size else to = next
                } else {
                    to = next
                }
                // Recapitalising applies only when the run opens its sentence and the next word
                // starts lowercase.
                val capFix = starts(toks, a) && toks[b + 1].word.isNotEmpty() &&
                    Character.isLowerCase(toks[b + 1].word[0])
                out += Cut(at, sub(cps, at, to), capFix)
            } else {
                // The run ends the text: cut from the end of the previous word.
                val pe = toks[a - 1].end
                out += Cut(pe, sub(cps, pe, close), false)
            }
            // `k` points at the run's last token `b`, so this moves past the whole run.
            k++
        }
        return out
    }

    /** Opens its sentence: start of the text, or follows a token that ends a sentence. */
    private fun starts(toks: List<Tok>, i: Int) = i == 0 || endsSentence(toks[i - 1].all)
}
