/*
 * The word for a Conclave's link state: the maintenance line while the server announces one,
 * otherwise the connection light's own word.
 */
package systems.belvivio.app.home

import systems.belvivio.app.tunnel.ConnectionStatus

object ConclaveStatus {
    fun label(light: ConnectionStatus.Light, maintenance: String? = null): String =
        maintenance?.takeIf { it.isNotBlank() } ?: light.spoken
}
