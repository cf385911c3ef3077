package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConnectionStatus

/** The lines naming what a recording's card is waiting for, and when the connection cuts it off. */
object CardWaits {
    /** Waiting on the card, optionally after [after]. */
    fun onCard(after: String?) =
        after?.let { L.t(R.string.card_wait_on_card_after, it) } ?: L.t(R.string.card_wait_on_card)

    /** Waiting on the phone, optionally after [after]. */
    fun onPhone(after: String?) =
        after?.let { L.t(R.string.card_wait_on_phone_after, it) } ?: L.t(R.string.card_wait_on_phone)

    /** True when the connection is offline or unreachable. */
    fun cutOff(light: ConnectionStatus.Light) =
        light == ConnectionStatus.Light.OFFLINE || light == ConnectionStatus.Light.UNREACHABLE

    /** The line shown while waiting for the connection. */
    fun connectionLine() = L.t(R.string.card_wait_connection)

    /**
     * The time of the other recording that is busy, or null when nothing is busy or the busy one
     * is [self].
     */
    fun busyOther(self: Long?, busy: Long?, timeOf: (Long) -> String): String? =
        busy?.takeIf { it != self }?.let(timeOf)

    /**
     * True when there is something on the phone or fetched, nothing is being sent, and the
     * connection is cut off.
     */
    fun waitsForConnection(onPhone: Boolean, fetched: Boolean, sending: Boolean, cutOff: Boolean) =
        (onPhone || fetched) && !sending && cutOff
}
