/*
 * Builds the localized texts shown when a change does not take. These are a label joined to an
 * error, the state a switch stays in, and an unchanged notice. explained applies the label to an
 * API result's error.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/** The "no-silent-revert" gesture: when a tap comes back not taken, the value shown on screen is restored and the reason is said beside it. These helpers build that reason text. */
internal object Reverted {
    /**
     * The label comes first and the error goes on the next line. For example, ("Color", "timeout")
     * gives "Color\ntimeout".
     */
    fun line(what: String, error: String): String = "$what\n$error"
    /**
     * on picks which state word goes into the message, active or deactivated.
     */
    fun switchStays(title: String, on: Boolean): String =
        L.t(R.string.reverted_reste, title, L.t(if (on) R.string.reverted_active else R.string.reverted_desactive))
    /**
     * Inserts only the title into the unchanged message.
     */
    fun unchanged(title: String): String = L.t(R.string.reverted_n_pas_change, title)

    /** Prefix a returned error with [what]; a result without error is passed through untouched. */
    inline fun <T> explained(r: ReglagesApi.Result<T>, what: String): ReglagesApi.Result<T> =
        r.error?.let { r.copy(error = line(what, it)) } ?: r
}
