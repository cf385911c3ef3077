/*
 * The devices page's card-sharing actions: the lines under a card (lent by, lent to, in progress),
 * which buttons apply, and the dialogs that share a card with a member, take it back or give it
 * back, receive a card lent to this phone and switch to a paused card. Each action runs
 * CardShareFlow's start / network / settle steps off the main thread, tells the outcome in a
 * notice, and asks the page to draw again before and after.
 */
package systems.belvivio.app.home

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.devices.DeviceSheet
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.CardShares
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.ui.Notice

class CardShareSheets(private val activity: MainActivity, private val onChange: () -> Unit) {
    /** Which of the card's buttons apply. */
    class Buttons(val share: Boolean, val reset: Boolean, val fetch: Boolean)

    private fun card(serial: String) = runCatching { CardShareFlow.state(activity).card(serial) }.getOrNull()

    private fun active(serial: String) =
        runCatching { RecorderKeyVault(activity).serial() }.getOrNull().equals(serial, ignoreCase = true)

    fun lines(serial: String): List<String> {
        val card = card(serial)
        return buildList {
            if (CardShareFlow.pending(serial)) add(L.t(R.string.main_activity_en_cours))
            if (card?.role == CardShares.Role.SHARED) {
                add(L.t(R.string.card_share_confiee_par, card.ownerName ?: card.sharedByName ?: L.t(R.string.card_share_un_membre)))
            }
            card?.holders?.forEach { add(L.t(R.string.card_share_confiee_a, it.name)) }
        }
    }

    fun buttons(serial: String): Buttons {
        val card = card(serial)
        val lent = card?.role == CardShares.Role.SHARED
        return Buttons(
            share = active(serial) && !lent,
            reset = lent || CardShares.lent(card),
            fetch = active(serial),
        )
    }

    fun switching(serial: String): Boolean = CardShareFlow.pending(serial)

    fun items(serial: String): List<DeviceSheet.Item> {
        val can = buttons(serial)
        return listOfNotNull(
            if (can.share) DeviceSheet.Item(L.t(R.string.card_share_sheets_partager)) { share(serial) } else null,
            if (can.reset) DeviceSheet.Item(resetLabel(serial), danger = true) { confirmRevoke(serial) } else null,
        )
    }

    fun pausedItems(serial: String): List<DeviceSheet.Item> =
        listOf(DeviceSheet.Item(L.t(R.string.card_share_sheets_activer)) { confirmSwitch(serial) })

    private fun resetLabel(serial: String) = L.t(
        if (card(serial)?.role == CardShares.Role.SHARED) R.string.card_share_sheets_rendre else R.string.card_share_sheets_reprendre,
    )

    /** Runs [work] off the main thread and tells its outcome. */
    private fun run(work: () -> CardShareFlow.Outcome) {
        onChange()
        activity.lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching(work).getOrElse { CardShareFlow.Outcome.Failed(it.message ?: it.javaClass.simpleName) }
            }
            when (outcome) {
                is CardShareFlow.Outcome.Done -> Notice.done(activity, outcome.message)
                is CardShareFlow.Outcome.Failed -> Notice.failed(activity, outcome.message)
            }
            onChange()
        }
    }

    private fun confirm(title: String, message: String?, action: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .setNegativeButton(R.string.recorder_cancel, null)
            .show()
    }

    fun receive(serial: String) = run { CardShareFlow.receive(activity, serial) }

    fun confirmSwitch(serial: String) {
        CardShareFlow.cannotSwitch()?.let { Notice.failed(activity, it); return }
        confirm(L.t(R.string.card_share_sheets_activer), CardShareFlow.label(activity, serial)) {
            run { CardShareFlow.switchTo(activity, serial) }
        }
    }

    /** Gives back a card lent to this phone, or takes the card back from the member holding it. */
    fun confirmRevoke(serial: String) {
        val card = card(serial) ?: return
        if (card.role == CardShares.Role.SHARED) {
            val owner = card.ownerName ?: card.sharedByName ?: L.t(R.string.card_share_un_membre)
            confirm(L.t(R.string.card_share_sheets_rendre), owner) {
                run { CardShareFlow.giveBack(activity, serial, owner).also { CardShareFlow.settleGiveBack(activity, serial, it) } }
            }
            return
        }
        val holder = card.holders.firstOrNull() ?: return
        confirm(L.t(R.string.card_share_sheets_reprendre), holder.name) {
            if (CardShareFlow.startTakeBack(activity, serial, holder.member)) run {
                CardShareFlow.takeBack(activity, serial, holder.member, holder.name)
                    .also { CardShareFlow.settleTakeBack(activity, serial, holder.member, it) }
            }
        }
    }

    /** Picks a member of the Conclave, checks the key the card will be sealed for, then shares. */
    fun share(serial: String) {
        val settings = AppSettings(activity)
        activity.lifecycleScope.launch {
            val members = withContext(Dispatchers.IO) {
                runCatching { MembresApi(ServerApi(settings.baseUrl, settings.deviceToken)).members().value }.getOrNull()
            }
            val others = members?.members?.filter { it.id != members.me }.orEmpty()
            if (others.isEmpty()) {
                Notice.failed(activity, L.t(R.string.card_share_membre_sans_cle))
                return@launch
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.card_share_sheets_a_qui)
                .setItems(others.map { it.name }.toTypedArray()) { _, which -> shareWith(serial, others[which].id, others[which].name) }
                .setNegativeButton(R.string.recorder_cancel, null)
                .show()
        }
    }

    private fun shareWith(serial: String, to: String, name: String) {
        activity.lifecycleScope.launch {
            val recipient = withContext(Dispatchers.IO) { CardShareFlow.recipient(activity, to) }
            val go = {
                if (CardShareFlow.startShare(activity, serial, to, name)) run {
                    CardShareFlow.share(activity, serial, to, name).also { CardShareFlow.settleShare(activity, serial, to, name, it) }
                }
            }
            when (recipient.step) {
                Approvals.Step.REFUSED -> Notice.failed(activity, recipient.problem ?: L.t(R.string.card_share_membre_sans_cle))
                Approvals.Step.ASK -> confirm(name, L.t(R.string.card_share_cle_non_verifiee)) {
                    recipient.`public`?.let { CardShareFlow.markVerified(activity, to, it) }
                    go()
                }
                Approvals.Step.GO -> go()
            }
        }
    }
}
