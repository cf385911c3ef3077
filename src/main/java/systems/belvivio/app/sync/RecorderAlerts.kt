/*
 * record stores whatever one pull actually read into DeviceState, marks the device as contacted or
 * synced in CardContactStore when it was in range, then calls check and refreshes both widgets.
 * check judges battery and storage from the saved DeviceState readings, and the waiting count from
 * its argument, letting DeviceNotices decide what to post or cancel. Each decision returns a memo
 * that is written back to the conclave_sync_state preferences, so later runs see what was already
 * notified and do not repeat it.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.Intent

import systems.belvivio.app.R
import systems.belvivio.app.home.StatusWidget
import systems.belvivio.app.recorder.CardContactStore
import systems.belvivio.app.recorder.RecorderActivity
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.widget.ConclaveStatusWidget

// Turns what one recorder pull reported into saved device state and into the
// notifications worth raising (battery, storage, recordings waiting).
object RecorderAlerts {

    /**
     * Keys in the conclave_sync_state preferences holding the memos that check reads before each
     * decision and writes back after it.
     */
    private const val STORAGE_NOTIFIED = "plaud_storage_notified"
    private const val WAITING_SINCE = "plaud_waiting_since"
    private const val WAITING_NOTIFIED = "plaud_waiting_notified"
    // Step memos for the two battery warnings. They replace the old boolean
    // `charge_notified_plaud`, which is read once to seed LOW_STEP.
    private const val LOW_STEP = "plaud_low_step"
    private const val CHARGE_STEP = "plaud_charge_step"
    private const val LEGACY_CHARGE = "charge_notified_plaud"

    /**
     * Device id used as the DeviceState key; PresenceService compares against the same value.
     */
    private const val DEVICE = "plaud"

    // Notification ids.
    private const val LOW_ID = 4507
    /**
     * Charging and full notices both use this id, so one replaces the other rather than stacking.
     */
    private const val CHARGING_ID = 4508
    private const val STORAGE_ID = 4509
    private const val WAITING_ID = 4510

    /**
     * Saving must come before check, which reads battery and storage back from DeviceState rather
     * than from the outcome; only the waiting count is passed through directly.
     */
    fun record(context: Context, outcome: RecorderPuller.Outcome) {
        val app = context.applicationContext
        // Only values actually read this pass are saved: a failed conversation learns
        // nothing to overwrite a good reading with.
        outcome.battery?.let { DeviceState.saveBattery(app, DEVICE, it.level, it.charging) }
        outcome.storage?.let { DeviceState.saveStorage(app, DEVICE, it.free, it.total) }
        // Only a conversation that got far enough to ask says anything about the count.
        outcome.waiting?.let { DeviceState.saveWaiting(app, DEVICE, it) }
        // Settled only when the pass had no error and the listing was read; otherwise
        // the device is just noted as contacted.
        if (outcome.inRange) {
            if (outcome.error == null && !outcome.listUnread) {
                CardContactStore.synced(app)
            } else {
                CardContactStore.contact(app)
            }
            CardContactStore.send(app)
        }
        // A failure in the checks does not stop the widget refresh below.
        runCatching { check(app, outcome.waiting) }
        StatusWidget.refresh(app)
        // pending is null when this pass never got the count.
        ConclaveStatusWidget.note(app, pending = outcome.waiting)
    }

    // Judges from what was last read, so it can be re-run without a phone conversation.
    fun check(
        context: Context,
        waiting: Int? = null,
        now: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        // Nothing to judge while the key vault has no status.
        val ai = runCatching {
            RecorderKeyVault(app).status()
        }.getOrNull() ?: return

        val prefs = app.getSharedPreferences("conclave_sync_state", Context.MODE_PRIVATE)
        val open = Intent(app, RecorderActivity::class.java)

        // Battery is judged on every call, unlike storage below, which is skipped when no reading
        // was saved.
        DeviceState.battery(app, DEVICE).let { seen ->
            val memo = DeviceNotices.BatteryMemo(
                // Seed from the old boolean once: a dip already reported on under the
                // flag must not buzz again the moment it upgrades.
                low = prefs.getInt(LOW_STEP, if (prefs.getBoolean(LEGACY_CHARGE, false)) 20 else 0),
                charge = prefs.getInt(CHARGE_STEP, 0),
            )
            // The decision names at most one notice to post, which existing notices to clear, and
            // the memo to store next.
            val decision = DeviceNotices.battery(seen.level, seen.charging, memo)
            if (decision.clearLow) Notifications.cancel(app, LOW_ID)
            if (decision.clearCharge) Notifications.cancel(app, CHARGING_ID)
            when (decision.post) {
                DeviceNotices.BatteryNotice.LOW -> Notifications.post(
                    app, "notify_charge", "charge", LOW_ID,
                    title = app.getString(R.string.notice_charge_recorder_title),
                    text = app.getString(R.string.notice_charge_text, seen.level),
                    intent = open,
                )
                DeviceNotices.BatteryNotice.CHARGING -> Notifications.post(
                    app, "notify_charging", "charging", CHARGING_ID,
                    title = app.getString(R.string.notice_charging_title),
                    text = app.getString(R.string.notice_charge_text, seen.level),
                    intent = open,
                )
                DeviceNotices.BatteryNotice.FULL -> Notifications.post(
                    app, "notify_charging", "charging", CHARGING_ID,
                    title = app.getString(R.string.notice_charged_title),
                    text = app.getString(R.string.notice_charged_text),
                    intent = open,
                )
                null -> Unit
            }
            // Commit unconditionally: the seeding above must land even on the passes that
            // post nothing, or every upgrade re-fires whatever already buzzed.
            prefs.edit()
                .putInt(LOW_STEP, decision.memo.low)
                .putInt(CHARGE_STEP, decision.memo.charge)
                .remove(LEGACY_CHARGE)        // one read, then gone
                .apply()
        }

        // With no saved storage reading, neither the notice nor STORAGE_NOTIFIED is touched.
        DeviceState.storage(app, DEVICE)?.let { seen ->
            val decision = DeviceNotices.storage(
                free = seen.free,
                total = seen.total,
                notified = prefs.getBoolean(STORAGE_NOTIFIED, false),
            )
            if (decision.clear) Notifications.cancel(app, STORAGE_ID)
            if (decision.post) Notifications.post(
                app, "notify_storage", "storage", STORAGE_ID,
                title = app.getString(R.string.notice_storage_title),
                text = app.getString(
                    R.string.notice_storage_text,
                    DeviceNotices.storageLeftPct(seen.free, seen.total),
                ),
                intent = open,
            )
            // Stored on every pass, so the next run starts from the flag this decision returned.
            prefs.edit().putBoolean(STORAGE_NOTIFIED, decision.notified).apply()
        }

        // Unlike battery and storage, the count comes from the argument, so a call without one
        // passes null; a never-stored memo reads as since 0 and notified 0.
        val decision = DeviceNotices.waiting(
            count = waiting,
            now = now,
            memo = DeviceNotices.WaitingMemo(
                since = prefs.getLong(WAITING_SINCE, 0),
                notified = prefs.getInt(WAITING_NOTIFIED, 0),
            ),
        )
        if (decision.clear) Notifications.cancel(app, WAITING_ID)
        // The count feeds the plural text, so a post decision with a null count posts nothing,
        // while the memo below is still saved.
        if (decision.post && waiting != null) Notifications.post(
            app, "notify_waiting", "waiting", WAITING_ID,
            title = app.getString(R.string.notice_waiting_title),
            // Plural against the real count.
            text = app.resources.getQuantityString(
                R.plurals.notice_waiting_text, waiting, waiting,
            ),
            intent = open,
        )
        // Written unconditionally so the since time and notified count carry over to the next run.
        prefs.edit()
            .putLong(WAITING_SINCE, decision.memo.since)
            .putInt(WAITING_NOTIFIED, decision.memo.notified)
            .apply()
    }

}
