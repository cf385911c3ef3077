/*
 * Runs recorder-card transfers as WorkManager jobs: pulling sessions off the card, sending pending
 * sessions, and watching the card after a recording ends. The companion's enqueue functions pack
 * an action, session, transport, attempt or retry flag into a unique work request, and doWork
 * reads them back to route to upload, pull or afterRecording. While a pull or send runs, the
 * worker registers a callback with RecorderPuller that turns RecorderPuller.live into a throttled
 * progress notification under the same id used for the foreground info. Each path folds its report
 * into one " · "-joined message, and the send path leaves stillPending set so doWork can decide
 * whether to retry.
 */
package systems.belvivio.app.recorder

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.OfflineLabel
import systems.belvivio.app.R
import systems.belvivio.app.home.Recorders
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.sync.RecorderAlerts
import systems.belvivio.app.sync.SyncPolicy
import systems.belvivio.app.sync.TransferIcon
import systems.belvivio.app.ui.ErrorText
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Transferts de la carte enregistreuse (récupération, envoi, suivi de fin
 * d'enregistrement) exécutés par WorkManager.
 */
class RecorderTransferWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Builds the same live notification as foregroundInfo, so it shows RecorderPuller's current
     * state at the moment WorkManager asks.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(applicationContext.getString(R.string.sync_fg_recorder))

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // A request without an action fails outright, with no retry.
        val action = inputData.getString(KEY_ACTION) ?: return@withContext Result.failure()
        // 0 : aucune session précise.
        val sessionId = inputData.getLong(KEY_SESSION, 0L).takeIf { it > 0L }
        // The after-recording watch skips the foreground promotion and live callback below; it
        // promotes itself only once the card is found.
        if (action == ACTION_AFTER_RECORDING) {
            return@withContext afterRecording(ctx, inputData.getInt(KEY_ATTEMPT, 1))
        }
        try {
            // setForeground can throw when the system refuses a foreground service.
            setForeground(foregroundInfo(ctx.getString(R.string.sync_fg_recorder)))
        } catch (e: Exception) {
            // Le travail tourne quand même si la promotion au premier plan échoue.
            AppLog.append("Recorder: foreground unavailable: ${e.message}")
            unheld = true
        }
        // Notification live pendant le passage.
        val onLive: () -> Unit = { showLive() }
        // Registered before the transfer starts and removed in the finally below, so a failing or
        // cancelled transfer never leaves this worker's callback attached to RecorderPuller.
        RecorderPuller.onLive(onLive)
        var failed = false
        val message = try {
            if (action == ACTION_SEND) {
                upload(ctx, sessionId)
            } else {
                // ACTION_ONE maps to PULL_ONE and every other action, including ACTION_ALL and
                // ACTION_WHOLE, to PULL_NEW; only ACTION_WHOLE also sets wholeCard.
                pull(
                    ctx,
                    if (action == ACTION_ONE) RecorderPuller.Mode.PULL_ONE else RecorderPuller.Mode.PULL_NEW,
                    sessionId,
                    RecorderPuller.Transport.of(inputData.getString(KEY_TRANSPORT)),
                    action == ACTION_WHOLE,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so WorkManager sees the stop instead of a reported failure.
            throw e
        } catch (e: Throwable) {
            // Toute autre défaillance est rapportée au lieu d'interrompre le travail.
            failed = true
            ErrorText.exception(
                e,
                L.t(R.string.recorder_transfer_worker_transferer_enregistrements_carte),
                L.t(R.string.update_prompt_telephone),
            )
        } finally {
            RecorderPuller.offLive(onLive)
        }
        // stillPending is only set by upload, so pull actions always end in success; a send job
        // retries only when KEY_RETRY was set, which enqueueSendWhenOnline does.
        RecorderPuller.report(message, failed)
        // Relance seulement pour l'envoi en attente, au plus 20 essais.
        if (inputData.getBoolean(KEY_RETRY, false) && stillPending > 0 &&
            runAttemptCount < 20
        ) Result.retry() else Result.success()
    }

    /** Avancement affiché strictement croissant par clé : la barre ne recule pas. */
    private fun forward(key: String, done: Long, total: Long): Long {
        // With no known total the raw count passes through. Example with total 200: shown holds
        // 0.5 and done is 80, so ratio is max(0.4, 0.5) = 0.5 and 100 is returned; done above
        // total clamps to 1.0.
        if (total <= 0L) return done
        val totalD = total.toDouble()
        val ratio = maxOf(done / totalD, shown[key] ?: 0.0).coerceIn(0.0, 1.0)
        shown[key] = ratio
        return (ratio * totalD).toLong()
    }

    /**
     * Time of the last posted notification, used with lastStep for throttling.
     */
    private var lastProgress = 0L
    private var lastStep: String? = null
    /**
     * Per run: set by upload and read by doWork's retry decision.
     */
    private var stillPending = 0
    /** Set when the system refused the foreground service: a pull then takes only what fits. */
    private var unheld = false
    /**
     * Highest ratio shown per "session:step" key, so a new step or session starts from its own
     * zero.
     */
    private val shown = HashMap<String, Double>()

    private fun showLive() {
        // Nothing is posted until RecorderPuller has published a live state.
        val live = RecorderPuller.live ?: return
        val now = System.currentTimeMillis()
        // Coalescence : pas plus d'une notification par 400 ms pour une même étape.
        val key = "${live.step}:${live.transport}"
        // Example: download updates at 0, 150 and 500 ms post at 0 and 500 only; a change of step
        // or transport always posts at once.
        if (key == lastStep && now - lastProgress < 400L) return
        lastProgress = now
        lastStep = key
        val manager = NotificationManagerCompat.from(applicationContext)
        // Notify failures are swallowed so the progress display can never fail the transfer.
        if (manager.areNotificationsEnabled()) {
            runCatching { manager.notify(NOTIFICATION_ID, liveNotification(live)) }
        }
    }

    /**
     * A null live state yields the preparation text with no progress.
     */
    private fun liveNotification(
        live: RecorderPuller.Companion.Live?,
    ): Notification {
        val ctx = applicationContext
        // Divides by 1,048,576, so 5,242,880 bytes reads "5.0 Mo"; the decimal separator follows
        // L.locale().
        fun megas(bytes: Long) = "%.1f Mo"
            .format(L.locale(), bytes / 1_048_576.0)
        val total = live?.total ?: 0L
        // Progress goes through forward, so the bar and the percentage never move backwards within
        // a step.
        val shownDone = if (live != null) forward("${live.sessionId}:${live.step}", live.done, total) else 0L
        // Example: shownDone 50 of total 200 gives 25; empty when the total is unknown.
        fun pct() = if (total > 0) " ${L.percent((shownDone * 100 / total).coerceIn(0L, 100L))}" else ""
        // Unknown step names fall through to the generic transfer text.
        val text = when (live?.step) {
            null -> L.t(R.string.recorder_transfer_worker_preparation)
            "queued" -> L.t(R.string.recorder_transfer_worker_attente_carte)
            "connect" -> L.t(R.string.recorder_transfer_worker_connexion_carte)
            "search" -> L.t(R.string.recorder_transfer_worker_recherche_carte)
            "download" -> L.t(R.string.recorder_transfer_worker_recuperation, pct()) +
                (if (total > 0) L.t(
                    R.string.recorder_transfer_worker_sur,
                    megas(shownDone),
                    megas(total),
                ) else "")
            "upload" -> L.t(R.string.recorder_transfer_worker_envoi_conclave, pct()) +
                (if (total > 0) L.t(
                    R.string.recorder_transfer_worker_sur,
                    megas(shownDone),
                    megas(total),
                ) else "")
            else -> L.t(R.string.recorder_transfer_worker_transfert)
        }
        // Only download and upload pass real progress; other steps pass zero for both values.
        val progress = live?.step == "download" || live?.step == "upload"
        val icon = TransferIcon.icon(
            TransferIcon.stage(live?.step, live?.transport),
        )
        // Tapping opens MainActivity; SINGLE_TOP reuses the instance already on top instead of
        // stacking another.
        return Notifications.progress(
            ctx,
            cardTitle(ctx),
            text,
            if (progress) shownDone else 0L,
            if (progress) total else 0L,
            Intent(ctx, MainActivity::class.java).addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            icon,
        )
    }

    private fun cardTitle(ctx: Context): String {
        // Only the first linked recorder names the notification; with none linked or no label, the
        // generic recorder title is used.
        val serial = Recorders.linked(ctx).firstOrNull()?.serial
        return (serial?.let { CardShareFlow.label(ctx, it) })
            ?: ctx.getString(R.string.recorder_title)
    }

    /**
     * The notification comes from RecorderPuller.live; sharing NOTIFICATION_ID with showLive lets
     * live updates replace the foreground notification.
     */
    private fun foregroundInfo(text: String): ForegroundInfo {
        val notification = liveNotification(RecorderPuller.live)
        // From Q on, the foreground service declares both the data-sync and connected-device
        // types.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Handed to every RecorderPuller as its step callback in all three paths.
     */
    private fun progress(step: String) {}  // l'avancement passe par la notification live

    /// Suivi de fin d'enregistrement : récupère les nouvelles sessions et se
    /// replanifie tant que la carte enregistre encore ou est occupée.
    private suspend fun afterRecording(ctx: Context, attempt: Int): Result {
        val trigger = RecorderPuller(ctx) { step -> progress(step) }
        // Upload permission depends on the current time and whether the active network is
        // unmetered.
        val phone = SyncPolicy.Phone(System.currentTimeMillis(), false, unmetered(ctx))
        val report = stopOnCancel({ trigger.stop(L.t(R.string.recorder_transfer_worker_travail_annule)) }) {
            // New sessions are pulled either way; sending them also needs the upload mode to allow
            // it on this network.
            val allowUpload = SyncPolicy.uploadAllowed(SyncSettings.uploadMode(ctx), phone)
            // Unlike pull, this run passes onBattery false.
            trigger.run(
                RecorderPuller.Mode.PULL_NEW,
                foreground = false,
                upload = allowUpload,
                options = RecorderPuller.Options(
                    trigger.lastAddress() != null,
                    8000L,
                    onFound = {
                        runCatching { setForegroundAsync(foregroundInfo("")).get() }
                    },
                ),
            )
        }
        RecorderAlerts.record(ctx, report)
        AppLog.append(
            "Recorder: after-recording watch $attempt: in range ${report.inRange}," +
                " recording ${report.recordingNow}, pulled ${report.pulled.size}," +
                " sent ${report.uploaded}"
        )
        // While the card is busy or still recording, the watch reschedules itself with attempt + 1
        // instead of returning retry; the chain ends when keepWatchingRecording refuses the
        // attempt number.
        if (report.busy || report.recordingNow) {
            enqueueAfterRecording(ctx, attempt + 1)
        } else if (report.pulled.isNotEmpty()) {
            RecorderPuller.report(ctx.getString(R.string.recorder_sync_pulled, report.pulled.size))
        }
        // Always success, even when a later attempt was scheduled.
        return Result.success()
    }

    private fun unmetered(ctx: Context): Boolean {
        // A missing connectivity service counts as metered, which denies Wi-Fi-only uploads.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return !manager.isActiveNetworkMetered
    }

    private fun upload(ctx: Context, sessionId: Long?): String {
        // Offline, the card is never contacted; stillPending = 1 makes a retry-enabled send try
        // again later.
        if (!NetworkWatch.isOnline(ctx)) {
            stillPending = 1
            return OfflineLabel.text(RecorderPuller.lastIntranetOkAt(ctx)).also { RecorderPuller(ctx).noteWaiting(it) }
        }
        // Any exception or a null status ends the send with an error message and leaves
        // stillPending at 0, so no retry follows.
        val serial = runCatching { RecorderKeyVault(ctx).status()?.serial }.getOrNull()
            ?: return ctx.getString(
                R.string.recorder_sync_error,
                L.t(R.string.recorder_transfer_worker_cle_carte_absente),
            )
        // The destructured stillPending shadows the field, hence the explicit this on the next
        // line.
        val (uploaded, stillPending, error) =
            RecorderPuller(ctx) { step -> progress(step) }.uploadPending(serial, sessionId)
        this.stillPending = stillPending
        // Anything sent triggers a delayed ConclaveSync poll.
        if (uploaded > 0) ConclaveSync.pollLater(ctx, 2)
        val text = ctx.getString(R.string.recorder_sync_sent, uploaded)
        val pending = ctx.getString(R.string.recorder_sync_pending, stillPending)
        // Example: 2 sent, 1 pending and no error give the sent and pending texts joined by " · ".
        return listOfNotNull(
            text,
            if (stillPending > 0) pending else null,
            error?.let { ctx.getString(R.string.recorder_sync_error, it) },
        ).joinToString(" · ")
    }

    private suspend fun pull(
        ctx: Context,
        mode: RecorderPuller.Mode,
        sessionId: Long?,
        transport: RecorderPuller.Transport,
        wholeCard: Boolean = false,
    ): String {
        // Pull passes onBattery true; the transport and wholeCard choice come from the request
        // data.
        val puller = RecorderPuller(ctx) { step -> progress(step) }
        // Without the foreground service, the recordings that do not fit the detached run's budget
        // (SyncPolicy.withoutForeground, in list order) wait for a later wave.
        val taken = ArrayList<Long>()
        val defer: (Long) -> Boolean = { size -> unheld && (SyncPolicy.withoutForeground(taken + size).size == taken.size).also { if (!it) taken += size } }
        val report = stopOnCancel({ puller.stop(L.t(R.string.recorder_transfer_worker_travail_annule)) }) {
            puller.run(
                mode,
                foreground = true,
                onlySession = sessionId,
                options = RecorderPuller.Options(deferWave = defer, wifiTransport = transport, wholeCard = wholeCard),
            )
        }
        RecorderAlerts.record(ctx, report)
        // Seeing the card mid-recording starts the after-recording watch at attempt 1, whose KEEP
        // policy keeps an existing watch from being duplicated.
        if (report.recordingNow) {
            enqueueAfterRecording(ctx)
        }
        // Passage réussi à portée de la carte : compte comme une synchro manuelle.
        if (report.inRange && report.error == null) {
            val now = System.currentTimeMillis()
            SyncSettings.reportSync(ctx, "plaud", now, now, "manual")
        }
        // Precedence: busy, then stopped, then recording with nothing pulled, then out of range,
        // then unread list, and finally the pulled count.
        val summary = if (report.busy) {
            ctx.getString(R.string.recorder_sync_busy)
        } else if (report.stopped) {
            // Arrêt demandé : on dit quand même ce qui a déjà été récupéré.
            val pulledText = ctx.getString(R.string.recorder_sync_pulled, report.pulled.size)
            listOfNotNull(
                if (report.pulled.isNotEmpty()) pulledText else null,
                ctx.getString(R.string.recorder_sync_stopped),
            ).joinToString(" · ")
        } else when {
            report.recordingNow && report.pulled.isEmpty() ->
                ctx.getString(R.string.recorder_sync_recording)
            !report.inRange -> ctx.getString(R.string.recorder_sync_not_here)
            report.listUnread ->
                ctx.getString(R.string.sync_recorder_list_unread)
            else -> ctx.getString(R.string.recorder_sync_pulled, report.pulled.size)
        }
        val sentText = if (report.uploaded > 0)
            ctx.getString(R.string.recorder_sync_sent, report.uploaded)
        else null
        val pendingText = if (report.pendingUploads > 0)
            ctx.getString(R.string.recorder_sync_pending, report.pendingUploads)
        else null
        // A card error reads as the offline label when the phone has no network.
        val syncError = report.error?.let {
            if (!NetworkWatch.isOnline(ctx)) {
                // Hors réseau, l'erreur cède la place au libellé hors ligne.
                OfflineLabel.text(RecorderPuller.lastIntranetOkAt(ctx))
            } else {
                ctx.getString(R.string.recorder_sync_error, it)
            }
        }
        // Null parts are dropped, so an empty summary slot never leaves a stray separator.
        return listOfNotNull(summary, sentText, pendingText, syncError).joinToString(" · ")
    }

    companion object {
        /**
         * ACTION_ALL has no branch of its own and falls into doWork's PULL_NEW default.
         */
        const val ACTION_ONE = "one"
        const val ACTION_ALL = "all"
        const val ACTION_SEND = "send"
        /** Suivi de fin d'enregistrement ([afterRecording]). */
        const val ACTION_AFTER_RECORDING = "after_recording"
        /** Récupération de toute la carte. */
        const val ACTION_WHOLE = "whole"

        /**
         * Three separate unique names keep manual transfers, send retries and after-recording
         * watches from replacing each other.
         */
        private const val UNIQUE = "plaud_transfer"
        private const val UNIQUE_RETRY = "plaud_upload_retry"
        private const val UNIQUE_AFTER_RECORDING = "plaud_after_recording"
        private const val KEY_ACTION = "action"
        private const val KEY_SESSION = "session"
        private const val KEY_ATTEMPT = "attempt"
        private const val KEY_TRANSPORT = "transport"
        private const val KEY_RETRY = "retry"
        private const val NOTIFICATION_ID = 4102

        fun enqueue(
            context: Context,
            action: String,
            sessionId: Long? = null,
            transport: RecorderPuller.Transport = RecorderPuller.Transport.AUTO,
            after: Boolean = false,
        ) {
            // The queued state is marked before scheduling, whichever policy then applies.
            RecorderPuller.markQueued()
            val request = OneTimeWorkRequestBuilder<RecorderTransferWorker>()
                .setInputData(workDataOf(
                    KEY_ACTION to action,
                    KEY_SESSION to (sessionId ?: 0L),
                    KEY_TRANSPORT to transport.name,
                ))
                // Sur quota épuisé, le travail part en travail ordinaire.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(context.applicationContext)
                // KEEP : un passage déjà en file n'est pas doublé ; `after`
                // enchaîne plutôt celui-ci derrière.
                .enqueueUniqueWork(
                    UNIQUE,
                    if (after) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
                    request,
                )
        }

        /** Envoi des enregistrements en attente dès que le réseau voulu par le
         *  mode d'envoi est disponible ; relancé tant qu'il en reste. */
        fun enqueueSendWhenOnline(context: Context) {
            val mode = SyncSettings.uploadMode(context)
            // In manual mode nothing is scheduled at all.
            if (mode == SyncPolicy.UploadMode.MANUAL) return
            // Wi-Fi mode waits for an unmetered network; any other automatic mode accepts any
            // connection.
            val network = if (mode == SyncPolicy.UploadMode.WIFI) NetworkType.UNMETERED
            else NetworkType.CONNECTED
            val request = OneTimeWorkRequestBuilder<RecorderTransferWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
                .setInputData(workDataOf(
                    KEY_ACTION to ACTION_SEND, KEY_SESSION to 0L, KEY_RETRY to true,
                ))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP allows only one pending send chain at a time.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_RETRY,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /** Suivi de fin d'enregistrement : nouvel essai trois minutes plus
         *  tard, tant que la politique de synchro le permet. */
        fun enqueueAfterRecording(context: Context, attempt: Int = 1) {
            // The sync policy decides from the attempt number alone whether watching continues.
            if (!SyncPolicy.keepWatchingRecording(attempt)) return
            val builder = OneTimeWorkRequestBuilder<RecorderTransferWorker>()
                .setInitialDelay(3, TimeUnit.MINUTES)
            val request = builder.setInputData(workDataOf(KEY_ACTION to ACTION_AFTER_RECORDING, KEY_ATTEMPT to attempt)).build()
            // Later attempts are enqueued from inside the running watch, where KEEP would drop
            // them; APPEND_OR_REPLACE queues them behind it instead. The first attempt uses KEEP
            // so an active watch is not doubled.
            val policy = if (attempt > 1)
                ExistingWorkPolicy.APPEND_OR_REPLACE
            else
                ExistingWorkPolicy.KEEP
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_AFTER_RECORDING, policy, request)
        }
    }
}
