package systems.belvivio.app.reglages

/** Une version du prompt de reconnaissance, telle qu'elle figure dans l'historique. */
data class RecognitionVersion(
    val version: Int,
    val prompt: String,
    val keywords: List<String>,
    val speakers: List<String>,
    val updatedAt: String?,
    val by: String?,
)
