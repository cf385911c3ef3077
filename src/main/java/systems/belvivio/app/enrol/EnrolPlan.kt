/*
 * Works out which enrolment step a member faces next, what remains on the device-setup step, how a
 * typed device name is tidied, and whether a pasted string is a link the setup flow can act on.
 * current takes a Progress such as EnrolStore.progress returns, and gives null once every step is
 * done.
 */
package systems.belvivio.app.enrol

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.JoinLink
import systems.belvivio.app.pairing.PairingLink

/**
 * The ordered setup of one member app.
 */
object EnrolPlan {

    /**
     * Where to go next; null when everything is done. [kitPending] sends the
     * member back to the kit step before the card.
     */
    fun current(linked: Boolean, progress: Progress, kitPending: Boolean = false): Step? = when {
        // The checks run in this order, so the first unmet condition wins. For example, when
        // linked, device done and kitPending are all true, the result is KIT even if the card is
        // already done.
        !linked -> Step.ACCOUNT
        !progress.deviceDone -> Step.DEVICE
        kitPending -> Step.KIT
        !progress.cardDone -> Step.CARD
        else -> null
    }

    /** The step's place, as in “3 of 4”. */
    fun position(step: Step): String =
        L.t(
            R.string.enrol_plan_etape_sur, step.ordinal + 1, Step.values().size
        )

    /** How a member arrives. */
    enum class Entry(val title: String, val detail: String) {
        // The labels are resolved once, when the enum is first initialised, so unlike the getters
        // in AdminSetupTexts they keep the language that was active at that moment.
        INVITATION(
            L.t(R.string.enrol_plan_j_ai_recu_invitation),
            L.t(R.string.enrol_plan_code_qr_scanner_ou_lien)
        ),
        COMPUTER(
            L.t(R.string.phone_handover_entry_title),
            L.t(R.string.phone_handover_entry_detail)
        ),
        ACCOUNT(
            L.t(R.string.enrol_plan_j_ai_deja_compte),
            L.t(R.string.enrol_plan_connexion_adresse_votre_conclave)
        ),
        UNKNOWN_ADDRESS(
            L.t(R.string.enrol_plan_je_ne_connais_pas_adresse),
            L.t(R.string.enrol_plan_envoyee_votre_adresse_mail_travail)
        ),

        /** The administrator running the install. */
        ADMIN(
            L.t(R.string.admin_setup_entry_title),
            L.t(R.string.admin_setup_entry_detail)
        );
    }

    /** The member entries: every entry but the admin one. */
    val MEMBER_ENTRIES: List<Entry>
        get() = Entry.values().filter { it != Entry.ADMIN }

    /** The post-enrolment finish, in suggested order. */
    enum class Item { NAME, AUDIO_KEY, RECOVERY_CODE, NOTIFICATIONS }

    /** The longest device name kept. */
    const val NAME_MAX = 40

    /**
     * The device name a member typed, tidied before it becomes a label:
     * control characters and runs of whitespace are replaced by single spaces,
     * the length is capped, and an empty result is null.
     */
    fun deviceName(typed: String?): String? {
        // Trace for "  a\tb\n\nc  ": the tab and newlines become spaces, giving "  a b  c  "; trim
        // gives "a b  c", and collapsing gives "a b c". The second trim drops a space left at the
        // end when take(NAME_MAX) cuts after one. A null input becomes "" and so returns null.
        val cleaned = (typed ?: "")
            .map { if (it.isISOControl()) ' ' else it }
            .joinToString("")
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(NAME_MAX)
            .trim()
        return cleaned.ifEmpty { null }
    }

    /**
     * What is left on the device-setup step, in suggested order: the audio
     * key only where the hardware can hold one and none exists yet, then the
     * recovery code only when a key exists and is not yet saved, then
     * notifications unless they are already allowed.
     */
    fun deviceTodo(
        keySupported: Boolean,
        hasKey: Boolean,
        recoverySaved: Boolean,
        notificationsOk: Boolean,
    ): List<Item> = buildList {
        // The recovery code is never listed with the audio key. While no key exists only AUDIO_KEY
        // shows, and once hasKey is true a later call lists RECOVERY_CODE in its place.
        if (keySupported && !hasKey) add(Item.AUDIO_KEY)
        if (hasKey && !recoverySaved) add(Item.RECOVERY_CODE)
        if (!notificationsOk) add(Item.NOTIFICATIONS)
    }

    /**
     * A paste the setup surface can act on: either a join link or a pairing
     * link, as the two parsers read them.
     */
    fun isUsableLink(raw: String): Boolean =
        JoinLink.parse(raw) != null || PairingLink.parse(raw) != null
}
