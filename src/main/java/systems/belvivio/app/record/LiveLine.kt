package systems.belvivio.app.record

/** One line of the live transcript. */
data class LiveLine(
    val id: Int,
    val start: Double,
    val end: Double,
    val text: String,
    /** What the speech model heard it as. Null when that stayed quiet. */
    val language: LiveLanguage? = null,
)
