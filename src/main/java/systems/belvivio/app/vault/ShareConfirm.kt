/*
 * Maps each sharing action to its confirmation text and decides whether it must pass a
 * confirmation gate before its callback runs. A caller builds an Action, whose title and detail
 * are read from string resources through L.t when accessed, then calls confirm. Actions that don't
 * widen a share run onOk at once, and widening ones hand title, detail and onOk to a Gate. The
 * default Gate wraps VaultGate on a FragmentActivity, so when the callback runs is left to
 * VaultGate.
 */
package systems.belvivio.app.vault

import androidx.fragment.app.FragmentActivity
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Confirms sharing actions before they run. An action that widens a share goes through a [Gate] first; any other
 * action runs straight away.
 */
object ShareConfirm {

    /** A sharing action, with the title and optional detail shown when it is confirmed. */
    sealed class Action {
        /**
         * Every subclass computes this in a getter, so the text is looked up again on each access
         * rather than stored.
         */
        abstract val title: String
        /**
         * Stays null unless overridden; Correction is the only widening action that keeps it null,
         * so the gate gets no detail for it.
         */
        open val detail: String? = null

        /** Whether the action widens a share and so has to be confirmed. */
        abstract val widens: Boolean

        /**
         * Both arguments are inserted through L.t: the name into the title and the version into
         * the detail.
         */
        data class Member(val name: String, val version: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_confirmer_partage_avec, name)
            override val detail: String
                get() = L.t(R.string.whats_new_version_2, version)
            override val widens = true
        }

        /**
         * resend only chooses between two title strings; the detail is the same text for both and
         * does not use the name.
         */
        data class Invitation(val name: String, val resend: Boolean) : Action() {
            override val title: String
                get() = if (resend)
                    L.t(R.string.share_confirm_renvoyer_invitation, name)
                else L.t(R.string.share_confirm_inviter, name)
            override val detail: String
                get() = L.t(R.string.share_confirm_lien_ouvre_ce_qui_est)
            override val widens = true
        }

        /**
         * A singleton because it carries no data, so every use compares equal to every other.
         */
        object ExternalLink : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_creer_lien_partage)
            override val detail: String
                get() = L.t(R.string.share_confirm_pour_personne_hors_conclave)
            override val widens = true
        }

        data class Conclave(val version: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_partager_avec_tout_conclave)
            override val detail: String
                get() = L.t(R.string.whats_new_version_2, version)
            override val widens = true
        }

        object RevokeLink : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_revoquer_lien)
            override val widens = false
        }

        data class RevokeMember(val name: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_retirer_conclave, name)
            override val widens = false
        }

        object LeaveConclave : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_ne_plus_partager_avec_conclave)
            override val widens = false
        }

        /**
         * Widening like the sharing actions, yet with no detail line.
         */
        data class Correction(val name: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_autoriser_corriger, name)
            override val widens = true
        }

        data class RemoveMember(val name: String) : Action() {
            override val title: String
                get() = "Retirer $name"
            override val widens = false
        }

        /**
         * Unlike Member, the version goes into the title and the recipient into the detail.
         */
        data class Reduced(val who: String, val version: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_confirm_partager_version, version)
            override val detail: String
                get() = L.t(R.string.share_confirm_avec, who)
            override val widens = true
        }

        data class SendOut(val what: String) : Action() {
            override val title: String
                get() = L.t(R.string.share_sheet_envoyer, what)
            override val detail: String
                get() = L.t(R.string.share_confirm_par_autre_application)
            override val widens = true
        }
    }

    /** Shows a confirmation and calls [onOk] once it is given. */
    fun interface Gate {
        /**
         * confirm passes true for fresh on every call.
         */
        fun require(title: String, detail: String?, fresh: Boolean, onOk: () -> Unit)
    }

    /** Runs [onOk] directly for actions that don't widen a share; the others are confirmed through [gate] first. */
    fun confirm(gate: Gate, action: Action, onOk: () -> Unit) {
        // Non-widening actions skip the gate entirely, so their detail is never read here and onOk
        // runs synchronously inside confirm.
        if (!action.widens) {
            onOk()
            return
        }
        // The third argument is always true, so the default gate always asks VaultGate with auth =
        // true, and the title is also passed as its reason.
        gate.require(action.title, action.detail, true, onOk)
    }

    /**
     * Builds a new gate on each call, and that gate creates its own VaultGate for each require.
     */
    fun confirm(activity: FragmentActivity, action: Action, onOk: () -> Unit) = confirm(gate(activity), action, onOk)

    /** A gate backed by a [VaultGate] on [activity]. */
    fun gate(activity: FragmentActivity): Gate = Gate { title, subtitle, widens, onOk ->
        VaultGate(activity).require(title, auth = widens, subtitle = subtitle,
            onOk = onOk)
    }
}
