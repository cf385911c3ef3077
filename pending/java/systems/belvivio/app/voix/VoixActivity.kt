/*
 * Holds a private self key and the recordings-detail text, looked up on each read.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

private const val SELF = "moi"

val FROM_RECORDINGS_DETAIL: String
    get() = L.t(R.string.voix_activity_vos_voix_dans_vos_enregistrements)
