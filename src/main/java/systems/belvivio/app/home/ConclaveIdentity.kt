/*
 * The words that say the link to the Conclave is live and sealed (HTTPS).
 */
package systems.belvivio.app.home

import systems.belvivio.app.L
import systems.belvivio.app.R

object ConclaveIdentity {
    /** Read through L on each access, so it follows the interface language. */
    val SECURE_LINE: String get() = L.t(R.string.conclave_identity_ligne_scellee)
}
