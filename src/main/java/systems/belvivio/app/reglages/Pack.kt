package systems.belvivio.app.reglages

/** A pack of themes with its lexicon. */
data class Pack(
    val name: String,
    val title: String,
    val sector: String?,
    val description: String,
    val enabled: Boolean,
    val count: Int,
    val lexicon: Lexicon,
)
