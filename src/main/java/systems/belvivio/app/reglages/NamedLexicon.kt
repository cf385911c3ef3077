/*
 * Pairs a lexicon with its name, description, count and flags.
 */
package systems.belvivio.app.reglages

data class NamedLexicon(val name: String, val description: String, val count: Int, val seed: Boolean, val always: Boolean, val lexicon: Lexicon)
