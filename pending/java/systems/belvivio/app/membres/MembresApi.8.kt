/*
 * Plain data classes for a member list, access tokens and policies, where each member's admin,
 * active, invited and revoked flags are derived from its role and status strings.
 */
package systems.belvivio.app.membres

object MembresApi {

    data class Member(val id: String, val name: String, val email: String?, val role: String, val status: String, val avatar: Avatar, val joinedAt: String?, val invitationState: String? = null, val invitationExpires: String? = null, val devices: Int? = null, val keyUsed: Boolean? = null, val emailEditable: Boolean = false) {
        /**
         * True only when the role is exactly the lowercase string "admin", whatever the status.
         */
        val admin get() = role == "admin"
        /**
         * Status flags use exact string equality, so a status that differs in accents or case
         * leaves all three false.
         */
        val active get() = status == "actif"
        val invited get() = status == "invité"
        val revoked get() = status == "révoqué"
    }
    data class Members(val me: String?, val admin: Boolean, val members: List<Member>)
    data class McpToken(val id: String, val name: String, val createdAt: String?, val revokedAt: String?)
    data class McpCreated(val url: String, val steps: List<String>, val token: String, val command: String?, val device: McpToken?)
    data class Politique(val id: String, val nom: String, val prompt: String, val themes: List<String>, val version: Int, val setBy: String?, val since: String?)
    data class PolitiqueAdmin(val p: Politique, val active: Boolean, val filtrees: Int)
}
