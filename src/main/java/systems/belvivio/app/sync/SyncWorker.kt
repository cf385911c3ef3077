/*
 * Runs one background sync pass as a WorkManager coroutine worker. It reads the trigger from the
 * input data and samples the phone's charge and network state once. It then runs every step in a
 * fixed order, each wrapped so its failure lands in a shared notes map that becomes one log line.
 * The recordings poll feeds notifyEvent, which either posts a notice through postEvent or parks a
 * ready transcript in a pending-title set kept as JSON in the sync-state preferences;
 * updatePendingTitles releases parked entries on later polls. The same preferences hold last-run
 * times, notified alert ids and announced version codes, which throttle steps across passes.
 */
package systems.belvivio.app.sync

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.AppUpdates
import systems.belvivio.app.ClientVersion
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.R
import systems.belvivio.app.ReleaseNotes
import systems.belvivio.app.admin.AdminActivity
import systems.belvivio.app.ask.AskIndexWorker
import systems.belvivio.app.audio.AgentNotices
import systems.belvivio.app.audio.DeviceApprovalNotices
import systems.belvivio.app.audio.KeyReleaseSync
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.membres.AssistantLogins
import systems.belvivio.app.membres.AssistantReadsSheet
import systems.belvivio.app.membres.InvitationNotices
import systems.belvivio.app.membres.ReadRequestsSync
import systems.belvivio.app.membres.WriteRequestsSync
import systems.belvivio.app.notices.FicheFocus
import systems.belvivio.app.push.ConclavePush
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.RecorderActivity
import systems.belvivio.app.recorder.RecorderEntry
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recorder.RecorderTransferWorker
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.recorder.stopOnCancel
import systems.belvivio.app.recordings.MergeWatch
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.recordings.Prefetch
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.settings.BackgroundWork
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.voix.InviteOutbox
import systems.belvivio.app.voix.VoiceInviteNotices

