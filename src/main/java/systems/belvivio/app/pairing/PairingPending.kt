package systems.belvivio.app.pairing

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * User-facing pairing/unlinking messages owned by the pairing flow.
 */
object PairingPending {
    val UNLINKING: String
        get() = L.t(R.string.pairing_flow_deliaison_cours)

    fun stillLinked(error: String): String = L.t(R.string.pairing_flow_ce_telephone_reste_lie, error)
}
