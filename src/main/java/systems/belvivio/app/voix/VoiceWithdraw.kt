/*
 * Builds the titles, body texts and button labels for withdrawing consent to a voice model, all
 * read through L.t.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The texts shown when consent to a voice model is withdrawn.
 */
object VoiceWithdraw {
    /**
     * A null name falls back to the invites_activity_cette_personne string.
     */
    fun titleFor(name: String?): String =
        L.t(R.string.voice_withdraw_supprimer_modele_voix, name ?: L.t(R.string.invites_activity_cette_personne))

    /**
     * The three resources are joined with no separator, so any spacing has to come from the
     * strings themselves.
     */
    fun textFor(name: String?): String =
        L.t(R.string.voice_withdraw_modele_voix_sera_supprime_immediatement, name ?: L.t(R.string.invites_activity_cette_personne)) +
            L.t(R.string.voice_withdraw_construits_partir_lui_conclave_informera) +
            L.t(R.string.voice_withdraw_nouveau_il_faudra_son_nouveau)

    /**
     * These are getters, so the text is looked up again on every read rather than stored once.
     */
    val TITLE: String get() = L.t(R.string.voice_withdraw_retirer_votre_consentement)
    val TEXT: String get() = L.t(R.string.voice_withdraw_votre_modele_voix_sera_supprime) +
        L.t(R.string.voice_withdraw_c_est_irrevocable_pour_etre)

    val CONFIRM: String get() = L.t(R.string.voice_withdraw_retirer_supprimer)
    val BUTTON: String get() = L.t(R.string.voice_withdraw_retirer_mon_consentement)
}
