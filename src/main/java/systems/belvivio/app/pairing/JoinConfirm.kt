/*
 * The words of the confirmation shown before a pairing link or an invitation is acted on. They
 * depend only on where the phone is now: nowhere, already on the same conclave, or on another one
 * (which the link would replace).
 */
package systems.belvivio.app.pairing

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Le texte de confirmation d'une liaison ou d'une invitation. */
object JoinConfirm {

    data class Text(val title: String, val body: String, val ok: String)

    /** Linking this phone to [host], while it is on [current] (null: on none). */
    fun forPair(host: String, current: String?): Text = when {
        current == null -> Text(L.t(R.string.join_confirm_pair_title), L.t(R.string.join_confirm_pair_body, host), L.t(R.string.join_confirm_pair_ok))
        current.equals(host, ignoreCase = true) -> Text(L.t(R.string.join_confirm_pair_title), L.t(R.string.join_confirm_pair_again, host), L.t(R.string.join_confirm_pair_ok))
        else -> Text(L.t(R.string.join_confirm_switch_title), L.t(R.string.join_confirm_switch_body, current, host), L.t(R.string.join_confirm_switch_ok))
    }

    /** Accepting an invitation to [join]'s conclave, while the phone is on [current]. */
    fun forJoin(join: JoinLink, current: String?): Text = when {
        current == null || current.equals(join.host, ignoreCase = true) ->
            Text(L.t(R.string.join_confirm_join_title), L.t(R.string.join_confirm_join_body, join.host), L.t(R.string.join_confirm_join_ok))
        else -> Text(L.t(R.string.join_confirm_switch_title), L.t(R.string.join_confirm_switch_body, current, join.host), L.t(R.string.join_confirm_join_ok))
    }
}
