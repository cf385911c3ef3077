package systems.belvivio.app.reglages

/** Le lexique tel que les Réglages le présentent. */
data class Lexique(
    val personal: Lexicon,
    val conclave: List<NamedLexicon>,
    val packs: List<Pack>,
    val proposals: List<Proposal>,
    val canEditConclave: Boolean,
    /** Le lexique de base, ou null. */
    val base: BaseLexique? = null,
    /** Le lexique global, ou null. */
    val global: GlobalLexique? = null,
)
