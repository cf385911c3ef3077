/*
 * Holds data classes for fleet devices, linked devices, nodes, power events, owners and members,
 * with timestamps kept as unparsed strings. Only LinkedDevice computes anything: title, kind and
 * label are getters over its own fields. Label follows kind, which follows platform, and all three
 * are recomputed on every read.
 */
package systems.belvivio.app

class ServerApi {

    data class FleetDevice(val id: String, val name: String, val platform: String?, val scopes: List<String>, val createdAt: String?, val lastSeenAt: String?, val revokedAt: String?, val memberName: String? = null)

    // Devices linked to your identity. `nickname` is an optional alias; when it is absent or blank
    // we fall back to [name].
    data class LinkedDevice(
        val id: String,
        val name: String,
        val platform: String,
        val lastSeenAt: String?,
        val createdAt: String?,
        val nickname: String? = null,
    ) {
        enum class Kind { MAC, ASSISTANT, PHONE, OTHER }

        /** The title shown on the card: the user's nickname, else the server-reported name. */
        val title: String get() = nickname?.takeIf { it.isNotBlank() } ?: name

        /** The glyph bucket, derived from the reported `platform` string. */
        val kind: Kind get()  {
            // Only the first word of the platform counts, case-insensitively.
            val p = platform.lowercase().substringBefore(' ')
            // For example "macOS 14" becomes "macos" and maps to MAC, "iOS" maps to PHONE, and an
            // empty or unknown platform falls to OTHER.
            return when (p) {
                "mac", "macos" -> Kind.MAC
                "ios", "android" -> Kind.PHONE
                "agent", "mcp" -> Kind.ASSISTANT
                else -> Kind.OTHER
            }
        }

        /**
         * Mac and Assistant labels are fixed text, while PHONE and OTHER are looked up from string
         * resources.
         */
        val label: String get() = when (kind) {
            Kind.MAC -> "Mac"
            Kind.ASSISTANT -> "Assistant"
            Kind.PHONE -> L.t(R.string.main_activity_telephone)
            Kind.OTHER -> L.t(R.string.server_api_appareil)
        }
    }

    // A server node; `status` is the server-reported state and `lastSeenAt` may be absent.
    data class Node(val id: String, val name: String, val lastSeenAt: String?, val status: String)

    data class PowerEvent(val id: Long, val kind: String, val at: String?, val percent: Int?, val remainingMin: Int?)
    /**
     * ups may be null, but events is never null, though it can be empty.
     */
    data class Power(val ups: Ups?, val events: List<PowerEvent>)

    data class Owner(val id: String, val name: String)
    data class Member(val name: String, val role: String, val devices: Int?)
}
