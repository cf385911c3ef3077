/*
 * Checks an admin setup's preparation in the background and tells the user when it is ready or
 * needs attention. doWork reads the saved stage, fetches the remote status, and picks an alert by
 * comparing it with the last recorded state. It posts that alert and records the new state.
 * schedule queues the next run five minutes later under one unique work name, so only one chain
 * exists.
 */
package systems.belvivio.app.enrol

import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.sync.Notifications

/**
 * Watches a space-admin setup that is being prepared and reports it with a
 * notification once it is ready or needs attention, so the space admin does
 * not have to keep the app open to know.
 *
 * It runs as a one-shot chain: each run re-arms itself while the setup is
 * still preparing (or the status could not be read), and stops once the setup
 * is ready and handed off, or no preparation is in flight any more.
 *
 * Notifications honour the per-channel switch [KEY_NOTIFY].
 */
class SetupWatchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val c = applicationContext
        // Nothing in flight: do not re-arm (the chain ends here).
        if (AdminSetup.stage(SetupStore.saved(c)) !== AdminSetup.Stage.PREPARING) return Result.success()
        // A null status means it could not be read; this skips every check and drops to the re-arm
        // at the end.
        val s = SetupClient.status(c)
        if (s != null) {
            // This uses the state recorded by the previous run, so it must come before markAlerted
            // below; null means nothing to post.
            val alert = AdminSetup.alert(SetupStore.alerted(c), s.state)
            if (s.state === AdminSetup.PairState.READY) {
                // Handoff counts as done if the handoff call returns a value now or the saved
                // setup already has handoffGone set.
                val handedOff = SetupClient.handoff(c) != null || SetupStore.saved(c).handoffGone
                if (!handedOff) {
                    // Ready but not handed off yet: keep re-checking until then.
                    schedule(c, again = true)
                    return Result.success()
                }
            }
            // The alert is posted before markAlerted, so the same state change does not yield a
            // second alert next run.
            if (alert != null) notify(c, alert, s)
            SetupStore.markAlerted(c, s.state)
            // Ready: done, stop. Only a new preparation re-arms this.
            if (s.state === AdminSetup.PairState.READY) return Result.success()
        }
        // Still preparing or the status could not be read: re-check later.
        schedule(c, again = true)
        return Result.success()
    }

    private fun notify(c: Context, alert: AdminSetup.Alert, s: AdminSetup.Status) {
        // Picks French or default text for the status message; a null message falls back to the
        // string resource.
        val fr = L.locale().language == "fr"
        val (title, text) = when (alert) {
            AdminSetup.Alert.READY -> L.t(R.string.admin_setup_notif_ready_title) to
                L.t(R.string.admin_setup_notif_ready_text)
            AdminSetup.Alert.NEEDS_SCREEN -> {
                L.t(R.string.admin_setup_prep_needs_screen) to
                    (s.message(fr) ?: L.t(R.string.admin_setup_prep_needs_screen_detail))
            }
            AdminSetup.Alert.FAILED ->
                L.t(R.string.admin_setup_prep_failed) to
                    (s.message(fr) ?: L.t(R.string.admin_setup_notif_failed_text))
        }
        // One tap back to the setup screen.
        val tap = Intent(c, AdminSetupActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        Notifications.post(c, KEY_NOTIFY, "sync_result", NOTIFICATION_ID, title, text, tap)
    }

    companion object {
        private const val WORK = "admin-setup-watch"
        private const val NOTIFICATION_ID = 4720
        /**
         * Delay in minutes before each run, both for a fresh schedule and for each re-arm.
         */
        private const val EVERY_MIN = 5L
        private const val KEY_NOTIFY = "notify_admin_setup"

        /** Schedule the one-shot. [again] (the condition still holds) APPENDs
         *  to the running work so it re-arms; otherwise REPLACE resets the
         *  timer on a fresh start/restore. */
        fun schedule(context: Context, again: Boolean = false) {
            val req = OneTimeWorkRequest.Builder(SetupWatchWorker::class.java)
                .setInitialDelay(EVERY_MIN, TimeUnit.MINUTES)
                .build()
            // APPEND_OR_REPLACE chains the new request after the running one, or replaces a failed
            // or cancelled chain. REPLACE cancels any pending run and restarts the five-minute
            // delay.
            val policy = if (again) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE
            // Enqueue errors are swallowed, so a failure here silently ends the chain.
            runCatching { WorkManager.getInstance(context).enqueueUniqueWork(WORK, policy, req) }
        }

        fun cancel(context: Context) {
            runCatching { WorkManager.getInstance(context).cancelUniqueWork(WORK) }
        }
    }
}
