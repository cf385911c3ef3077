package systems.belvivio.app.reglages

/**
 * Prompt de reconnaissance vocale, avec ses mots-clés, ses locuteurs, ses appareils et
 * l'historique de ses versions.
 */
data class Recognition(
    val prompt: String,
    val keywords: List<String>,
    val speakers: List<String>,
    val devices: List<String>,
    val version: Int,
    val updatedAt: String?,
    val history: List<RecognitionVersion>,
)
