/*
 * Turns invitation status codes, resend counters and in-flight flags into the text and action
 * labels shown for voice invitations. Every member is a stateless function of its arguments, so
 * callers pass in the invite, its Resend state or the current resending and cancelling flags, and
 * read back strings, nullable labels or booleans. A null result means nothing should be shown for
 * that case.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

object Invitations {
    val SOURCES_LATER: String get() = L.t(R.string.invites_activity_vous_pourrez_ajouter_ses_enregistrements)
    val CONTACT_NOTE_DIRECT: String get() = L.t(R.string.invites_activity_votre_adresse_est_gardee_avec)
    val SENDING_DETAIL: String get() = L.t(R.string.invites_activity_envoi_invitation_cours)

    const val PENDING_PILL = "En cours"

    /**
     * Unknown codes fall through and are shown as the raw status, and "consenti" and "pret" share
     * one accepted label.
     */
    fun label(status: String): String = when (status) {
        "invite" -> L.t(R.string.about_envoyee)
        "consenti", "pret" -> L.t(R.string.invites_activity_acceptee)
        "refuse" -> L.t(R.string.unlock_page_refusee)
        "expire" -> L.t(R.string.unlock_page_expiree)
        "retire" -> L.t(R.string.invites_activity_retire)
        "echec" -> L.t(R.string.card_pair_activity_echec)
        "a-envoyer" -> L.t(R.string.invites_activity_envoyer)
        "retrait" -> L.t(R.string.pending_retrait_cours)
        else -> status
    }

    /**
     * With a null date the " le …" part is left out, so the two texts are joined directly.
     */
    fun acceptedNoVoice(date: String?): String =
        L.t(R.string.invites_activity_accord_recu_2) +
            (date?.let { " le $it" } ?: "") +
            L.t(R.string.invites_activity_nommez_sa_voix_dans_transcription)

    fun directSummary(expiresDays: Int): List<String> = listOf(
        L.t(R.string.invites_activity_qui_demande_pour_quelle_organisation),
        L.t(R.string.invites_activity_quoi_sert_profil_voix_ecrire),
        L.t(R.string.invites_activity_qu_il_est_calcule_garde),
        L.t(R.string.invites_activity_que_refuser_n_aucune_consequence),
        L.t(R.string.invites_activity_sans_reponse_sous_jours_lien, expiresDays)
    )

    /**
     * Cancelling wins over resending. Cancelling an accepted invite ("pret" or "consenti") gets
     * the model-removal text, and any other status gets the generic cancel text. With both flags
     * false the result is null.
     */
    fun pending(inv: VoixApi.Invite, resending: Boolean, cancelling: Boolean): String? {
        if (cancelling) {
            return if (inv.status == "pret" || inv.status == "consenti")
                L.t(R.string.invites_activity_suppression_modele_voix_cours)
            else "Annulation en cours"
        }
        return if (resending) L.t(R.string.invites_activity_envoi_e_mail_cours) else null
    }

    /**
     * Returns null for statuses such as "refuse", "expire" or "retire", where no withdraw action
     * applies.
     */
    fun withdrawLabel(status: String): String? = when (status) {
        "invite", "a-envoyer", "echec" -> L.t(R.string.invites_activity_retirer_invitation)
        "consenti", "pret" -> L.t(R.string.invites_activity_retirer_voix)
        else -> null
    }

    /**
     * The order of the branches matters. With left = 0 the text is "no more resends" even if next
     * is set. A next time is shown before any count, and left = 1 takes the singular form.
     */
    fun resendDetail(r: VoixApi.Resend, next: String?): String = when {
        r.left <= 0 -> L.t(R.string.invites_activity_plus_relance_possible)
        next != null -> L.t(R.string.invites_activity_relance_possible, next)
        r.left == 1 -> "1 relance possible"
        else -> L.t(R.string.invites_activity_relances_possibles, r.left)
    }

    // No resend state yet, or resends left with no wait pending.
    fun canResend(r: VoixApi.Resend?): Boolean =
        r == null || (r.left > 0 && r.nextAt == null)

    fun notSent(name: String?, error: String): String =
        L.t(R.string.invites_activity_rien_n_ete_envoye, name ?: L.t(R.string.invites_activity_cette_personne), error)

    /**
     * When model is true, the message says the voice model is kept; otherwise it says the
     * invitation stays open. The error always goes on its own line after it.
     */
    fun notCancelled(name: String?, model: Boolean, error: String): String =
        (if (model) L.t(R.string.invites_activity_modele_voix_est_conserve, name ?: L.t(R.string.invites_activity_cette_personne))
        else L.t(R.string.invites_activity_invitation_reste_ouverte, name ?: L.t(R.string.invites_activity_cette_personne))) +
            '\n' + error

    fun sourcesRequired(direct: Boolean): Boolean = !direct

    /**
     * Gives null for the caller's own invites or a blank byName.
     */
    fun inviter(inv: VoixApi.Invite): String? =
        inv.byName?.takeIf { !inv.mine && it.isNotBlank() }?.let {
            L.t(R.string.invites_activity_invitee_par, it)
        }
}
