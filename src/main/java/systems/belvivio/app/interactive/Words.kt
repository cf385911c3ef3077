/*
 * Normalizes transcript text into plain tokens for exact word-list matching.
 */
package systems.belvivio.app.interactive

import java.text.Normalizer

/** Splits STT text into lowercase words, with accents removed and typographic
 *  apostrophes folded to plain ones. */
object Words {
    fun of(text: String): List<String> {
        val s = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace('\u2019', '\'')
        // Other characters, including letters that NFD leaves outside a-z, split words, and
        // apostrophes and hyphens at the edges are trimmed.
        return s.split(Regex("[^a-z0-9'-]+"))
            .map { it.trim('\'', '-') }
            .filter { it.isNotEmpty() }
    }
}
