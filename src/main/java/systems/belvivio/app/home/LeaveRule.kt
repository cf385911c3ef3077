/*
 * Builds the leave-conclave dialog's texts and detects the sole-admin case in two ways. The first
 * is up front, from the member list. The second is from a server refusal: a 409 with no message
 * counts, as does one whose folded message contains "seul administrateur".
 */
package systems.belvivio.app.home

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.Search

/**
 * The rules and wording for leaving a conclave: what it costs, and the refusal when the only
 * admin tries to leave.
 */
object LeaveRule {

    /** The dialog title. */
    fun title(name: String) = "Quitter $name ?"

    /** The note for the leave dialog. */
    val NOTE get() = L.t(R.string.conclave_text_pour_revenir_nouvelle_invitation_adminis)

    /** What leaving costs; the last line only for an admin. */
    fun effects(admin: Boolean): List<String> = listOfNotNull(
        L.t(R.string.conclave_text_vous_ne_voyez_plus_ses),
        L.t(R.string.conclave_text_vos_appareils_sont_delies),
        L.t(R.string.conclave_text_vos_enregistrements_y_restent),
        if (admin) L.t(R.string.conclave_text_vous_n_administrez_plus_ce) else null,
    )

    /** The title the refusal is shown under. */
    val SOLE_ADMIN_TITLE get() = L.t(R.string.conclave_text_vous_etes_seul_administrateur)

    /** The refusal, naming the way out rather than only saying no. */
    val SOLE_ADMIN get() = L.t(R.string.conclave_text_nommez_autre_administrateur_panneau_conc)

    /** Whether the user is the conclave's only admin, decided from the member list. */
    fun soleAdmin(me: String?, members: List<MembresApi.Member>): Boolean {
        // When me matches no member, the user is not treated as sole admin and leaving can
        // proceed.
        val mine = members.firstOrNull { it.id == me } ?: return false
        // Only other admins who are not revoked stop the user from being the sole admin. For
        // example, me as admin plus one revoked admin gives true, while me plus one active admin
        // gives false.
        if (!mine.admin) return false
        // Revoked admins do not count.
        return members.none { it.id != me && it.admin && !it.revoked }
    }

    /**
     * Whether a refusal is the sole-admin one: a 409 whose message, if there is one, contains
     * "seul administrateur" once folded.
     */
    fun refusedAsSoleAdmin(code: Int, error: String?): Boolean =
        code == 409 && (error == null || Search.fold(error).contains("seul administrateur"))

}
