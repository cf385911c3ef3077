/*
 * Decides whether a transcript edit changes a word that existing outputs reuse. `diff` turns two
 * transcript JSON objects into pairs of changed texts and a count of speaker changes. `touches`
 * then compares the changed words of those pairs with the words of the outputs, and returns true
 * at once when there are voices. Every function is pure and shares only the word regex and edge
 * characters, so both sides are split and normalized the same way.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale

/**
 * Le suivi des passages : dit si une relecture change un mot que reprennent des sorties.
 * Pur, sans état, donc testable.
 */
object FollowTouches {
    /** Longueur minimale d'un mot retenu. */
    const val WORD_MIN = 3

    private val WORD = Regex("[\\p{L}\\p{N}_'’-]+")
    private val EDGES = charArrayOf('\'', '’', '-')

    /** Forme canonique d'un mot : sans accents, minuscules, sans bord de ponctuation. */
    fun normWord(w: String): String {
        // NFKD splits an accented letter into a base letter plus a combining mark, and dropping
        // every char of code 128 or more removes the mark, so "Élève" becomes "Eleve"; any other
        // non-ASCII letter is removed too.
        val deaccent = Normalizer.normalize(w, Normalizer.Form.NFKD).filter { it.code < 128 }
        // Trimming applies only to the ends, so "-l'Été'" gives "l'ete" and keeps the inner
        // apostrophe.
        return deaccent.lowercase().trim(*EDGES)
    }

    /** Les mots normalisés d'un texte, d'au moins [WORD_MIN] caractères. Les nombres comptent. */
    fun words(text: String?): List<String> =
        WORD.findAll(text.orEmpty()).map { normWord(it.value) }
            .filter { it.length >= WORD_MIN }.toList()

    /** Les mots de surface d'un texte, en minuscules, sans bord de ponctuation. */
    private fun cased(text: String?): Set<String> =
        WORD.findAll(text.orEmpty()).map { it.value.lowercase().trim(*EDGES) }
            .filter { normWord(it).length >= WORD_MIN }.toSet()

    /**
     * Mots ajoutés ou retirés entre deux textes : comparés à la forme de surface, puis rendus
     * sous forme normalisée et triés.
     */
    fun changedWords(before: String?, after: String?): Set<String> {
        val a = cased(before)
        val b = cased(after)
        // The symmetric difference is taken on surface forms, so "été" against "ete" counts as a
        // change, and both then normalize to the single word "ete".
        return ((a - b) + (b - a)).map(::normWord).toSortedSet()
    }

    /**
     * Le critère du suivi : vrai dès qu'il y a des voix ; sinon, dès qu'un mot changé d'une
     * ligne figure parmi les mots des sorties.
     */
    fun touches(lines: List<Pair<String, String?>>, voices: Int, outputs: List<String?>): Boolean {
        // Any voice makes the edit count, whatever its words.
        if (voices > 0) return true
        val words = outputs.flatMap(::words).toSet()
        // With no output words, no change can match.
        if (words.isEmpty()) return false
        // A null after-text yields no words, so every word of a removed line counts as changed.
        return lines.any { (before, after) -> changedWords(before, after).any { it in words } }
    }

    /**
     * Écart entre deux transcriptions : [lines] les textes changés (avant, après),
     * [moved] le nombre de segments dont le locuteur a changé.
     */
    data class Diff(val lines: List<Pair<String, String?>>, val moved: Int)

    fun diff(before: JsonObject, after: JsonObject): Diff {
        val a = segments(before)
        val b = segments(after)
        /**
         * Segments can't be paired by index here, so each side's texts are joined with newlines
         * into one pair, and moved stays 0.
         */
        if (a.size != b.size) {
            // Nombre de segments différent : on compare les textes entiers.
            val textA = a.joinToString("\n") { it.first }
            val textB = b.joinToString("\n") { it.first }
            return Diff(if (textA == textB) emptyList() else listOf(textA to textB), 0)
        }
        /**
         * Segments are paired by position, so an inserted segment would shift every later one.
         */
        val lines = a.indices.filter { a[it].first != b[it].first }.map { a[it].first to b[it].first }
        /**
         * A missing speaker on both sides compares equal as null.
         */
        val moved = a.indices.count { a[it].second != b[it].second }
        return Diff(lines, moved)
    }

    /** (texte, locuteur) de chaque segment, dans l'ordre. */
    private fun segments(t: JsonObject): List<Pair<String, String?>> {
        // A missing or non-array "segments" gives an empty list, so two such objects produce an
        // empty Diff.
        val arr = t.get("segments") ?: return emptyList()
        if (!arr.isJsonArray) return emptyList()
        return arr.asJsonArray.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val s = el.asJsonObject
            val text = s.stringField("text").orEmpty()
            // speaker_id d'abord, sinon le libellé speaker.
            text to (s.stringField("speaker_id") ?: s.stringField("speaker"))
        }
    }

    /**
     * Objects, arrays and JSON null give null; numbers and booleans come back as their string
     * form.
     */
    private fun JsonObject.stringField(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
