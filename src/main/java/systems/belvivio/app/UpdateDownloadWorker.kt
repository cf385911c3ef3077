/*
 * Runs an app update download as background work, publishing each phase to UpdateDownload and
 * mirroring it in a foreground progress notification. doWork turns the input data into a release,
 * tries to go foreground, then loops over attempts. Each attempt lets AppUpdates.fastForward pick
 * and download a release, and its callbacks feed progress, mark verification and switch targets.
 * The fields target and lastPct are shared by doWork, those callbacks and getForegroundInfo, so
 * the notification names the release being fetched. Success or final failure removes the progress
 * notification and, only when UpdateDownload.watched is false, posts a separate outcome
 * notification.
 */
package systems.belvivio.app

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.ErrorText
import java.util.concurrent.CancellationException

/**
 * The unattended update download: foreground notification with progress,
 * then the outcome told by a notification when no screen is watching.
 *
 * A cut download retries while [UpdateDownload.retries] allows it, keeping
 * the partial file, with [UpdateDownload.backoffMs] between attempts.
 */
class UpdateDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Release being fetched now: null until doWork sets it from input data, replaced on each
     * target switch, and read by getForegroundInfo.
     */
    private var target: AppUpdates.Release? = null

    // Last whole percent shown, so the notification is only reposted when it changes.
    private var lastPct = -1

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Input that UpdateDownload.fromData cannot turn into a release ends the work at once as a
        // failure, before any notification or attempt.
        val release = UpdateDownload.fromData(inputData.keyValueMap) ?: return Result.failure()
        target = release
        var current = release
        // Latest known fraction, republished on retries and target switches
        // (null until progress is reported).
        var pct: Float? = null
        // Best-effort: failing to go foreground does not stop the download.
        try {
            // Starts with an indeterminate bar, because a null fraction without verification gives
            // maxProgress -1 in notification.
            setForeground(info(release, null, false))
        } catch (e: Exception) {
            AppLog.append("Update: foreground unavailable: ${e.message}")
        }
        val settings = AppSettings(ctx)
        // Counts failed attempts over the whole loop and is never reset, so switching to a newer
        // release does not restart the retry budget.
        var attempt = 0
        while (true) {
            // fastForward runs inside the retry, so each attempt may switch to
            // the latest release before downloading.
            try {
                val resolved = AppUpdates.fastForward(
                    current,
                    { AppUpdates.latest(settings) },
                    { r ->
                        AppUpdates.download(
                            ctx, settings, r,
                            onProgress = { pct = it; progress(r, it) },
                            onVerify = {
                                UpdateDownload.publish(UpdateDownload.Phase.Verifying(r))
                                notify(r, null, true)
                            }
                        )
                    },
                    onRelease = { r ->
                        current = r
                        target = r
                        UpdateDownload.publish(UpdateDownload.Phase.Running(r, pct))
                    }
                )
                // The resolved release may differ from the one in the input data when fastForward
                // switched targets.
                val (latest, file) = resolved
                UpdateDownload.publish(UpdateDownload.Phase.Done(latest, file.path))
                // Progress is cancelled before the outcome is told because the outcome uses
                // OUTCOME_ID and would otherwise sit beside a stale progress bar.
                Notifications.cancel(ctx, NOTIFICATION_ID)
                if (!UpdateDownload.watched) {
                    tell(
                        latest,
                        ctx.getString(R.string.notice_update_ready_title, latest.versionName),
                        ctx.getString(R.string.update_notice_ready_text)
                    )
                }
                return Result.success()
            } catch (e: Exception) {
                // Cancellation is rethrown untouched, so stopping the work is neither counted as
                // an attempt nor reported as a failure.
                if (e is CancellationException) throw e
                // Raised before the check, so the first failure asks UpdateDownload.retries with
                // attempt 1 and waits backoffMs(1).
                attempt++
                if (UpdateDownload.retries(e, attempt)) {
                    AppLog.append(
                        "Update: attempt $attempt for ${current.versionName} cut " +
                            "(${e.javaClass.simpleName} ${e.message}), the partial file is kept"
                    )
                    // Keeps the last known fraction during the backoff, so watchers do not fall
                    // back to an unknown percentage while the flag marks the pause.
                    UpdateDownload.publish(UpdateDownload.Phase.Running(current, pct, true))
                    delay(UpdateDownload.backoffMs(attempt))
                    // The next pass resumes with current, which may already be a release chosen by
                    // an earlier target switch.
                    continue
                }
                // A refusal from AppUpdates is shown with its own message; any other error, or a
                // refusal with a null message, is turned into text by ErrorText.exception.
                val reason = (e as? AppUpdates.UpdateRefused)?.message
                    ?: ErrorText.exception(
                        e,
                        L.t(R.string.update_prompt_mettre_jour_lapplication_mobile),
                        L.t(R.string.update_prompt_telephone)
                    )
                AppLog.append(
                    "Update: ${current.versionName} failed after $attempt attempt(s): " +
                        "${e.javaClass.simpleName} ${e.message}"
                )
                UpdateDownload.publish(UpdateDownload.Phase.Failed(current, reason))
                Notifications.cancel(ctx, NOTIFICATION_ID)
                if (!UpdateDownload.watched) {
                    tell(
                        current,
                        ctx.getString(R.string.update_notice_failed_title, current.versionName),
                        reason
                    )
                }
                return Result.failure()
            }
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // WorkManager may ask before doWork sets target, so this falls back to the input data and
        // then to a placeholder release of zero and empty values, and a notification can always be
        // built.
        val release = target
            ?: UpdateDownload.fromData(inputData.keyValueMap)
            ?: AppUpdates.Release(0, "", "", null, null, null)
        return info(release, null, false)
    }

    /**
     * Publishes the progress and updates the notification once per whole percent.
     */
    private fun progress(release: AppUpdates.Release, fraction: Float?) {
        UpdateDownload.publish(UpdateDownload.Phase.Running(release, fraction))
        // Example: 0.427 and 0.429 both give bucket 42, so only the first reposts; null maps to
        // -1, which equals the starting lastPct, so an early null report publishes but posts
        // nothing.
        val bucket = fraction?.let { (it * 100).toInt() } ?: -1
        if (bucket == lastPct) return
        lastPct = bucket
        notify(release, fraction, false)
    }

    /** Reposts the progress notification when notifications are enabled; failures are ignored. */
    private fun notify(release: AppUpdates.Release, fraction: Float?, verifying: Boolean) {
        val manager = NotificationManagerCompat.from(applicationContext)
        if (!manager.areNotificationsEnabled()) return
        runCatching { manager.notify(NOTIFICATION_ID, notification(release, fraction, verifying)) }
    }

    private fun notification(
        release: AppUpdates.Release,
        fraction: Float?,
        verifying: Boolean
    ): Notification {
        val ctx = applicationContext
        return Notifications.progress(
            context = ctx,
            title = ctx.getString(R.string.update_notice_title),
            text = ctx.getString(
                if (verifying) R.string.update_verifying_version
                else R.string.update_downloading_version,
                release.versionName
            ),
            done = when {
                // Verifying shows a full bar; a known fraction becomes a percent of 100; with
                // neither, done 0 and total -1 (an unknown size) are passed.
                verifying -> 100
                fraction != null -> (fraction * 100).toLong()
                else -> 0
            },
            total = if (verifying || fraction != null) 100 else -1,
            open = open(),
            icon = R.drawable.ic_notification_transfer
        )
    }

    /**
     * Foreground info for the progress notification, typed as data sync from Android Q on.
     */
    private fun info(
        release: AppUpdates.Release,
        fraction: Float?,
        verifying: Boolean
    ): ForegroundInfo {
        val note = notification(release, fraction, verifying)
        // Only Android Q and later take a foreground service type in ForegroundInfo; older
        // versions use the two-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, note)
        }
    }

    /**
     * NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP brings
     * an existing MainActivity forward instead of stacking another.
     */
    private fun open(): Intent =
        Intent(applicationContext, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.CHECK_UPDATE", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /**
     * The outcome told on its own id, separate from the progress notification.
     */
    private fun tell(release: AppUpdates.Release, title: String, text: String) {
        val ctx = applicationContext
        // The fixed OUTCOME_ID makes a later outcome replace an earlier one rather than
        // pile up.
        Notifications.post(
            context = ctx,
            key = "notify_update_available",
            channel = "update_available",
            id = OUTCOME_ID,
            title = title,
            text = text,
            intent = open()
        )
        AppLog.append(
            "Update: ${release.versionName} outcome told by notification (no screen watching)"
        )
    }

    companion object {
        /**
         * One id for the foreground notification and every progress repost, so each replaces the
         * last, and it is the id cancelled when the work ends.
         */
        const val NOTIFICATION_ID = 4107

        /**
         * Kept apart from NOTIFICATION_ID so cancelling the progress notification never removes
         * the outcome just posted.
         */
        private const val OUTCOME_ID = 4504
    }
}
