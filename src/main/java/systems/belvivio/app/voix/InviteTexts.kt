/*
 * Resolves invitation strings through L.t at each read, since every property is a getter, and
 * builds the text offered for manual sharing.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Textes de l'invitation, résolus dans la langue de l'application.
 */
object InviteTexts {
    val WAITING get() = L.t(R.string.invite_offline_en_attente)
    val RESEND get() = L.t(R.string.invite_offline_renvoyer)
    val REINVITE get() = L.t(R.string.invite_offline_reinviter)
    val KEPT get() = L.t(R.string.invite_offline_gardee)

    /** Objet du message qu'on propose de partager à la main quand l'envoi
     *  automatique est impossible. */
    val SHARE_SUBJECT get() = L.t(R.string.invite_offline_objet)

    fun shareText(name: String?, link: String): String {
        // The first word of the name greets the recipient, so "Jean Dupont" gives Jean; a null or
        // blank name uses the nameless text with only the link.
        val first = InvitePrefill.split(name).first
        return if (first != null) L.t(R.string.invite_offline_texte, first, link)
        else L.t(R.string.invite_offline_texte_sans_nom, link)
    }

    /** Message expliquant pourquoi l'invitation n'est pas partie. */
    fun refused(name: String, error: String) = Invitations.notSent(name, error)
}
