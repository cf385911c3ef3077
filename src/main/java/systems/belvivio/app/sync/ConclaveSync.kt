/*
 * Turns app events into WorkManager runs of SyncWorker, so every sync goes through one worker and
 * differs only by its trigger input. A periodic run is armed at a window worked out by SyncPolicy
 * from the poll settings. One-off runs cover manual, app-open, presence, network-return and
 * delayed polls. Each one-off run has a unique work name, so duplicate triggers collapse by KEEP
 * or restart by REPLACE. A preference listener re-arms the periodic run whenever the cadence or
 * the recorder switch changes.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import systems.belvivio.app.recorder.RecorderEntry
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.settings.SyncSettings

/**
 * Schedules the sync worker: a recurring run at the configured window plus
 * one-off runs for manual, network-back, open, presence and delayed polls.
 */
object ConclaveSync {
    /**
     * Added to every request built here, so all sync work shares one tag.
     */
    const val TAG = "conclave-sync"
    const val UNIQUE_PERIODIC = "conclave-sync"
    const val UNIQUE_NOW = "conclave-sync-now"
    const val NETWORK_BACK = "conclave-sync-network-back"

    /**
     * A separate preferences file holds scheduler bookkeeping: the last scheduled window and the
     * last recorder check time.
     */
    const val STATE = "conclave_sync_state"
    private const val KEY_WINDOW = "window_minutes"

    /** Whether the recorder sync is switched on. */
    fun recorderEnabled(context: Context): Boolean =
        SyncSettings.recorderEnabled(context)

    fun setRecorderEnabled(context: Context, enabled: Boolean) {
        SyncSettings.prefs(context).edit().putBoolean("sync_plaud_enabled", enabled).apply()
    }

    /** Schedulable window for the current poll settings, in minutes. */
    fun windowMinutes(context: Context): Long {
        val enabled = SyncSettings.pollEnabled(context)
        val chosen = SyncSettings.pollMinutes(context)
        return SyncPolicy.windowMinutes(enabled, chosen)
    }

