/*
 * Turns the admin-setup flow's stages, step marks and server outcomes into the strings the screen
 * shows, each looked up by resource through L.t. Every member is a getter or function, so each
 * read calls L.t again rather than caching a string. The refusal and send mappers return null for
 * outcomes that need no message, so a caller shows a line only when one comes back.
 */
package systems.belvivio.app.enrol

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The admin-setup surface's prose: every label, detail and refusal line the
 * screen shows the admin, drawn from the language's resources.
 */
object AdminSetupTexts {
    /** Whether the live locale's language is French. */
    val french: Boolean
        get() = L.locale()
            .language == "fr"

    /**
     * EnrolPlan.Entry.ADMIN reads this title resource and the entry detail resource too, but only
     * once, when that enum is first initialised.
     */
    val ENTRY_TITLE: String
        get() = L.t(R.string.admin_setup_entry_title)

    val ENTRY_SECTION: String
        get() = L.t(R.string.admin_setup_entry_section)

    val ENTRY_DETAIL: String
        get() = L.t(R.string.admin_setup_entry_detail)

    val TITLE: String
        get() = L.t(R.string.admin_setup_title)

    /**
     * Passes the 1-based place and the stage count, following declaration order: with the five
     * stages the when blocks below cover, the second declared stage passes 2 and 5. Reordering the
     * enum changes the number shown.
     */
    fun position(stage: AdminSetup.Stage): String =
        L.t(R.string.admin_setup_position, stage.ordinal + 1, AdminSetup.Stage.values().size)

    fun stage(stage: AdminSetup.Stage): String =
        L.t(when (stage) {
            AdminSetup.Stage.NETWORK -> R.string.admin_setup_stage_network
            AdminSetup.Stage.CODE -> R.string.admin_setup_stage_code
            AdminSetup.Stage.MAC -> R.string.admin_setup_stage_mac
            AdminSetup.Stage.PREPARING -> R.string.admin_setup_stage_preparing
            AdminSetup.Stage.ACCOUNT -> R.string.admin_setup_stage_account
        })

    fun subtitle(stage: AdminSetup.Stage): String =
        L.t(when (stage) {
            AdminSetup.Stage.NETWORK -> R.string.admin_setup_net_subtitle
            AdminSetup.Stage.CODE -> R.string.admin_setup_code_subtitle
            AdminSetup.Stage.MAC -> R.string.admin_setup_mac_subtitle
            AdminSetup.Stage.PREPARING -> R.string.admin_setup_prep_subtitle
            AdminSetup.Stage.ACCOUNT -> R.string.admin_setup_account_subtitle
        })

    fun mark(mark: AdminSetup.Mark): String =
        L.t(when (mark) {
            AdminSetup.Mark.DONE -> R.string.admin_setup_mark_done
            AdminSetup.Mark.CURRENT -> R.string.admin_setup_mark_current
            AdminSetup.Mark.TODO -> R.string.admin_setup_mark_todo
            AdminSetup.Mark.FAILED -> R.string.admin_setup_mark_failed
            AdminSetup.Mark.ATTENTION -> R.string.admin_setup_mark_attention
        })

    /** A check's failure as prose; null when the code is valid or in use. */
    fun refusal(outcome: AdminSetup.CheckOutcome): String? = when (outcome) {
        is AdminSetup.CheckOutcome.Known -> when (outcome.check.state) {
            AdminSetup.CheckState.IN_USE, AdminSetup.CheckState.VALID -> null
            AdminSetup.CheckState.DONE ->
                L.t(R.string.admin_setup_check_done)
            AdminSetup.CheckState.EXPIRED ->
                L.t(R.string.admin_setup_check_expired)
            AdminSetup.CheckState.REVOKED ->
                L.t(R.string.admin_setup_check_revoked)
        }
        AdminSetup.CheckOutcome.Unknown ->
            L.t(R.string.admin_setup_check_unknown)
        AdminSetup.CheckOutcome.Malformed ->
            L.t(R.string.admin_setup_code_invalid)
        AdminSetup.CheckOutcome.TooMany ->
            L.t(R.string.admin_setup_check_too_many)
        AdminSetup.CheckOutcome.Unreachable ->
            L.t(R.string.admin_setup_check_unreachable)
    }

    /**
     * A SENT outcome needs no message, so it yields null. Every other outcome maps to a line the
     * screen can show.
     */
    fun send(outcome: AdminSetup.SendOutcome): String? = when (outcome) {
        AdminSetup.SendOutcome.SENT -> null
        AdminSetup.SendOutcome.ALREADY_PAIRED ->
            L.t(R.string.admin_setup_already_paired)
        AdminSetup.SendOutcome.REFUSED -> L.t(R.string.admin_setup_refused)
        AdminSetup.SendOutcome.UNREACHABLE ->
            L.t(R.string.admin_setup_mac_unreachable)
    }

    /** The one-line install command the admin runs. */
    const val COMMAND = "curl -fsSL https://install.example/install.sh -o install.sh && bash install.sh --pair"
}
