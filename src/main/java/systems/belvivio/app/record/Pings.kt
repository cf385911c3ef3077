/*
 * The words that make the live transcript ring (a first name, a word, a phrase). Everything is
 * compared on folded words: lowercase, accents stripped, split on every character that is not a
 * letter or a digit. A trigger of one or more words rings where the same words follow each other
 * in the text; a word of five letters or more also matches a heard word with the same phonetic key
 * within one edit, so "Mathilde" rings on "Matilde". Shorter words match exactly only.
 */
package systems.belvivio.app.record

import java.text.Normalizer
import java.util.Locale

/**
 * Les déclencheurs du texte en direct : nettoyage, recherche dans une ligne, et les outils de
 * comparaison (mots repliés, clé phonétique, distance d'édition).
 */
object Pings {

    /** A trigger found in a line: the trigger as stored and the words as they were heard. */
    data class Hit(val trigger: String, val heard: String)

    /** Below this length a word matches exactly only. */
    const val FUZZY_MIN = 5

    private val WORD = Regex("[\\p{L}\\p{N}]+")
    private val MARKS = Regex("\\p{Mn}+")

    /** The folded words of [s]: lowercase, without accents, letters and digits only. */
    fun words(s: String): List<String> =
        WORD.findAll(fold(s)).map { it.value }.toList()

    private fun fold(s: String): String =
        MARKS.replace(Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD), "")

    /** Trimmed, inner whitespace collapsed, blanks dropped, one entry per folded phrase. */
    fun clean(list: List<String>): List<String> =
        list.map { it.trim().split(Regex("\\s+")).filter { w -> w.isNotEmpty() }.joinToString(" ") }
            .filter { words(it).isNotEmpty() }
            .distinctBy { words(it).joinToString(" ") }

    /** The triggers to start with: those already chosen, else the first name alone, else none. */
    fun initial(current: List<String>?, firstName: String?): List<String>? =
        current ?: firstName?.let { listOf(it) }

    /** The first word of a display name, or null when there is none. */
    fun firstName(name: String?): String? =
        name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { words(it).isNotEmpty() }

    /** Each trigger heard in [text], once, at its first place. */
    fun find(triggers: List<String>, text: String): List<Hit> {
        val heard = WORD.findAll(text).toList()
        val folded = heard.map { fold(it.value) }
        val hits = ArrayList<Hit>()
        for (trigger in clean(triggers)) {
            val target = words(trigger)
            for (i in 0..folded.size - target.size) {
                if (target.indices.all { same(target[it], folded[i + it]) }) {
                    hits += Hit(trigger, text.substring(heard[i].range.first, heard[i + target.size - 1].range.last + 1))
                    break
                }
            }
        }
        return hits
    }

    private fun same(term: String, heard: String): Boolean =
        term == heard || (term.length >= FUZZY_MIN && phonetic(term) == phonetic(heard) && distance(term, heard, 1) <= 1)

    /**
     * A rough sound key for French and English words: the first letter kept, then the consonant
     * sounds with spellings that sound alike merged (ph/f, qu/k/c, s/z, w/v ...), vowels and h
     * dropped, doubles collapsed and a silent final e, s, t, d or x removed.
     */
    fun phonetic(s: String): String {
        var w = words(s).joinToString("")
        if (w.isEmpty()) return ""
        w = w.replace("ph", "f").replace("qu", "k").replace("ck", "k").replace("gu", "g")
            .replace(Regex("c(?=[eiy])"), "s").replace('c', 'k').replace('z', 's')
            .replace('w', 'v').replace('y', 'i').replace("x", "ks")
        while (w.length > 2 && w.last() in "estdx") w = w.dropLast(1)
        val out = StringBuilder().append(w[0])
        for (ch in w.drop(1)) {
            if (ch in "aeiouh") continue
            if (out.last() != ch) out.append(ch)
        }
        return out.toString()
    }

    /** The edit distance between [a] and [b], or [max] + 1 as soon as it exceeds [max]. */
    fun distance(a: String, b: String, max: Int): Int {
        if (kotlin.math.abs(a.length - b.length) > max) return max + 1
        var previous = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val row = IntArray(b.length + 1)
            row[0] = i
            var best = row[0]
            for (j in 1..b.length) {
                row[j] = minOf(previous[j] + 1, row[j - 1] + 1, previous[j - 1] + if (a[i - 1] == b[j - 1]) 0 else 1)
                best = minOf(best, row[j])
            }
            if (best > max) return max + 1
            previous = row
        }
        return minOf(previous[b.length], max + 1)
    }
}
