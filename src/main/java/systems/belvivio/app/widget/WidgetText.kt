/*
 * Maps stored status keys to a connection light, then turns that light and whether the address
 * uses https into the widget's corner text, and flags a switch into unreachable so it can be
 * retested first.
 */
package systems.belvivio.app.widget

import systems.belvivio.app.home.ConclaveIdentity
import systems.belvivio.app.home.ConclaveStatus
import systems.belvivio.app.home.ConclaveWords
import systems.belvivio.app.tunnel.ConnectionStatus

// Rules for the little corner text the widget wears.
object WidgetText {
    const val OK = "ok"
    const val UNKNOWN = "unknown"
    const val MAINTENANCE = "MAINTENANCE"

    /**
     * Matching is exact and case-sensitive: any other key, such as "Ok" or "timeout", falls to
     * UNREACHABLE, while null means OFFLINE.
     */
    fun light(key: String?): ConnectionStatus.Light = when (key) {
        null -> ConnectionStatus.Light.OFFLINE
        OK -> ConnectionStatus.Light.LIVE
        // Maintenance reads as still connecting rather than offline or failed.
        MAINTENANCE -> ConnectionStatus.Light.CONNECTING
        "", UNKNOWN, "OFFLINE", "UNLINKED" -> ConnectionStatus.Light.OFFLINE
        else -> ConnectionStatus.Light.UNREACHABLE
    }

    // True only when the incoming status turns unreachable and the shown one wasn't already.
    fun retestFirst(shown: String?, incoming: String?): Boolean =
        light(incoming) == ConnectionStatus.Light.UNREACHABLE &&
            light(shown) != ConnectionStatus.Light.UNREACHABLE

    // A missing group name is titled as an empty one.
    fun title(name: String?): String = ConclaveWords.title(name.orEmpty())

    /**
     * Both must hold, so LIVE over plain http, or https while offline, is not sealed.
     */
    fun sealed(light: ConnectionStatus.Light, secure: Boolean): Boolean =
        light == ConnectionStatus.Light.LIVE && secure

    // LIVE over https reads as the secure line; anything else uses the status label.
    fun status(
        light: ConnectionStatus.Light,
        secure: Boolean,
        forced: Boolean = false,
        maintenance: String? = null,
    ): String = when {
        sealed(light, secure) -> ConclaveIdentity.SECURE_LINE
        else -> ConclaveStatus.label(light, maintenance)
    }
}
