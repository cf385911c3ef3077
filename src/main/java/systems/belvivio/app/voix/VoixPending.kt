/*
 * Supplies the fixed string keys for voice sharing, enrolment and removal operations, along with
 * the texts shown while they are pending, sent, or failed. Each message is looked up through L.t
 * when it is read.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Keys and messages for voice-model operations that are still pending.
 */
object VoixPending {

    /**
     * All three keys share the voix: prefix and differ only after it.
     */
    const val SHARE_KEY = "voix:partage"

    const val ENROL_KEY = "voix:enrolement"
    const val DELETE_KEY = "voix:retrait"

    val SENDING_DETAIL: String get() = L.t(R.string.voix_activity_empreinte_sera_calculee_prochain_passage)

    val DELETING_DETAIL: String get() = L.t(R.string.voix_activity_conclave_supprime_votre_modele_voix)

    val SENT: String get() = L.t(R.string.voix_activity_envoye_conclave_calculera_empreinte_son)

    /**
     * The error is passed as a format argument, and the resource decides where it appears.
     */
    fun notSent(error: String): String = L.t(R.string.voix_activity_votre_voix_n_pas_ete, error)

    fun notDeleted(error: String): String = L.t(R.string.voix_activity_votre_modele_voix_est_conserve, error)

    /** The message for a sharing change that didn't go through; [on] picks the state it reverted to. */
    fun shareStays(on: Boolean, error: String): String {
        // true picks reverted_active. That word is then inserted into the final message along with
        // the error.
        val reverted = L.t(if (on) R.string.reverted_active else R.string.reverted_desactive)
        return L.t(R.string.voix_activity_partage_votre_voix_reste, reverted, error)
    }
}
