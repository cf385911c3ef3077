/*
 * Supplies the localized help texts and chooses which administrators a user can contact. admins
 * drops non-admins and the current user (me). Because sortedBy is stable, invited admins move to
 * the end while the rest keep their order. The texts are getters, so each access re-reads L.t.
 */
package systems.belvivio.app.compte

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.admin.Support
import systems.belvivio.app.membres.MembresApi

/**
 * Les textes de l'aide de l'app et la liste des autres administrateurs
 * à contacter.
 */
object Help {

    val CONTACT: String get() = L.t(R.string.help_contacter_mon_administrateur)

    /**
     * This label is a fixed constant and is not localized, unlike the other texts here.
     */
    const val APP = "Application mobile"

    val SUBJECT: String get() = L.t(R.string.help_activity_conclave_demande_aide)
    val ENTRY: String get() = L.t(R.string.help_activity_administrateurs_conclave_depannage_guide)

    /** Les autres administrateurs, ceux encore invités en dernier. */
    fun admins(m: MembresApi.Members): List<MembresApi.Member> =
        m.members.filter { it.admin && it.id != m.me }.sortedBy { if (it.invited) 1 else 0 }

    val ONLY_ADMIN: String get() = L.t(R.string.help_activity_aucun_autre_administrateur)
    val ONLY_ADMIN_DETAIL: String get() = L.t(R.string.help_activity_conclave_administre_par_vous_seul)
    val DIAGNOSTIC: String get() = L.t(R.string.help_activity_aide_diagnostic)
    val DIAGNOSTIC_DETAIL: String get() = L.t(R.string.help_activity_version_journal_jeton_ce_telephone)
    val TROUBLESHOOTING: String get() = L.t(R.string.help_activity_depannage)
    val ADMINS: String get() = L.t(R.string.help_activity_administrateurs_conclave)

    /**
     * Administrators get the support title from Support, and everyone else gets the contact label.
     */
    fun title(admin: Boolean): String = if (admin) Support.Texts.TITLE else CONTACT
}
