/*
 * Puts names back into text in place of placeholder tokens. `table` turns JSON entries into a
 * token-to-name map. `apply` first rebrackets the bare tokens that map knows, then swaps each
 * bracketed token for its name. It also reports how many tokens were restored, which tokens had no
 * name, and where the inserted names and leftover tokens sit in the output.
 */
package systems.belvivio.app.fichiers

import com.google.gson.JsonParser

/**
 * Remplace les jetons `⟦A-XXXX⟧` par le nom que la table leur associe.
 *
 * On ne réinjecte que ce qu'on a, et on le dit. Un jeton dont le nom n'est pas
 * dans la table est laissé tel quel et signalé dans le résultat.
 */
object Repersonalise {

    /** Forme d'un jeton : une lettre, un tiret et 4 à 8 chiffres ou majuscules, entre `⟦` et `⟧`. */
    val TOKEN: Regex = Regex("⟦([A-Z])-([0-9A-Z]{4,8})⟧")

    /**
     * Jeton écrit sans ses crochets : `B-8E7F2A7F` à la place de
     * `⟦B-8E7F2A7F⟧`. On ne le reprend que si la table le connaît.
     */
    private val BARE = Regex("(?<![⟦\\w-])([A-Z])-([0-9A-Z]{4,8})(?![⟧\\w-])")

    /**
     * Table jeton → nom, lue d'entrées JSON `{"token", "name"}` ; les entrées
     * illisibles, au jeton mal formé ou au nom vide sont ignorées.
     */
    fun table(entries: List<String>): Map<String, String> =
        entries.mapNotNull { raw ->
            runCatching {
                val o = JsonParser.parseString(raw).asJsonObject
                val token = o["token"].asString
                val name = o["name"].asString.trim()
                // An entry is dropped when its token is not a full bracketed token or its name is
                // blank after trimming; when a token repeats, toMap keeps the last entry.
                if (TOKEN.matches(token) && name.isNotEmpty()) token to name else null
            }.getOrNull()
        }.toMap()

    data class Result(
        val text: String,
        /** Jetons remplacés par un nom. */
        val restored: Int,
        /** Jetons sans nom dans la table, laissés tels quels, sans doublon. */
        val unknown: List<String>,
        /** Les plages du nom réinjecté, dans `text`. */
        val names: List<IntRange>,
        /** Les plages d'un jeton laissé tel quel, dans `text`. */
        val left: List<IntRange>,
    )

    fun apply(source: String, table: Map<String, String>): Result {
        // Remet les crochets aux jetons nus que la table connaît.
        val repaired = BARE.replace(source) { m ->
            val token = "⟦${m.value}⟧"
            // Unknown bare tokens stay bare, so the TOKEN pass below never sees them, and they are
            // neither counted nor listed as unknown.
            if (token in table) token else m.value
        }
        val out = StringBuilder()
        val names = mutableListOf<IntRange>()
        val left = mutableListOf<IntRange>()
        // The LinkedHashSet keeps first-seen order and drops repeats, while left records every
        // occurrence.
        val unknown = LinkedHashSet<String>()
        var cursor = 0
        var restored = 0
        TOKEN.findAll(repaired).forEach { m ->
            out.append(repaired, cursor, m.range.first)
            val name = table[m.value]
            // Ranges are measured on out, not on source, so they index the rewritten text; for
            // example, "Ana" appended at length 6 gives the range 6..8.
            val at = out.length
            if (name != null) {
                out.append(name)
                restored++
                names += at until out.length
            } else {
                out.append(m.value)
                unknown += m.value
                left += at until out.length
            }
            cursor = m.range.last + 1
        }
        // Appends the tail after the last match, or the whole text when nothing matched.
        out.append(repaired, cursor, repaired.length)
        return Result(out.toString(), restored, unknown.toList(), names, left)
    }
}