    /** (Re)arms the recurring work at the current window. Keeps the existing work when
     *  the window is unchanged and updates it otherwise. */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val wm = WorkManager.getInstance(app)
        val minutes = windowMinutes(app)
        val state = app.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        // A missing stored window reads as -1, so the first call always uses UPDATE. Example:
        // stored 60, settings now give 120, so UPDATE replaces the period; if they still give 60,
        // KEEP leaves the running schedule and its timing alone.
        val policy = if (state.getLong(KEY_WINDOW, -1L) == minutes)
            ExistingPeriodicWorkPolicy.KEEP else ExistingPeriodicWorkPolicy.UPDATE
        val request = PeriodicWorkRequestBuilder<SyncWorker>(minutes, TimeUnit.MINUTES)
            .addTag(TAG)
            .build()
        wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC, policy, request)
        // The window is stored only after enqueueing, so the next call compares against what was
        // actually scheduled.
        state.edit().putLong(KEY_WINDOW, minutes).apply()
    }

    /** An off-cadence manual run; a run already queued under the same name is kept. */
    fun runNow(context: Context) {
        enqueueOnce(context, UNIQUE_NOW, trigger = "manual")
    }

    /** Network-back: a poll gated on connectivity. KEEP, so repeated calls while one
     *  is pending add nothing. */
    fun onNetworkBack(context: Context) {
        // Not expedited, unlike enqueueOnce: the run waits for a connected network and reports
        // itself to the worker as a poll.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(workDataOf("trigger" to "poll"))
            .addTag(TAG)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(NETWORK_BACK, ExistingWorkPolicy.KEEP, request)
    }

    /** One-shot poll; a run already queued under the same name covers it. */
    fun pollNow(context: Context) {
        enqueueOnce(context, "conclave-poll-now", trigger = "poll")
    }

    /** A delayed poll under its own name. REPLACE, so a new call resets the delay of
     *  any poll still pending under that name. */
    fun pollLater(context: Context, minutes: Long, name: String = "conclave-poll-later") {
        // Example: pollLater(ctx, 15) followed by the same call five minutes later gives one run
        // about 20 minutes after the first call. A different name gives an independent timer.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInitialDelay(minutes, TimeUnit.MINUTES)
            .setInputData(workDataOf("trigger" to "poll"))
            .addTag(TAG)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
    }

    /** When the recorder was last checked: the later of the stored check time and the
     *  time of the last listing. */
    fun lastCardCheck(context: Context): Long {
        val state = context.applicationContext
            .getSharedPreferences(STATE, Context.MODE_PRIVATE).getLong("plaud_last_check", 0L)
        // A missing listing counts as 0, so with neither value stored the result is 0 and onOpen
        // always goes ahead.
        return maxOf(state, RecorderPuller.lastListing(context)?.at ?: 0L)
    }

    /** On app open, checks the recorder: at most every ten minutes, only when the
     *  recorder is enabled and no pull is in progress. */
    fun onOpen(context: Context) {
        if (!recorderEnabled(context)) return
        if (RecorderPuller.current() != null) return
        // The limit is 600,000 ms. Example: a check four minutes ago returns here, while one
        // eleven minutes ago enqueues a run.
        if (System.currentTimeMillis() - lastCardCheck(context) < 10 * 60 * 1000L) return
        enqueueOnce(context, "conclave-sync-open", trigger = "open")
    }

    /** A presence change for [device] triggers a run. */
    fun onPresence(context: Context, device: String) {
        // The name includes the device, so presence runs for different devices do not collapse
        // into one.
        enqueueOnce(context, "conclave-sync-presence-$device", trigger = "presence:$device")
    }

    /**
     * Expedited where quota allows, otherwise the run falls back to ordinary work instead of
     * failing. KEEP means a second call while the first is still pending is dropped.
     */
    private fun enqueueOnce(context: Context, name: String, trigger: String) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(workDataOf("trigger" to trigger))
            .addTag(TAG)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
    }

    /** The presence pairing screen for a device, or null before Android 12. */
    fun presencePairingIntent(context: Context, device: String): Intent? =
        if (!CompanionPresence.supported()) null
        else Intent(context, PresencePairingActivity::class.java).putExtra("device", device)

    /** The presence status line. */
    fun presenceSummary(context: Context, device: String): String =
        CompanionPresence.summary(context, device)

    /** Re-arms sync when preferences that change the cadence or the recorder switch change. */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Keys in the settings preferences. The last one is what setRecorderEnabled writes, so turning
     * the recorder on or off re-arms the schedule once listen() has run.
     */
    private val RESCHEDULE_ON = setOf(
        "recordings_poll_enabled", "recordings_poll_minutes",
        "sync_plaud_enabled",
    )

    /** Actions for the settings screen. */
    val settingsActions: SyncSettings.Actions = object : SyncSettings.Actions {
        // The object is named in full because a bare runNow inside this anonymous object would
        // resolve to this override and call itself forever; the same holds for the two below.
        override fun runNow(context: Context) = systems.belvivio.app.sync.ConclaveSync.runNow(context)

        override fun presencePairingIntent(context: Context, device: String) =
            systems.belvivio.app.sync.ConclaveSync.presencePairingIntent(context, device)

        override fun presenceSummary(context: Context, device: String): String =
            systems.belvivio.app.sync.ConclaveSync.presenceSummary(context, device)

        override fun recorderIntent(context: Context): Intent? =
            RecorderEntry.intent(context)

        override fun recorderSummary(context: Context): String =
            RecorderEntry.summary(context)
    }

    /**
     * Synchronized with the null check, so concurrent or repeated calls register at most one
     * listener.
     */
    @Synchronized
    fun listen(context: Context) {
        if (listener != null) return
        val app = context.applicationContext
        // The listener captures the application context, not the caller's, so it can outlive any
        // screen that called listen().
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in RESCHEDULE_ON) schedule(app)
        }
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly, and an unreferenced one could be collected and stop firing.
        listener = l
        SyncSettings.prefs(app).registerOnSharedPreferenceChangeListener(l)
    }
}
