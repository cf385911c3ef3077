package systems.belvivio.app.reglages

/** Un lexique avec son nombre de termes, ses lexiques thématiques et le nombre de termes appris. */
data class BaseLexique(
    val lexicon: Lexicon,
    val count: Int,
    val themed: List<ThemedLexicon>,
    val learned: Int,
)