/**
 * The single background sync worker. One pass runs these steps, each isolated so one failure
 * never blocks the next:
 *
 *  - **`recordings`** — the server recordings poll and the notifications it produces.
 *  - **`recorder`** — Plaud pulls.
 *  - **`send`** — arms a pending text send ([RecorderPuller.armPendingSend]).
 *  - **`server`** — re-reads the account and posts power notices and server-down alerts.
 *  - **`push`**, **`invitations`** and the other notice steps.
 *  - **`cache`** — evicts expired offline entries ([OfflineStore]).
 *  - **`notices`** / **`update`** — recorder staleness and the app update notice.
 *
 * Each step's outcome is collected into one log line.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) :
  CoroutineWorker(appContext, params) {

  /**
   * Shared by every pass of this worker. It holds poll and recorder timestamps, notified alert
   * ids, the update check time and code, the pending-title JSON and the stale-notice mark. Writes
   * use apply(), so later reads in the same process see them at once even before they reach disk.
   */
  private val state: SharedPreferences =
    appContext.getSharedPreferences("conclave_sync_state", Context.MODE_PRIVATE)

  /** True once this pass has been promoted to foreground; it is only promoted once. */
  private var foreground = false

  /**
   * Runs on the IO dispatcher and always returns success, even when steps fail, so WorkManager
   * never retries a pass; failures only show in the notes and the log. The single now value
   * timestamps every step of the pass.
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    // With no trigger in the input data, the pass behaves as a periodic one.
    val trigger = inputData.getString(KEY_TRIGGER) ?: TRIGGER_PERIODIC
    val manual = trigger == TRIGGER_MANUAL
    val pollRun = trigger == TRIGGER_POLL
    val pollDue = trigger == TRIGGER_OPEN
    // A trigger made of the prefix followed by a device key yields that key, and any other trigger
    // yields null. Only the recorder key is compared below, where it sets forcedCardHint.
    val presenceTarget = if (trigger.startsWith(TRIGGER_PRESENCE_PREFIX)) trigger.removePrefix(TRIGGER_PRESENCE_PREFIX) else null
    // Taken once, so every policy decision in this pass sees the same charging and metered state,
    // even if that state changes during the pass.
    val phoneNow = SyncPolicy.Phone(now = now, charging = charging(), unmetered = unmetered())
    val notes = mutableMapOf<String, String>()

    // 0) Server — the recordings poll, run in the background when polling is enabled and
    //    due (or forced by a manual or poll trigger).
    val appContext = applicationContext
    // The window only feeds the next-sync estimate reported for the server and the recorder.
    val serverWindow = ConclaveSync.windowMinutes(appContext)
    val serverCadence = SyncSettings.pollEnabled(appContext)
    // For example, a 30-minute window gives 1,800,000 ms.
    val ownWindowMs = serverWindow * 60_000L
    // When polling is disabled, this step is skipped even for a manual pass. Otherwise manual and
    // poll triggers bypass the due check, and periodic, open and presence triggers poll only when
    // intranetDue accepts the last poll time and the configured minutes.
    if (serverCadence && (
        manual || pollRun || SyncPolicy.intranetDue(
          phoneNow,
          state.getLong(POLL_LAST, 0L),
          SyncSettings.pollMinutes(appContext),
        )
      )
    ) {
      val outcome = RecordingsPoller(appContext).poll(now)
      // The poll time is stored whether or not the poll succeeded, so a failed poll still counts
      // as the last poll for the next due check.
      state.edit().putLong(POLL_LAST, now).apply()
      // Each event gets the poll's title info for its id, or null when the poll carried none.
      for (event in outcome.events) notifyEvent(event, outcome.titles[event.id])
      if (outcome.changed) RecordingsPoller.notifyChanged()
      // This part runs only when the poll returned rows. The listed ids go to AudioImports.forget,
      // transcripts that became ready in this poll are queued for prefetch, and the ask index is
      // queued again.
      outcome.rows?.let { rows ->
        AudioImports.forget(applicationContext, rows.map { it.id }.toSet())
        val ready = outcome.events.filter {
          it.kind == RecordingsDiff.Kind.TRANSCRIPT_READY || it.kind == RecordingsDiff.Kind.DEEP_READY
        }
        Prefetch.enqueue(applicationContext, rows, ready.map { it.id })
        AskIndexWorker.enqueue(applicationContext)
      }
      // This runs after notifyEvent, so ids that had an event in this poll are skipped here.
      // shortWait then reads the set after any releases.
      updatePendingTitles(outcome)
      val shortWait = pendingTitles().isNotEmpty()
      // Transcriptions still running keep the short poll beat going.
      val running = outcome.running
      // With no running list, the transcribing notice is settled. Otherwise track decides, and a
      // true result asks for another poll in 2 minutes.
      if (running == null) {
        TranscribingNotice.settle(applicationContext, outcome.settled)
      } else if (TranscribingNotice.track(applicationContext, running, outcome.settled + outcome.idle)) {
        ConclaveSync.pollLater(applicationContext, 2L)
      }
      // Titles still awaited ask for a short beat; otherwise a poll period under 15 minutes
      // is scheduled explicitly.
      if (shortWait) ConclaveSync.pollLater(applicationContext, 2L)
      else if (SyncSettings.pollMinutes(appContext) < 15)
        ConclaveSync.pollLater(appContext, SyncSettings.pollMinutes(appContext).toLong())
      // The recordings note is set only when the poll step actually ran.
      notes["recordings"] = outcome.message
      // On a failure the last successful sync time is kept.
      SyncSettings.reportSync(
        appContext, "server",
        last = if (outcome.ok) now else lastOf("server"),
        next = now + ownWindowMs,
        note = outcome.message,
      )
    }

    // 0b) Text keys — deposit this phone's pending text key portions.
    runCatching { TextKeys(applicationContext).depositPending() }
      .onSuccess { if (it > 0) notes["texte-boite"] = it.toString() }
      .onFailure { notes["texte-boite"] = it.message ?: "error" }

    // Always false on a poll pass. A manual pass forces it true; otherwise deviceSyncAllowed
    // decides from the charging-only setting and the phone snapshot.
    val devices = (!pollRun) && (manual || SyncPolicy.deviceSyncAllowed(
      chargingOnly = SyncSettings.chargingOnly(applicationContext),
      phone = phoneNow,
    ))

    // 0b') Card shares. See [CardShareFlow].
    if (RecorderEntry.supported()) runCatching {
      // scheduledSync is true for poll and open triggers, and false for periodic, manual and
      // presence triggers.
      CardShareFlow.sync(applicationContext, manual = manual, scheduledSync = pollRun || pollDue)
    }.onFailure { notes["card-shares"] = it.message ?: "error" }

    // 1) Plaud — only with recorder keys present, and as the policy decides.
    if (devices && ConclaveSync.recorderEnabled(applicationContext) && RecorderEntry.supported()) {
      // A failure to read the key status is treated like having no keys: the recorder step is
      // skipped and no note is written.
      val keys = runCatching { RecorderKeyVault(applicationContext).status() }.getOrNull()
      if (keys != null) {
        // The progress callback is empty, so this worker learns the outcome only from the value
        // that run returns.
        val puller = RecorderPuller(applicationContext) { }
        // lastCheck is 0 on a manual pass, as if the recorder had never been checked. An open
        // trigger uses the card check time, and any other trigger uses RECORDER_LAST.
        val decision = SyncPolicy.recorderCheck(
          phone = phoneNow,
          presenceObserved = CompanionPresence.observed(applicationContext, "plaud"),
          presentNow = CompanionPresence.present(applicationContext, "plaud"),
          knownAddress = puller.lastAddress() != null,
          lastCheckAt = if (manual) 0L
          else if (pollDue) ConclaveSync.lastCardCheck(applicationContext)
          else state.getLong(RECORDER_LAST, 0L),
          presenceTriggered = presenceTarget == "plaud",
          opened = pollDue,
        )
        // A skip leaves RECORDER_LAST unchanged, so the next pass decides from the same last-check
        // time.
        if (decision == SyncPolicy.RecorderCheck.SKIP) {
          notes["recorder"] = "skip"
        } else {
          // Read once and captured by deferWave, so every recording in this pull is judged with
          // the same setting.
          val unfilteredBacklog = SyncSettings.recorderLargeOnChargeWifi(applicationContext)
          // The pull is told to stop when the worker itself is stopped. See [stopOnCancel].
          val out = stopOnCancel(stop = {
            puller.stop(L.t(R.string.sync_worker_synchro_arretee_par_android))
          }) {
            // onTransfer may fire many times, but goForeground promotes the worker at most once
            // per instance.
            puller.run(
              mode = RecorderPuller.Mode.PULL_NEW,
              foreground = manual,
              // The user's upload preference combined with the phone's current state.
              upload = SyncPolicy.uploadAllowed(SyncSettings.uploadMode(applicationContext), phoneNow, manual),
              options = RecorderPuller.Options(
                presetAddress = decision == SyncPolicy.RecorderCheck.DIRECT_CONNECT,
                // A manual pass scans without the short limit.
                scanMs = if (manual) null else SHORT_SCAN_MS,
                deferWave = { bytes -> SyncPolicy.recorderDeferred(bytes, unfilteredBacklog, phoneNow) },
                onTransfer = { goForeground(applicationContext.getString(R.string.sync_fg_recorder)) },
              ),
            )
          }
          // Stored after every pull that was not skipped, including pulls that failed or found the
          // recorder out of range.
          state.edit().putLong(RECORDER_LAST, now).apply()
          // Every pull result, including errors, is passed to RecorderAlerts.record.
          RecorderAlerts.record(applicationContext, out)
          // The recorder is recording right now: queue the transfer for after it.
          if (out.recordingNow) RecorderTransferWorker.enqueueAfterRecording(applicationContext)
          // Precedence: error text first, then stopped, out of range, unreadable list, pulled, and
          // finally the "nothing" line. For example, 3 pulled and 2 uploaded gives the pulled
          // string filled with 3 and 2.
          val line = out.error ?: when {
            out.stopped -> applicationContext.getString(R.string.recorder_sync_stopped)
            !out.inRange -> applicationContext.getString(R.string.sync_recorder_not_here)
            out.listUnread -> applicationContext.getString(R.string.sync_recorder_list_unread)
            out.pulled.isNotEmpty() ->
              applicationContext.getString(
                R.string.sync_recorder_pulled,
                out.pulled.size,
                out.uploaded,
              )
            else -> applicationContext.getString(
              R.string.sync_recorder_nothing,
              out.recordings.size,
            ) + if (out.deferred > 0)
              // For example, 5 recordings listed and 2 deferred gives the "nothing" line for 5
              // followed by the deferred line for 2. With 0 deferred, nothing is appended.
              applicationContext.getString(R.string.sync_recorder_deferred, out.deferred)
            else ""
          }
          // For example, a DIRECT_CONNECT decision produces "direct_connect: " followed by the
          // line.
          notes["recorder"] = "${decision.name.lowercase()}: $line"
          // The last time moves forward only when the recorder was in range and there was no
          // error; a stopped pull or an unreadable list still counts.
          SyncSettings.reportSync(
            appContext, "plaud",
            last = if (out.inRange && out.error == null) now else lastOf("plaud"),
            next = now + ownWindowMs,
            note = line,
          )
          // Only a pull that brought recordings posts a result, and it replaces the previous
          // result on the same slot.
          if (out.pulled.isNotEmpty()) notifyResult(line)
        }
      }
    }

    // 1b) Send — arm a pending text send, if any.
    if (RecorderEntry.supported() && RecorderPuller.armPendingSend(applicationContext)) notes["send"] = "armed"

    // 2) Server — account notices and server alerts.
    runCatching { serverNotices() }
      .onFailure { notes["server"] = it.message ?: "error" }

    // 3) Push.
    runCatching { ConclavePush.sync(applicationContext) }
      .onFailure { notes["push"] = it.message ?: "error" }

    // 4) Invitations.
    runCatching { InvitationNotices.run(applicationContext) }
      .onFailure { notes["invitations"] = it.message ?: "error" }

    // 4b) Voice contact invitations ([VoiceInviteNotices]).
    runCatching { VoiceInviteNotices.run(applicationContext) }
      .onFailure { notes["voix-invitations"] = it.message ?: "error" }

    // 4b') Queued voice invitations ([InviteOutbox]).
    runCatching { InviteOutbox.flushNow(applicationContext) }
      .onFailure { notes["voix-invitations-file"] = it.message ?: "error" }

    // 4c) Agent notices ([AgentNotices]).
    runCatching { AgentNotices.run(applicationContext) }
      .onFailure { notes["agents"] = it.message ?: "error" }

    // 4d) Device approvals ([DeviceApprovalNotices]).
    runCatching { DeviceApprovalNotices.run(applicationContext) }
      .onFailure { notes["approvals"] = it.message ?: "error" }

    // 4e) Read requests ([ReadRequestsSync]).
    runCatching { ReadRequestsSync.run(applicationContext) }
      .onFailure { notes["read-requests"] = it.message ?: "error" }

    // 4e') Write requests ([WriteRequestsSync]).
    runCatching { WriteRequestsSync.run(applicationContext) }
      .onFailure { notes["write-requests"] = it.message ?: "error" }

    // 4e'') Assistant read proposals ([AssistantReadsSheet]).
    runCatching { AssistantReadsSheet.run(applicationContext) }
      .onFailure { notes["assistant-reads"] = it.message ?: "error" }

    // 4e''b) Assistant logins ([AssistantLogins]).
    runCatching { AssistantLogins.run(applicationContext) }
      .onFailure { notes["assistant-logins"] = it.message ?: "error" }

    // 4f) Key releases ([KeyReleaseSync]).
    runCatching { KeyReleaseSync.run(applicationContext) }
      .onSuccess { summary -> if (summary != null) notes["key-release"] = summary }
      .onFailure { notes["key-release"] = it.message ?: "error" }

    // 4f') Recording merges ([MergeWatch]).
    runCatching { MergeWatch.check(applicationContext) }
      .onSuccess { summary -> if (summary != null) notes["merge"] = summary }

    // Auto-share ([AutoShareNotices]).
    runCatching { AutoShareNotices.run(applicationContext) }
      .onSuccess { summary -> if (summary != null) notes["auto-share"] = summary }
      .onFailure { notes["auto-share"] = it.message ?: "error" }

    // 5) Cache — evict expired offline entries.
    runCatching { OfflineStore.prune(applicationContext) }
      .onSuccess { if (it > 0) notes["cache"] = "$it evicted" }

    // 6) Local checks — recorder staleness and the update notice. Skipped on a poll pass.
    if (!pollRun) {
      runCatching { deviceNotices(phoneNow) }
        .onFailure { notes["notices"] = it.message ?: "error" }
      // At most hourly ([updateNotice]).
      runCatching { updateNotice(phoneNow) }
        .onFailure { notes["update"] = it.message ?: "error" }
    }

    // 7) Client version refusals.
    runCatching { ClientVersion.notifyIfRefused(applicationContext) }
      .onFailure { notes["client-version"] = it.message ?: "error" }

    // Noted only on a pass that is not a poll pass and where device sync was not allowed.
    if (!devices && !pollRun) notes["devices"] = "waiting for charge"
    // The network note is set only if the onNetworkBack call succeeds.
    if (!NetworkWatch.isOnline(applicationContext)) {
      // Look again as soon as a network returns rather than on the next fixed window.
      runCatching { ConclaveSync.onNetworkBack(applicationContext) }
        .onSuccess { notes["network"] = "waiting" }
    }

    // Covers all steps, including any recorder transfer, since now was taken at the start.
    val elapsed = System.currentTimeMillis() - now
    AppLog.append("Sync window ($trigger, $elapsed ms): $notes")
    Result.success()
  }

  /**
   * Without a refreshed account, the method returns before the power notices and server alerts.
   */
  private fun serverNotices() {
    val account =
      AccountStore.refresh(applicationContext).account ?: return
    // Failures of PowerNotices are swallowed here, so the server alerts below still run.
    runCatching { PowerNotices.run(applicationContext, account) }
    // Server-down alerts, each posted once.
    val seen = state.getStringSet(SERVER_NOTIFIED, emptySet()) ?: emptySet()
    // Only alerts of kind "server_down" whose ids are not already in the seen set are posted.
    val fresh = account.alerts.filter { it.kind == "server_down" && it.id !in seen }
    for (alert in fresh) {
      // The hash is masked to its lower 12 bits, giving ids from SERVER_ID_BASE to SERVER_ID_BASE
      // + 4095. For example, a hash of 0x12345 keeps 0x345 (837), which gives 385861.
      val id = SERVER_ID_BASE + (alert.id.hashCode() and 0xFFF)
      post("notify_server_down", "server_down", id, alert.title, alert.body ?: alert.title,
        Intent(applicationContext, AdminActivity::class.java))
    }
    if (fresh.isNotEmpty()) {
      // The union of old and new ids is cut to at most 50 before saving, which keeps the stored
      // set bounded; ids of alerts the account still carries are kept ahead of the rest. The write
      // happens only when something new was posted.
      state.edit().putStringSet(SERVER_NOTIFIED, (seen.sortedBy { id -> account.alerts.any { it.id == id } } + fresh.map { it.id }).toList().takeLast(50).toSet()).apply()
    }
  }

  /**
   * Both checks run only when the recorder is enabled and its key status can be read. A failed
   * read skips them silently.
   */
  private fun deviceNotices(phone: SyncPolicy.Phone) {
    if (ConclaveSync.recorderEnabled(applicationContext)) {
      val keys = runCatching { RecorderKeyVault(applicationContext).status() }.getOrNull()
      if (keys != null) {
        stale(phone)
        RecorderAlerts.check(applicationContext, now = phone.now)
      }
    }
  }

  /**
   * Compares the recorder's last good sync with the mark from the last stale notice, using
   * DeviceNotices.staleDue.
   */
  private fun stale(phone: SyncPolicy.Phone) {
    val last = lastOf("plaud")
    if (!DeviceNotices.staleDue(last, phone.now, state.getLong("stale_notified_plaud", 0L))) return
    post("notify_plaud_stale", "plaud_stale", RECORDER_STALE_ID,
      applicationContext.getString(R.string.notice_recorder_stale_title),
      applicationContext.getString(R.string.notice_recorder_stale_text, DeviceNotices.hoursSince(last, phone.now)),
      Intent(applicationContext, RecorderActivity::class.java))
    // The mark saved is the last sync time, not now. A later staleDue call therefore compares
    // against the sync it already warned about.
    state.edit().putLong("stale_notified_plaud", last).apply()
  }

  // "There is a new version": checked at most once an hour on a configured account, announced
  // once per version code. When background download is allowed, the APK is fetched in the same
  // pass and the notice says it is ready.
  private suspend fun updateNotice(phone: SyncPolicy.Phone) {
    val context = applicationContext
    val settings = AppSettings(context)
    if (!settings.isConfigured) return
    // 60 * 60_000 ms is one hour. The check time is stored before the network call, so a failed or
    // empty lookup also waits an hour.
    if (phone.now - state.getLong(UPDATE_LAST, 0L) < 60 * 60_000L) return
    state.edit().putLong(UPDATE_LAST, phone.now).apply()
    // A null release ends the check after the timestamp has been stored.
    val release = AppUpdates.latest(settings) ?: return
    AppUpdates.remember(settings, release)
    val seen = settings.updateLinesSeen
    if (
      // 481: this build's version code.
      AppUpdates.offersItself(release, 481, settings.updateOfferedCode) &&
      state.getInt(UPDATE_NOTIFIED, 0) < release.versionCode
    ) {
      // The download runs only when BackgroundWork allows it for this phone state. A failed
      // download is logged and leaves ready false, and the notice is still posted with the plain
      // title.
      val ready =
        if (BackgroundWork.shouldDownload(BackgroundWork.updateDownload(context), phone, true)) {
          runCatching { AppUpdates.download(context, settings, release) }
            .onFailure {
              AppLog.append("Update: background download of ${release.versionName} failed: ${it.message}")
            }.isSuccess
        } else false
      val title = context.getString(
        if (ready) R.string.notice_update_ready_title else R.string.notice_update_title,
        release.versionName,
      )
      // The body uses only release-note lines not yet seen. When those lines are blank, it falls
      // back to the generic update text.
      val body = ReleaseNotes.plain(AppUpdates.freshNotes(release.notes, seen)).takeIf { it.isNotBlank() }
        ?: context.getString(R.string.notice_update_text)
      val tap = Intent(context, MainActivity::class.java)
        .putExtra("systems.belvivio.app.extra.CHECK_UPDATE", true)
      post("notify_update_available", "update_available", UPDATE_ID, title, body, tap)
      // The seen lines, the offered code and the notified code are stored only after the post.
      // Until then, a later hourly check may announce the same version again.
      settings.updateLinesSeen = AppUpdates.seenWith(seen, release.notes)
      settings.updateOfferedCode = release.versionCode
      state.edit().putInt(UPDATE_NOTIFIED, release.versionCode).apply()
    }
  }

  /** When this source last produced a fresh result or a clear "nothing to do". */
  private fun lastOf(device: String): Long {
    // Reads lastSyncAt from the status that reportSync writes for the given source key.
    return SyncSettings.status(applicationContext, device).lastSyncAt
  }

  /**
   * WorkManager calls this when it needs a notification for the work. It gets the generic
   * "checking" text rather than the transfer text.
   */
  override suspend fun getForegroundInfo(): ForegroundInfo =
    foregroundInfo(Notifications.build(applicationContext, applicationContext.getString(R.string.sync_fg_checking)))

  /**
   * Promote this pass to foreground so the transfer survives the app being backgrounded.
   * Best-effort: if it is refused, the pass goes on and the reason is logged.
   */
  private fun goForeground(text: String) {
    // The flag is set before the attempt, so a refused promotion is not tried again in this pass.
    if (foreground) return
    foreground = true
    try {
      // get() blocks the calling thread until WorkManager has applied the foreground state or
      // failed.
      setForegroundAsync(
        foregroundInfo(Notifications.build(applicationContext, text)),
      ).get()
    } catch (error: Exception) {
      AppLog.append(
        "Sync: foreground unavailable (Card associated: ${CompanionPresence.observed(applicationContext, "plaud")}): ${error.message}",
      )
    }
  }

  /**
   * On API 29 and later, the connected-device foreground service type is declared. Older versions
   * use the constructor without a type. Both use the same notification id.
   */
  private fun foregroundInfo(notification: Notification): ForegroundInfo =
    if (Build.VERSION.SDK_INT >= 29)
      ForegroundInfo(
        4101,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
      )
    else ForegroundInfo(4101, notification)

  /** Posts the result of a finished transfer, always on the same slot. */
  private fun notifyResult(text: String) {
    // The title is the recorder title and the text is the status line from doWork. Tapping opens
    // MainActivity.
    val title = applicationContext.getString(R.string.recorder_title)
    post("notify_sync_result", "sync_result", RESULT_ID, title, text,
      Intent(applicationContext, MainActivity::class.java))
  }

  /**
   * Announces one poll event. A ready transcript without a real title yet is parked in the
   * pending set ([pendingTitles]) instead of being posted.
   */
  private fun notifyEvent(event: RecordingsDiff.Event, titleInfo: RecordingsDiff.TitleInfo? = null) {
    // Recap events are never parked. They are posted at once with the real title, then the fiche
    // title, then the generic untitled text.
    val recap = event.kind == RecordingsDiff.Kind.RECAP_READY || event.kind == RecordingsDiff.Kind.RECAP_FAILED
    if (recap) {
      return postEvent(event.copy(title =
        realTitle(event.id, titleInfo)
          ?: Recordings.ficheTitle(event.title.takeIf { it != event.id }, null)
          ?: UNTITLED))
    }
    // Only transcript-ready and deep-ready events look up a real title. Other kinds skip the
    // sealed-title lookup in this branch.
    val ready = event.kind == RecordingsDiff.Kind.TRANSCRIPT_READY || event.kind == RecordingsDiff.Kind.DEEP_READY
    val real = if (ready) realTitle(event.id, titleInfo) else null
    when {
      // The event's own title is stored as the fallback for when the wait runs out.
      ready && real == null -> pendingTitles(PendingChange.Add(event.id, event.kind, event.title))
      ready -> {
        // The id leaves the pending set before posting, so updatePendingTitles will not post it a
        // second time.
        pendingTitles(PendingChange.Remove(event.id))
        postEvent(event.copy(title = real ?: realTitle(event.id, titleInfo)
          ?: Recordings.ficheTitle(event.title.takeIf { it != event.id }, null)
          ?: UNTITLED))
      }
      else -> postEvent(event.copy(title = realTitle(event.id, titleInfo)
        ?: Recordings.ficheTitle(event.title.takeIf { it != event.id }, null)
        ?: UNTITLED))
    }
  }

  /**
   * The when covers every kind, so a new RecordingsDiff.Kind would stop this from compiling until
   * it gets a channel and text. Transcript-ready and deep-ready share one preference key and
   * channel.
   */
  private fun postEvent(event: RecordingsDiff.Event) {
    val ctx = applicationContext
    val (key, channel, text) = when (event.kind) {
      RecordingsDiff.Kind.TRANSCRIPT_READY ->
        Triple("notify_transcript_ready", "transcript_ready_quiet", ctx.getString(R.string.sync_event_ready))
      RecordingsDiff.Kind.DEEP_READY ->
        Triple("notify_transcript_ready", "transcript_ready_quiet", ctx.getString(R.string.sync_event_deep_ready))
      RecordingsDiff.Kind.LOW_QUALITY ->
        Triple("notify_transcript_low_quality", "transcript_low_quality", ctx.getString(R.string.sync_event_low_quality))
      RecordingsDiff.Kind.AUDIO_EXPIRING ->
        Triple("notify_audio_expiring", "audio_expiring", ctx.getString(R.string.sync_event_expiring))
      RecordingsDiff.Kind.SHARED_WITH_ME ->
        Triple("notify_shared", "shared_with_you", ctx.getString(R.string.sync_event_shared))
      RecordingsDiff.Kind.RECAP_READY ->
        Triple("notify_recap", "recap_ready", ctx.getString(R.string.sync_event_recap))
      RecordingsDiff.Kind.RECAP_FAILED ->
        Triple("notify_recap", "recap_ready", ctx.getString(R.string.sync_event_recap_failed))
    }
    // A confidential recording's title is never shown in a notification.
    val hidden = Vault.isConfidential(ctx, event.id)
    // For a confidential recording, the notification shows a fixed label and the intent gets a
    // null title.
    val shown = if (hidden) L.t(R.string.bell_enregistrement_confidentiel)
      else event.title.ifBlank { UNTITLED }
    // Recap events use their format sentence as the text; all other kinds use the kind's fixed
    // text.
    Notifications.post(
      ctx, key, channel, eventSlot(event.id, event.kind, event.docId), shown,
      recapSentence(event) ?: text,
      eventIntent(ctx, event, if (hidden) null else event.title, hidden),
      icon = if (event.kind == RecordingsDiff.Kind.SHARED_WITH_ME) R.drawable.ic_nav_shared
        else R.drawable.ic_notification,
    )
  }

  /**
   * The recording's real title: the poll's display title when present, else a sealed title,
   * read from [SealedTitles] while its signature still matches or opened afresh. Null when
   * none is known.
   */
  private fun realTitle(id: String, titleInfo: RecordingsDiff.TitleInfo?): String? {
    // A non-blank display title from the poll wins, and no sealed title is read.
    titleInfo?.displayTitle?.takeIf { it.isNotBlank() }?.let { return it }
    // Without a sealed signature there is nothing to open, so the result is null.
    val signature = titleInfo?.sealedSignature ?: return null
    // A cached title is only trusted while its signature matches the server's.
    val cached = runCatching { SealedTitles.load(applicationContext)[id] }.getOrNull()
      ?.takeIf { it.signature == signature }
    // A failed load or a mismatched signature falls through to open. A failed open yields null.
    val title = cached
      ?: runCatching { SealedTitles.open(applicationContext, listOf(id to signature))[id] }.getOrNull()
    // A blank opened title counts as no title.
    return title?.title?.takeIf { it.isNotBlank() }
  }

  // The waiting set: recording id → kind + time it was added, with the announcement's fallback
  // title, persisted as JSON in sync state. Entries older than two days are dropped.
  private fun pendingTitles(change: PendingChange? = null): Map<String, Pair<RecordingsDiff.Kind, Long>> {
    // Stored shape, for example {"r1":{"k":"TRANSCRIPT_READY","at":1000,"t":"Meeting"}}, where "t"
    // is optional.
    val raw = state.getString(PENDING_TITLES, null)
    val fallbacks = HashMap<String, String>()
    // Any parse failure, such as malformed JSON or an unknown kind name, empties the whole map.
    // The empty map is then saved back, which clears the stored set.
    val map = runCatching {
      JsonParser.parseString(raw ?: "{}").asJsonObject.entrySet().associate { (id, value) ->
        val obj = value.asJsonObject
        obj.get("t")?.takeIf { it.isJsonPrimitive }?.asString?.let { fallbacks[id] = it }
        // Enum names, never ordinals: the map persists across releases and processes.
        id to (RecordingsDiff.Kind.valueOf(obj.get("k").asString) to obj.get("at").asLong)
      }
    }.getOrDefault(emptyMap())
    val result = map.toMutableMap()
    // Set to the same map that an Add then extends, so updatePendingTitles sees fallbacks from the
    // most recent read.
    lastFallbacks = fallbacks
    val now = System.currentTimeMillis()
    // 48 * 60 * 60_000 ms is 172,800,000 ms. Older entries are dropped before the change is
    // applied.
    result.entries.removeAll { now - it.value.second > 48 * 60 * 60_000L }
    when (change) {
      is PendingChange.Add -> {
        // An Add stamps the current time, so adding an id that is already pending restarts its
        // wait.
        result[change.id] = change.kind to now
        fallbacks[change.id] = change.fallback
      }
      is PendingChange.Remove -> result.remove(change.id)
      null -> Unit
    }
    val json = JsonObject()
    for ((id, pending) in result) json.add(id, JsonObject().also { entry ->
      entry.addProperty("k", pending.first.name)
      entry.addProperty("at", pending.second)
      fallbacks[id]?.let { title -> entry.addProperty("t", title) }
    })
    // The set is written back on every call, including plain reads, so expired entries leave
    // storage as soon as the set is read.
    state.edit().putString(PENDING_TITLES, json.toString()).apply()
    return result
  }

  // Fallback title of every pending id, refreshed on every read of the pending set.
  private var lastFallbacks: Map<String, String> = emptyMap()

  /**
   * Called after the poll's events are handled. It posts parked transcripts whose real title has
   * arrived, or whose wait has run out.
   */
  private fun updatePendingTitles(outcome: RecordingsPoller.Outcome) {
    val pending = pendingTitles()
    if (pending.isEmpty()) return
    val fallbacks = lastFallbacks
    val now = System.currentTimeMillis()
    // The loop iterates over the snapshot read above. Each release calls pendingTitles again,
    // which rewrites storage without that id.
    for ((id, entry) in pending) {
      // An id with an event in this poll is handled by [notifyEvent].
      if (outcome.events.any { it.id == id }) continue
      // Once [TITLE_WAIT_MS] has passed without a real title, the fallback is posted.
      val title = outcome.titles[id]?.let { realTitle(id, it) }
        ?: if (now - entry.second < TITLE_WAIT_MS) continue
        else fallbacks[id]?.takeIf { it.isNotBlank() } ?: UNTITLED
      // The event is rebuilt from the stored kind, the id and the chosen title. All other fields
      // take their defaults.
      postEvent(RecordingsDiff.Event(entry.first, id, title))
      pendingTitles(PendingChange.Remove(id))
    }
  }

  /**
   * The key joins the id, the kind name and, when present, "#" and the document id. Its hash is
   * masked to 16 bits and added to EVENT_ID_BASE, giving ids from 4400 to 69935. The same event
   * replaces its earlier notice, while different kinds or documents get separate slots.
   */
  private fun eventSlot(id: String, kind: RecordingsDiff.Kind, docId: String? = null): Int =
    Companion.eventSlot(id, kind, docId)

  private fun post(key: String, channel: String, id: Int, title: String, text: String, intent: Intent) {
    Notifications.post(applicationContext, key, channel, id, title, text, intent)
  }

  /**
   * A null receiver returns the current sticky battery intent without registering anything. If
   * that intent is null, the phone is treated as not charging.
   */
  private fun charging(): Boolean {
    val battery = applicationContext.registerReceiver(
      null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
    ) ?: return false
    // Any non-zero plug type counts as charging.
    return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
  }

  private fun unmetered(): Boolean {
    val manager =
      applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false // no service: treat as metered
    // Only the active network is checked.
    return !manager.isActiveNetworkMetered
  }

  /**
   * Passed to pendingTitles to add or drop one id in the same read and write.
   */
  private sealed class PendingChange {
    data class Add(val id: String, val kind: RecordingsDiff.Kind, val fallback: String) : PendingChange()
    data class Remove(val id: String) : PendingChange()
  }

  /**
   * The trigger keys and values are read by doWork from the input data. UPDATE_NOTIFIED, UPDATE_ID
   * and RECORDER_LAST are public, so code outside this worker can refer to them.
   */
  companion object {
    const val KEY_TRIGGER = "trigger"
    const val TRIGGER_PERIODIC = "periodic"
    const val TRIGGER_MANUAL = "manual"
    /** A server poll pass. */
    const val TRIGGER_POLL = "poll"
    /** The app was opened. */
    const val TRIGGER_OPEN = "open"
    /** Prefix of a trigger naming a companion device that was seen. */
    const val TRIGGER_PRESENCE_PREFIX = "presence:"

    const val UPDATE_NOTIFIED = "update_notified_code"
    const val UPDATE_ID = 4_504
    const val RECORDER_LAST = "plaud_last_check"

    // How long a ready transcript waits for its real title before the fallback is posted.
    private const val TITLE_WAIT_MS = 10 * 60_000L
    /**
     * The scan limit for passes that are not manual, 5,000 ms.
     */
    private const val SHORT_SCAN_MS = 5_000L
    private const val PENDING_TITLES = "notif_titres_provisoires"
    private const val POLL_LAST = "recordings_last_poll"
    private const val SERVER_ID_BASE = 385_024
    private const val RESULT_ID = 4_301
    private const val EVENT_ID_BASE = 4_400
    private const val SERVER_NOTIFIED = "server_alerts_notified"
    private const val RECORDER_STALE_ID = 4_503
    private const val UPDATE_LAST = "update_last_check"

    // One sentence per recap format; a missing format reads as "cr".
    internal fun recapSentence(event: RecordingsDiff.Event): String? = when (event.kind) {
      // corrected takes precedence over format and always gives the corrected sentence.
      RecordingsDiff.Kind.RECAP_READY -> L.t(
        if (event.corrected) R.string.recap_ready_cr_corrected else when (event.format) {
          null, "cr" -> R.string.recap_ready_cr
          "synthese" -> R.string.recap_ready_synthese
          "decisions" -> R.string.recap_ready_decisions
          else -> R.string.recap_ready_other
        },
      )
      // Every kind other than the two recap kinds returns null, and postEvent then uses its own
      // text.
      RecordingsDiff.Kind.RECAP_FAILED -> L.t(R.string.recap_failed_doc)
      else -> null
    }

    // Where a notice sends: the recording's detail screen, focused on the document or version
    // the notice is about.
    internal fun eventIntent(ctx: Context, event: RecordingsDiff.Event, title: String?, confidential: Boolean): Intent =
      TranscriptActivity.intent(
        ctx, event.id, title, audioPath = null, segments = emptyList(),
        confidential = confidential,
      ).putExtra("systems.belvivio.app.extra.RECORDING_FROM_NOTICE", true).apply {
        // For recaps, the focus extra is always added, even when docId is null.
        val docId = event.docId
        when (event.kind) {
          RecordingsDiff.Kind.RECAP_READY, RecordingsDiff.Kind.RECAP_FAILED -> {
            putExtra("systems.belvivio.app.extra.RECORDING_FOCUS",
              FicheFocus.Document(docId).encode())
            // For example, id "r1", document "d9" and a finished recap give "document:r1:d9:done".
            // A failed recap ends in "failed".
            if (docId != null && !event.corrected)
              putExtra(
                "systems.belvivio.app.extra.RECORDING_NOTICE",
                "document:${event.id}:$docId:" +
                  if (event.kind == RecordingsDiff.Kind.RECAP_READY) "done" else "failed",
              )
          }
          // A deep-ready notice focuses the "deep" version. Other kinds open the recording without
          // any focus.
          RecordingsDiff.Kind.DEEP_READY -> putExtra(
            "systems.belvivio.app.extra.RECORDING_FOCUS",
            FicheFocus.Version("deep").encode(),
          )
          else -> Unit
        }
      }

    /**
     * A getter, so L.t is called on each access rather than once when the class loads.
     */
    private val UNTITLED: String
      get() = L.t(R.string.sync_worker_nouvel_enregistrement)

    // A stable notification id per recording, event kind and document.
    internal fun eventSlot(id: String, kind: RecordingsDiff.Kind, docId: String? = null): Int =
      EVENT_ID_BASE + ("$id#${kind.name}${docId?.let { "#$it" }.orEmpty()}".hashCode() and 0xFFFF)
  }
}
