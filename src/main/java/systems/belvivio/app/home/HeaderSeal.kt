package systems.belvivio.app.home

import systems.belvivio.app.tunnel.ConnectionStatus

/** What the home header seal shows. */
object HeaderSeal {

    /** Whether the seal shows as connecting: while the connection is connecting, or while the card is read. */
    fun connecting(light: ConnectionStatus.Light, cardReading: Boolean): Boolean =
        light == ConnectionStatus.Light.CONNECTING || cardReading
}
