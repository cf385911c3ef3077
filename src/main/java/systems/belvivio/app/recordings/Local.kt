package systems.belvivio.app.recordings

/**
 * A recording as seen on the phone: either held in the phone's own store
 * or only listed by the recorder card.
 */
data class Local(
    val sessionId: Long,
    val place: Place,
    val bytes: Long?,
    /** Null for a recording only listed by the recorder card. */
    val durationMs: Long?,
    val uploadId: String? = null,
    /** Phone store file, when its blob exists; null otherwise and for a card-only recording. */
    val file: String? = null,
    val participants: List<String> = emptyList(),
    /** True while the recorder is still recording this session. */
    val recordingNow: Boolean = false,
)
