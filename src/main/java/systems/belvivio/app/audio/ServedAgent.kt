package systems.belvivio.app.audio

/**
 * An agent the client serves for itself: a member's name with the public key
 * and kid it speaks under, and whether it is active.
 */
data class ServedAgent(
    val name: String,
    val `public`: String,
    val kid: String?,
    val active: Boolean,
)
