package systems.belvivio.app.recorder

/**
 * What the indexer reports back after accepting an upload.
 */
data class UploadResult(
    val recordingId: String,
    val transcriptionQueued: Boolean,
    val encryptedFor: List<String> = emptyList(),
    val sentSha256: List<String> = emptyList(),
    val storedSha256: List<String>? = null,
)
