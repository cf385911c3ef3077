/*
 * Turns a JSON corrections report into an immutable Memory and formats its counts as localized
 * text. parse reads the top-level sharing flag and member count, then builds the "moi", "apport"
 * and "conclave" blocks into the mine, contribution and conclave Stats fields through its local
 * stats helper. Each Stats holds a row count plus word and transition lists. rate and times only
 * read parsed values and pass them to L.t with string resources.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Lecture de la mémoire des corrections et mise en forme de ses chiffres. */
object CorrectionsMemory {
    data class Memory(
        val shared: Boolean,
        val mine: Stats,
        val contribution: Stats,
        val conclave: Stats,
        val members: Int,
    )

    data class Stats(
        val rows: Int,
        val words: List<Word>,
        val transitions: List<Transition>,
    )

    data class Word(val word: String, val replaced: Int, val seen: Int, val rate: Double)

    data class Transition(val heard: String, val means: String, val count: Int, val recordings: Int)

    /** « partage » vaut true s'il manque ; les entrées sans texte sont ignorées. */
    fun parse(json: String): Memory {
        val body = JsonParser.parseString(json).asJsonObject
        /**
         * A missing key, JSON null or any non-primitive value falls back to true.
         */
        val shared = body.get("partage")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true

        /**
         * An absent or non-primitive key reads as 0, so missing counts never stop the parse.
         */
        fun intOf(obj: JsonObject, key: String): Int =
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

        fun stats(obj: JsonObject?): Stats {
            // A missing block still yields an empty Stats, so Memory always holds all three.
            if (obj == null) return Stats(0, emptyList(), emptyList())
            val words = obj.getAsJsonArray("words")?.mapNotNull { el ->
                val o = el.asJsonObject
                val word = o.get("word")?.asString ?: return@mapNotNull null
                Word(
                    word, intOf(o, "replaced"), intOf(o, "seen"),
                    o.get("rate")?.asDouble ?: 0.0,
                )
            } ?: emptyList()
            val transitions = obj.getAsJsonArray("transitions")?.mapNotNull { el ->
                val o = el.asJsonObject
                // The "as" key feeds heard; a transition is kept only when both "as" and "means"
                // are present.
                val heard = o.get("as")?.asString ?: return@mapNotNull null
                val means = o.get("means")?.asString ?: return@mapNotNull null
                Transition(heard, means, intOf(o, "count"), intOf(o, "recordings"))
            } ?: emptyList()
            return Stats(intOf(obj, "rows"), words, transitions)
        }
        return Memory(
            shared = shared,
            mine = stats(body.getAsJsonObject("moi")),
            contribution = stats(body.getAsJsonObject("apport")),
            conclave = stats(body.getAsJsonObject("conclave")),
            members = intOf(body, "membres"),
        )
    }

    /** Nombre de remplacements d'un mot rapporté au nombre de fois où il a été vu. */
    fun rate(w: Word): String = L.t(R.string.corrections_activity_fois_sur, w.replaced, w.seen)

    /**
     * Every count other than 1 takes the plural resource with n, so 3 or 0 gives the plural form
     * and only 1 gives the singular resource, which takes no argument.
     */
    fun times(n: Int): String =
        if (n != 1) L.t(R.string.corrections_activity_fois, n)
        else L.t(R.string.corrections_activity_1_fois)
}
