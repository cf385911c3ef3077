/*
 * Maps a member record to one of four display kinds and builds the status line shown under the
 * name. of picks the kind by priority, and sheetLine switches on that kind. INVITED is a constant,
 * while the other labels are getters that call L.t on every read.
 */
package systems.belvivio.app.membres

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * États d'un membre, en UN seul endroit — et donc les mots en français.
 *
 * Tous les libellés viennent de CE module.
 */
object MemberState {

    const val INVITED = "Invitation"
    val ACCEPTED get() = L.t(R.string.member_state_invitation_acceptee)
    val NOT_CONNECTED get() = L.t(R.string.member_state_aucun_appareil_connecte_pour_instant)
    val KEY_USED get() = L.t(R.string.member_state_cle_utilisee)

    /**
     * L'état affiché d'un membre : accepté quand le statut le dit, ou quand
     * l'invitation d'un membre invité est acceptée ; sinon invité, admin
     * ou simple membre.
     */
    fun of(m: MembresApi.Member): Kind = when {
        m.status == "accepté" -> Kind.ACCEPTED
        // Order matters here. The status checks come before the invited flag, and the invited flag
        // before admin, so an invited admin shows as invited.
        m.status == "invité" && m.invitationState?.let { INVITATION_STATES[it] } == L.t(R.string.membres_acceptee) -> Kind.ACCEPTED
        m.invited -> Kind.INVITED
        m.admin -> Kind.ADMIN
        else -> Kind.MEMBER
    }

    /** On ne revoit le QR d'une invitation que si sa clé n'a pas été utilisée. */
    fun mayShowAgain(m: MembresApi.Member): Boolean = m.keyUsed != true

    /**
     * La LIGNE D'ÉTAT sous le nom du membre. [until] (l'échéance) n'apparaît
     * que sur l'invitation encore en cours.
     */
    fun sheetLine(m: MembresApi.Member, until: String?): String? = when (of(m)) {
        // A null invitationState gives no line at all. A state that is not in the map is shown
        // raw, and until is appended only when it is given.
        Kind.INVITED ->
            m.invitationState?.let { state ->
                "Invitation ${INVITATION_STATES[state] ?: state}" +
                    (until?.let { L.t(R.string.member_state_echeance, it) } ?: "") +
                    if (m.keyUsed == true) " · $KEY_USED" else ""
            }
        // An accepted member always gets the not-connected wording. Other kinds read devices: null
        // gives no line, 0 the not-connected label, 1 the singular form, and more the count.
        Kind.ACCEPTED -> L.t(R.string.member_state_invitation_acceptee_2, NOT_CONNECTED)
        else -> m.devices?.let { n ->
            if (n == 0) NOT_CONNECTED
            else if (n == 1) L.t(R.string.member_state_1_appareil_lie)
            else L.t(R.string.member_state_appareils_lies, n)
        }
    }

    enum class Kind { INVITED, ACCEPTED, MEMBER, ADMIN }
}
