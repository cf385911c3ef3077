/*
 * Holds one shared lexicon with its display text, entry count and edit permission.
 */
package systems.belvivio.app.reglages

data class GlobalLexique(
    val name: String,
    val title: String,
    val description: String,
    val count: Int,
    val canEdit: Boolean,
    val lexicon: Lexicon,
)
