package systems.belvivio.app.record

/** A moment worth coming back to: a trigger, and the speech it rang on. */
data class LivePing(
    val id: Int,
    val start: Double,
    val trigger: String,
    val heard: String,
)
