/*
 * How a Conclave is named on screen: its own name, or the plain word when it has none.
 */
package systems.belvivio.app.home

import systems.belvivio.app.L
import systems.belvivio.app.R

object ConclaveWords {
    /** The Conclave's title: its trimmed name, or "Conclave" for a blank one. */
    fun title(name: String): String = name.trim().ifEmpty { L.t(R.string.conclave_words_conclave) }
}
