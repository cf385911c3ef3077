/*
 * Holds immutable data records for a user account with its session and e-mail settings, a version
 * with its processing state, and a voice name with its state and optional profile. Defaults on
 * trailing fields let callers omit them.
 */
package systems.belvivio.app

/**
 * Serves only as a namespace for the nested data classes; it has no fields or methods of its own.
 */
class ServerApi {

  // ── User ────────────────────────────────────────────────────────────
  data class User(
    val name: String,
    val deviceId: String?,
    val scopes: List<String>,
    val createdAt: String?,
    val email: String? = null,
    val initials: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    // Current session's device label.
    val deviceName: String? = null,
    // Pending change-of-email address; null = no pending change.
    val emailPending: String? = null,
    // Whether e-mail alerts are on. Defaults true.
    val emailAlerts: Boolean = true
  )

  // ── Version ─────────────────────────────────────────────────────────
  data class Version(
    val mode: String,
    val status: String,
    val model: String?,
    val tagging: String? = null,
    val sealed: Boolean = false,
    val plainSha256: String? = null,
    val handover: Boolean = false,
    val auto: Boolean = false,
    val requeued: Boolean = false,
    val waitingSince: Long? = null,
    val retryAfterS: Int? = null,
    // Timestamp of the version's last update.
    val updatedAt: String? = null
  ) {
    /**
     * Recomputed on every read by an exact, case-sensitive match, so status "done" gives true
     * while "Done" or "pending" gives false.
     */
    val done get() = status == "done"
  }

  // ── Voice names ─────────────────────────────────────────────────────
  data class VoiceName(
    val name: String,
    val state: String,
    // null if no profile is set
    val profile: String? = null,
    val invite: Boolean = false,
    // where the name came from
    val source: String? = null,
  )

}
