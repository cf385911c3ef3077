/*
 * Runs one recorder transfer at a time in list, pull-new or pull-one mode, and reports text
 * through the progress callback. run gets a token from the shared STOP gate and keeps it so stop
 * can target that transfer. It hands the work to runLocked, then in finally releases the token and
 * resets the companion's batch, approval and live state. Companion fields are shared by every
 * instance, so the one-transfer rule and the reset apply across the whole process.
 *
 * runLocked finds the Card over Bluetooth, opens a RecorderSession, reads its state and lists
 * its sessions; pulls go over the Wi-Fi leg when useWifi allows it, the rest over Bluetooth,
 * each one archived through RecorderStore; then the pending uploads are sent. Uploads seal the
 * audio for the readers the key-pinning vault accepts, or hold it back with a reason.
 */
package systems.belvivio.app.recorder

import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.agenda.CalendarHint
import systems.belvivio.app.audio.AgentApproval
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.EncryptionPolicy
import systems.belvivio.app.audio.HybridKeys
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.audio.NanoBench
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.ProcessingLog
import systems.belvivio.app.home.DeviceNames
import systems.belvivio.app.notes.CoffreLexiqueFlow
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.SyncPolicy
import systems.belvivio.app.sync.TranscribingNotice
import systems.belvivio.app.ui.ErrorText

class RecorderPuller(context: Context, private val progress: (String) -> Unit = {}) {

    enum class Mode {
        LIST,
        PULL_NEW,
        PULL_ONE
    }

    /**
     * AUTO leaves the choice to useWifi, which looks at size, settings and deletes; BLUETOOTH and
     * WIFI force or forbid Wi-Fi.
     */
    enum class Transport {
        AUTO,
        BLUETOOTH,
        WIFI;

        companion object {
            /** The transport with this name, in any case; [AUTO] when none matches. */
            fun of(name: String?): Transport =
                values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: AUTO
        }
    }

    /**
     * With every default left in place, this describes a background poll on AUTO with the default
     * scan. The default deferWave always returns false, so nothing is deferred, and onTransfer
     * does nothing.
     */
    data class Options(
        /** Connect straight to the last known address rather than scanning first. */
        val presetAddress: Boolean = false,
        /** Scan override in ms; null keeps the default scan. */
        val scanMs: Long? = null,
        /** Whether a recording of this many bytes waits for a later wave (charger, Wi-Fi). */
        val deferWave: (bytes: Long) -> Boolean = { false },
        /** Fires when a pull is about to start. */
        val onTransfer: () -> Unit = {},
        val wifiTransport: Transport = Transport.AUTO,
        /** Force a whole-card drain. */
        val wholeCard: Boolean = false,
        /** Fires once the Card is found. */
        val onFound: () -> Unit = {},
    )

    /**
     * Only inRange is required. Every other field defaults to empty, zero, false or null, so
     * Outcome(false) is a complete out-of-range result.
     */
    data class Outcome(
        val inRange: Boolean,
        val pulled: List<String> = emptyList(),
        val uploaded: Int = 0,
        val pendingUploads: Int = 0,
        val recordings: List<DeviceRecording> = emptyList(),
        val battery: RecorderProtocol.BatteryInfo? = null,
        val storage: RecorderProtocol.StorageInfo? = null,
        val waiting: Int? = null,
        val autoSync: Long? = null,
        /** What the transfer moved. */
        val bytes: Long = 0L,
        val transferSeconds: Double = 0.0,
        val error: String? = null,
        /** Whether a failed attempt is worth another try. */
        val retryable: Boolean = false,
        val busy: Boolean = false,
        val deferred: Int = 0,
        val recordingNow: Boolean = false,
        val stopped: Boolean = false,
        val listUnread: Boolean = false,
    ) {
        // This is null when transferSeconds is zero or negative, which avoids dividing by zero.
        // For example, 3,000,000 bytes over 2.0 seconds gives 1,500,000.0.
        val bytesPerSecond: Double? get() = if (transferSeconds > 0) bytes / transferSeconds else null
    }

    /** A session the device reported, matched against the local cache. */
    data class DeviceRecording(
        val info: RecorderProtocol.SessionInfo,
        val stored: Boolean,
        val recordingNow: Boolean
    )

    /** Where and why the Wi-Fi leg stopped. */
    private class WifiStop(
        val step: WifiLeg.Step,
        val cause: String,
        val elapsedMs: Long,
        val refused: Boolean = false,
        val networkLost: Boolean = false,
        val note: String? = WifiLeg.note(step),
        val fatal: Boolean = false,
    )

    /**
     * The set removed is filled as sessions are emptied, and done starts true when targets is
     * empty.
     */
    private class Emptying(
        val targets: Set<Long> = emptySet(),
        val sizes: Map<Long, Long> = emptyMap(),
        val opensWifi: Boolean = false
    ) {
        /** Starts done when there is nothing to empty. */
        var done = targets.isEmpty()

        /** Session ids removed so far. */
        val removed = mutableSetOf<Long>()
    }

    /**
     * Everything the fast local transcript pass needs for one unencrypted upload; collected during
     * the loop and handled only after all uploads.
     */
    internal class NanoTodo(
        val serial: String,
        val sid: Long,
        val manifest: JsonObject,
        val recordingId: String,
        val audio: File,
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val store = RecorderStore(File(appContext.filesDir, "plaud/store"))

    /** Jeton du transfert en cours, `null` hors transfert. */
    @Volatile private var run: Long? = null

    companion object {
        private const val KEY_ADDRESS = "last_address"
        private const val KEY_EMPTY_TRIED = "card_emptying_tried"
        private const val KEY_INTRANET_OK_AT = "intranet_ok_at"
        private const val KEY_LISTING = "last_listing"
        private const val PREFS = "plaud_note"
        const val SHORT_MS = 3000L
        const val WIFI_MIN_BYTES = 4194304L

        @Volatile private var lastBatch: TransferBatch.Batch? = null

        // The bound forms of the run's steps, as the decompiled callbacks (RunLockedOverWifi,
        // DeviceRecordingHandler, SessionInfoHandler) call them.
        internal fun save(totalBytes: Ref.LongRef, totalSeconds: Ref.DoubleRef, puller: RecorderPuller, keys: RecorderDeviceKeys, session: Ref.ObjectRef<RecorderSession>, link: RecorderBleLink, saved: MutableList<String>, sessionId: Long, payload: ByteArray, via: String, startedAt: String, seconds: Double, restarts: Int) =
            puller.runLockedSave(totalBytes, totalSeconds, puller, keys, session, link, saved, sessionId, payload, via, startedAt, seconds, restarts)

        internal fun pullRecording(puller: RecorderPuller, session: Ref.ObjectRef<RecorderSession>, totalBytes: Ref.LongRef, totalSeconds: Ref.DoubleRef, keys: RecorderDeviceKeys, link: RecorderBleLink, saved: MutableList<String>, recording: DeviceRecording) =
            puller.runLockedPull(puller, session, totalBytes, totalSeconds, keys, link, saved, recording)

        @Suppress("UNCHECKED_CAST")
        internal fun pullSession(byName: Map<*, *>, puller: RecorderPuller, transfer: RecorderWifiTransfer, save: Function6<*, *, *, *, *, *, *>, seen: Set<*>, info: RecorderProtocol.SessionInfo) =
            puller.onWifiRoundInfo(byName as Map<Long, RecorderWifi.FileEntry>, transfer, save as (Long, ByteArray, String, String, Double, Int) -> Unit, seen as MutableSet<Long>, info)

        /**
         * One stop token is shared by every caller, so requestStop and stopping always consult the
         * same state.
         */
        private val STOP = TransferStop()

        /**
         * Iterating this list walks a snapshot, so a listener may call offLive on itself while
         * being notified.
         */
        private val liveListeners = CopyOnWriteArrayList<() -> Unit>()

        /**
         * Each of these fields is volatile, so a write on one thread is visible to readers on
         * others; each is written separately, not as a group.
         */
        @Volatile var wifiNext = false
        @Volatile var batch = 0
        @Volatile var batchItems: List<TransferBatch.Item> = emptyList()
        @Volatile var batchFinished: Set<Long> = emptySet()
        @Volatile var batchToken = 0L
        @Volatile var askingApproval = false
        @Volatile var wifiNote: String? = null

        /**
         * A concurrent key set, so threads can add and remove session ids without locking.
         */
        val sealedSessions: MutableSet<Long> = ConcurrentHashMap.newKeySet()

        /** The current transfer status; every change is passed on to the live listeners. */
        @Volatile
        var live: Live? = null
            /**
             * Listeners fire on every assignment, even when the value is unchanged. runCatching
             * keeps one throwing listener from skipping the rest.
             */
            internal set(value) {
                field = value
                liveListeners.forEach { runCatching { it() } }
            }

        /**
         * Written only through report, which keeps lastFailed consistent with it.
         */
        @Volatile var lastResult: String? = null
            private set
        @Volatile var lastFailed = false
            private set

        /**
         * Arm a send for when the phone is back online if the upload policy
         * allows it for the recordings still pending. Returns whether it was
         * armed; any failure counts as not armed.
         */
        @JvmStatic
        fun armPendingSend(context: Context): Boolean = runCatching {
            // The companion has no instance store, so one is built over the app's files directory.
            val store = RecorderStore(File(context.applicationContext.filesDir, "plaud/store"))
            // For example, 3 manifests of which 2 summarise as pending passes 2 to the policy.
            val waiting = store.manifests().count { store.summary(it).pending }
            if (SyncPolicy.armSend(waiting, SyncSettings.uploadMode(context))) {
                RecorderTransferWorker.enqueueSendWhenOnline(context)
                true
            } else false
        }.getOrDefault(false)

        /** The manifests sorted oldest first. */
        fun oldestFirst(manifests: List<JsonObject>): List<JsonObject> =
            manifests.sortedBy { it.get("sid")?.asLong ?: 0L }

        fun requestStop(reason: String): Boolean {
            val requested = STOP.request(reason)
            // Re-publish the current status so listeners notice the stop.
            if (requested) live = live
            return requested
        }

        /**
         * True while the stop token holds a reason.
         */
        fun stopping(): Boolean = STOP.requested() != null

        fun onLive(listener: () -> Unit) {
            liveListeners.add(listener)
        }

        fun offLive(listener: () -> Unit) {
            liveListeners.remove(listener)
        }

        /** When [markQueued] last stamped a queued status. */
        @Volatile private var queuedAt = 0L

        /**
         * Show a queued status until the worker reports, unless a status is
         * already live.
         */
        fun markQueued() {
            // A worker status already in place is never overwritten, and queuedAt is stamped only
            // when the queued status is set.
            if (live != null) return
            queuedAt = System.currentTimeMillis()
            live = Live(step = "queued")
        }

        /**
         * How long the current status has been queued. Null unless the status
         * is still queued.
         */
        internal fun queuedFor(): Long? =
            live?.takeIf { it.step == "queued" }?.let { System.currentTimeMillis() - queuedAt }

        /**
         * The live status, or null once a queued one has gone unanswered for
         * more than two minutes.
         */
        fun current(): Live? {
            // For example, queued at t and read at t+130000 gives null, though the field keeps its
            // value. Statuses other than queued never expire here.
            val status = live
            return if (status == null ||
                status.step == "queued" && System.currentTimeMillis() - queuedAt > 120_000L
            ) null else status
        }

        /** Record the outcome line; an empty text clears it. */
        fun report(text: String, failed: Boolean = false) {
            // For example, report("", true) clears the line and leaves lastFailed false.
            lastResult = text.ifEmpty { null }
            lastFailed = failed && lastResult != null
            // Listeners are called even though live is unchanged, so they re-read the outcome.
            liveListeners.forEach { runCatching { it() } }
        }

        /** What the device listed last, as persisted; null if none or unreadable. */
        @JvmStatic
        fun lastListing(context: Context): Listing? = runCatching {
            val prefs = context.applicationContext.getSharedPreferences("plaud_note", Context.MODE_PRIVATE)
            // This return leaves lastListing itself, because the runCatching lambda is inline.
            val json = prefs.getString("last_listing", null) ?: return null
            val o = JsonParser.parseString(json).asJsonObject
            Listing(
                serial = o.get("serial").asString,
                at = o.get("at").asLong,
                items = o.getAsJsonArray("items").map {
                    // Fields sid and size are required, and a missing one turns the whole listing
                    // into null; now defaults to false.
                    it.asJsonObject.let { i ->
                        Listed(i.get("sid").asLong, i.get("size").asLong, i.get("now")?.asBoolean ?: false)
                    }
                }
            )
        }.getOrNull()

        /** When the intranet was last reached, as persisted; 0 if never. */
        @JvmStatic
        fun lastIntranetOkAt(context: Context): Long =
            context.applicationContext.getSharedPreferences("plaud_note", Context.MODE_PRIVATE)
                .getLong("intranet_ok_at", 0L)

        data class Listed(val sessionId: Long, val size: Long, val recordingNow: Boolean)

        data class Listing(val serial: String, val at: Long, val items: List<Listed>)

        /**
         * The step value "queued" is the one markQueued and current treat specially; done and
         * total start at 0.
         */
        data class Live(
            val step: String,
            val sessionId: Long? = null,
            val done: Long = 0,
            val total: Long = 0,
            val transport: String? = null,
            val sealing: Boolean = false
        )
    }

    // The busy Outcome is returned before the try block, so a rejected call never reaches the
    // finally cleanup and cannot clear the state of the transfer that is already running.
    fun run(
        mode: Mode,
        foreground: Boolean,
        onlySession: Long? = null,
        upload: Boolean = true,
        onFound: () -> Unit = {},
        options: Options = Options()
    ): Outcome {
        // Un seul transfert à la fois : sans jeton, un autre est déjà en cours.
        val token = STOP.begin() ?: return Outcome(
            inRange = false,
            error = L.t(R.string.recorder_puller_transfert_est_deja_cours),
            busy = true
        )
        // Kept here so stop() can pass this same token to STOP.request; it is cleared again in
        // finally.
        run = token
        try {
            return runLocked(mode, foreground, onlySession, upload, onFound, options)
        } finally {
            // This runs even when runLocked throws. Batch items, finished sessions, the approval
            // flag and live are companion fields, so leaving them set would show up in the next
            // transfer's view.
            STOP.end(token)
            run = null
            batchItems = emptyList()
            batchFinished = emptySet()
            askingApproval = false
            live = null
        }
    }

    /**
     * Demande l'arrêt du transfert en cours.
     *
     * @return `false` s'il n'y a aucun transfert en cours ou si la demande n'a pas été prise
     */
    fun stop(reason: String): Boolean {
        // The volatile field is read once, so the null check and the request use the same token
        // even if the transfer ends in between.
        val current = run ?: return false
        return STOP.request(reason, current)
    }

    /**
     * One transfer: find the Card, open the session, read its state and list, pull what is new
     * (Wi-Fi leg first when allowed, then Bluetooth), then send what waits. Out of range gives
     * Outcome(false); a failure after the Card was found gives inRange with the error.
     */
    private fun runLocked(
        mode: Mode,
        foreground: Boolean,
        onlySession: Long?,
        upload: Boolean,
        onFound: () -> Unit,
        options: Options,
    ): Outcome {
        val keys = RecorderKeyVault(appContext).deviceKeys()
            ?: return Outcome(false, error = L.t(R.string.recorder_puller_aucune_cle_carte))
        val link = RecorderBleLink(appContext, RunLockedLink(this))
        val totalBytes = Ref.LongRef()
        val totalSeconds = Ref.DoubleRef()
        val saved = mutableListOf<String>()
        try {
            if (!link.bluetoothReady()) return Outcome(false, error = L.t(R.string.recorder_puller_bluetooth_coupe))
            live = Live("scan")
            val known = lastAddress()
            val found = (if (options.presetAddress && known != null) link.remote(known) else null)
                ?: link.scan(keys.serial, options.scanMs ?: 20_000L, known, if (foreground) 8_000L else 0L)
                ?: return Outcome(false)
            prefs.edit().putString(KEY_ADDRESS, found.device.address).apply()
            onFound()
            options.onFound()
            live = Live("connect")
            link.connect(found.device)
            val session = Ref.ObjectRef<RecorderSession>()
            session.element = RecorderSession(link, keys, found.adv.protocolVersion ?: 20, RunLockedSession(this))
            session.element.start()
            val state = runCatching { session.element.state() }.getOrNull()
            val battery = runCatching { session.element.battery() }.getOrNull()
            val storage = runCatching { session.element.storage() }.getOrNull()
            val autoSync = runCatching { session.element.setting(RecorderProtocol.SETTING_AUTO_SYNC) }.getOrNull()
            val recordingNow = state?.kind == "recording"
            val listed = try {
                session.element.sessions().map {
                    DeviceRecording(it, store.manifestFile(keys.serial, it.sessionId).isFile,
                        recordingNow && state?.sessionId == it.sessionId)
                }
            } catch (e: RecorderException) {
                say("List failed: ${e.message}")
                return Outcome(true, battery = battery, storage = storage, autoSync = autoSync,
                    recordingNow = recordingNow, listUnread = true)
            }
            saveListing(keys.serial, listed)
            val open = listed.filter {
                !it.stored && !it.recordingNow && it.info.size > 0 && !store.isDeleted(keys.serial, it.info.sessionId)
            }
            if (mode == Mode.LIST) {
                return Outcome(true, recordings = listed, battery = battery, storage = storage,
                    waiting = open.size, autoSync = autoSync, recordingNow = recordingNow)
            }
            val candidates = open.filter { onlySession == null || it.info.sessionId == onlySession }
                .let { if (mode == Mode.PULL_ONE) it.take(1) else it }
            // A deferred recording waits for a later wave, unless the whole card is asked for.
            val deferred = if (options.wholeCard) emptyList() else candidates.filter { options.deferWave(it.info.size) }
            val wanted = candidates - deferred.toSet()
            skippedRecent(listed, keys.serial, emptySet()).forEach(RunLockedSkipped(this))
            // A press within ten minutes of the last batch continues it (TransferBatch.next).
            val now = System.currentTimeMillis()
            val current = TransferBatch.next(lastBatch, wanted.map { TransferBatch.Item(it.info.sessionId, it.info.size) }, now, now)
            lastBatch = current
            batch = current.items.size
            batchToken = current.token
            batchItems = current.items
            batchFinished = current.finished
            val stopped = Ref.BooleanRef()
            if (wanted.isNotEmpty()) options.onTransfer()
            val save = RunLockedOverWifi(totalBytes, totalSeconds, this, keys, session, link, saved)
            val emptying = emptyingFor(keys.serial, listed)
            val overWifi = if (useWifi(session.element, wanted, options.wifiTransport, emptying.targets.isNotEmpty())) {
                pullOverWifi(session.element, keys, wanted.map { it.info }, save, emptying) { link.alive }
            } else emptySet()
            val overBluetooth = wanted.filter { it.info.sessionId !in overWifi }
            if (overBluetooth.isNotEmpty() && !link.alive) link.reconnect(found.device).also { session.element.start() }
            val pull = DeviceRecordingHandler(this, session, totalBytes, totalSeconds, keys, link, saved)
            val left = STOP.each(overBluetooth) { pull(it) }
            runLockedStoppedBefore(stopped, this, left)
            val (sent, pending, why) = if (upload) uploadPending(keys.serial, onlySession.takeIf { mode == Mode.PULL_ONE })
            else Triple(0, store.manifests().count { store.summary(it).pending }, null)
            why?.let(::say)
            return Outcome(
                inRange = true, pulled = saved.toList(), uploaded = sent, pendingUploads = pending,
                recordings = listed, battery = battery, storage = storage,
                waiting = open.size - saved.size, autoSync = autoSync,
                bytes = totalBytes.element, transferSeconds = totalSeconds.element,
                deferred = deferred.size, recordingNow = recordingNow, stopped = stopped.element,
            )
        } catch (e: RecorderException) {
            say("Transfer failed: ${e.message}")
            return Outcome(saved.isNotEmpty() || link.alive, pulled = saved.toList(), error = e.message,
                retryable = e is RecorderTimeout || e is RecorderTransferError,
                bytes = totalBytes.element, transferSeconds = totalSeconds.element)
        } finally {
            link.close()
        }
    }


    /** Reports a stop between files when recordings are left on the recorder. */
    private fun runLockedStoppedBefore(stopped: Ref.BooleanRef, puller: RecorderPuller, left: List<*>) {
      // Nothing left on the recorder means no stop is reported and the flag stays as it was.
      if (left.isEmpty()) return
      stopped.element = true
      puller.say("Stopped between files (${STOP.requested()}): ${left.size} left on the recorder for the next transfer")
    }


    /** Saves one pulled recording, records it in the current batch and reports size and rate. */

    private fun runLockedSave(totalBytes: Ref.LongRef, totalSeconds: Ref.DoubleRef, puller: RecorderPuller, keys: RecorderDeviceKeys, session: Ref.ObjectRef<RecorderSession>, link: RecorderBleLink, saved: MutableList<String>, sessionId: Long, payload: ByteArray, via: String, startedAt: String, seconds: Double, restarts: Int) {
      // Totals go into the caller's holders, so they add up across every recording of the run.
      totalBytes.element += payload.size
      totalSeconds.element += seconds
      val store = puller.store
      val serial = keys.serial
      val rsa = keys.rsa
      val keyId = keys.keyId
      val channels = session.element.channels
      val oggAudio = session.element.oggAudio
      // Null when the device info has no firmware entry.
      val firmware = link.deviceInfo.get("firmware") as String?
      val handshake = session.element.handshake
      // The protocol version falls back to 20 without a handshake. The rate divides bytes by
      // seconds floored at 0.001, so a zero duration still gives a finite number.
      val manifest = store.writeRecording(
          serial,
          sessionId,
          payload,
          rsa,
          keyId,
          channels,
          oggAudio,
          firmware,
          if (handshake != null) handshake.protocolVersion else 20,
          RecorderStore.Transfer(via, startedAt, RecorderStore.utcNow(), restarts, payload.size / Math.max(seconds, 0.001)),
          mapOf<String, String>(
              "app" to "systems.belvivio.app",
              "version" to "0.1.480",
              "platform" to ("android ${Build.VERSION.RELEASE}"),
              "mtu" to link.mtu.toString()
          )
      )
      val summary = puller.store.summary(manifest)
      saved.add(sessionId.toString())
      // A new set is assigned instead of mutating the old one, so a Batch built earlier keeps its
      // own snapshot.
      batchFinished = batchFinished + sessionId
      lastBatch = TransferBatch.Batch(
          batchItems,
          batchFinished,
          batchToken,
          System.currentTimeMillis()
      )
      // The serial and last pull time go to SyncSettings' preferences, not to prefs.
      SyncSettings.prefs(puller.appContext).edit()
          .putString("plaud_serial", keys.serial)
          .putLong("plaud_last_pull_at", System.currentTimeMillis())
          .apply()
      val builder = StringBuilder()
      // Only the first 16 characters of the SHA-256 are shown.
      val line = builder.append(
          L.t(
              R.string.recorder_puller_saved_over_bytes_sha256,
              sessionId,
              via,
              summary.bytes,
              summary.sha256?.take(16)
          )
      )
      // For example, 2,097,152 bytes in 4.0 s gives "4.0 s, 512.0 KiB/s".
      val rate = "%.1f s, %.1f KiB/s".format(seconds, payload.size / 1024.0 / Math.max(seconds, 0.001))
      puller.say(line.append(rate).toString())
    }


    /** Pulls one recording over Bluetooth, reporting progress, and saves it. */

    private fun runLockedPull(puller: RecorderPuller, session: Ref.ObjectRef<RecorderSession>, totalBytes: Ref.LongRef, totalSeconds: Ref.DoubleRef, keys: RecorderDeviceKeys, link: RecorderBleLink, saved: MutableList<String>, recording: DeviceRecording) {
      val sessionId = recording.info.sessionId
      puller.say("Pulling $sessionId (${recording.info.size} bytes)")
      val startedAt = RecorderStore.utcNow()
      val started = System.nanoTime()
      // The last byte count reported, kept across callbacks of the progress lambda.
      val reported = Ref.LongRef()
      live = Live("download", sessionId, 0L, recording.info.size, "ble")
      val result = session.element.pullSession(
          sessionId,
          recording.info.size
      ) { done: Long, total: Long ->
        // Report every 256 KiB and at the end.
        if (done - reported.element >= 262_144L || done == total) {
          reported.element = done
          live = Live("download", sessionId, done, total, "ble")
          // max(1, total) keeps a zero-size session from dividing by zero.
          puller.say("$sessionId: ${100 * done / Math.max(1L, total)}% ($done/$total)")
        }
        Unit
      }
      // The duration comes from nanoTime, so changes to the wall clock do not skew the rate.
      runLockedSave(
          totalBytes, totalSeconds, puller, keys, session, link, saved, sessionId, result.payload,
          "ble", startedAt, (System.nanoTime() - started) / 1e9, result.restarts,
      )
    }


    /**
     * Decide whether this sync may use Wi-Fi for [transport]. [wanted] is what is about to move;
     * in Auto a recording of 4 MiB or more, or pending deletes, decide for Wi-Fi.
     */

    private fun useWifi(
        session: RecorderSession,
        wanted: List<DeviceRecording>,
        transport: Transport = Transport.AUTO,
        deletes: Boolean = false,
    ): Boolean {
      // With nothing to move and no deletes, there is no reason to set up Wi-Fi.
      if (wanted.isEmpty() && !deletes) return false
      if (transport == Transport.BLUETOOTH) return false
      // Only Auto needs the recorderWifiFast setting; an explicit WIFI choice ignores it.
      if (transport == Transport.AUTO && !SyncSettings.recorderWifiFast(appContext)) return false
      // SDK 29 is Android 10. The note is set only for an explicit WIFI choice, so Auto falls back
      // without one.
      if (Build.VERSION.SDK_INT < 29) {
        if (transport == Transport.WIFI) {
          say("Wi-Fi: Android 10 or later is required; Bluetooth")
          wifiNote = L.t(R.string.recorder_puller_wi_fi_carte_demande_android)
        }
        return false
      }
      val handshake = session.handshake
      if (handshake == null || !handshake.wifiSupported) {
        say("Wi-Fi: the recorder does not offer it; Bluetooth")
        if (transport == Transport.WIFI) {
          wifiNote = L.t(R.string.recorder_puller_carte_n_pas_propose_son)
        }
        return false
      }
      // An explicit WIFI choice skips the size, approval and standing checks below.
      if (transport == Transport.WIFI) return true
      // In Auto, Wi-Fi is only worth it for a recording of 4 MiB or more, unless there are deletes.
      if (!deletes && wanted.none { it.info.size >= WIFI_MIN_BYTES }) {
        return false
      }
      // A recorder not yet approved for Wi-Fi is only asked about with the app in the foreground;
      // in the background it is marked as waiting for approval and the sync stays on Bluetooth.
      val serial = if (session.handshake != null) {
        runCatching { RecorderKeyVault(appContext).status()?.serial }.getOrNull()
      } else null
      val wifi = RecorderWifiNetwork(appContext)
      if (serial != null && !wifi.approved(serial) && !foreground()) {
        wifi.markNeedsApproval(serial)
        wifiNote = L.t(R.string.recorder_puller_wi_fi_carte_pas_encore)
        say("Wi-Fi: not approved yet and the app is in the background; Bluetooth")
        return false
      }
      // Android must let this app request a Wi-Fi network right now.
      if (!RecorderWifiNetwork.standing().mayJoin) {
        wifiNote = WifiJoin.NOTE_BACKGROUND
        say("Wi-Fi: not asked, Android refuses a Wi-Fi network request from an app neither on screen nor in a foreground service (the foreground service did not start); Bluetooth")
        return false
      }
      return true
    }

    private fun foreground(): Boolean {
      // getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND counts as
      // foreground.
      val info = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(info)
      return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }


    /** The Wi-Fi leg: download the backlog, then empty what is confirmed. Returns the ids pulled. */

    private fun pullOverWifi(
        session: RecorderSession,
        keys: RecorderDeviceKeys,
        wanted: List<RecorderProtocol.SessionInfo>,
        save: (Long, ByteArray, String, String, Double, Int) -> Unit,
        emptying: Emptying,
        bluetoothUp: () -> Boolean,
    ): Set<Long> {
      // pulled is passed to every round, so each round's list leaves out ids already saved.
      val pulled = mutableSetOf<Long>()
      val network = RecorderWifiNetwork(appContext, PullOverWifiNetwork(this))
      val manager =
        appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      // Not reference-counted, so a single release frees it however many times it was acquired.
      val lock: WifiManager.WifiLock? = manager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "conclave:recorder-wifi")
      lock?.setReferenceCounted(false)
      // A failed acquire is ignored, and the transfer runs without the lock.
      runCatching { lock?.acquire() }
      try {
        var attempt = 1
        while (true) {
          val list = wanted.filter { !pulled.contains(it.sessionId) }
          // The loop ends once nothing is left and emptying is done, or when wifiRound returns
          // null.
          if (list.isEmpty() && emptying.done) break
          val outcome = wifiRound(session, keys, list, save, network, pulled, emptying) ?: break
          // [WifiLeg.next] decides what the round's outcome means; whether Bluetooth is still up
          // goes into that decision.
          val bluetooth = bluetoothUp()
          val next =
            if (outcome.fatal) {
              WifiLeg.Next.BLUETOOTH
            } else WifiLeg.next(
                outcome.step, attempt, outcome.refused, STOP.requested() != null, bluetooth,
            )
          say(
              WifiLeg.diag(
                  outcome.step, attempt, outcome.elapsedMs, outcome.cause, outcome.networkLost,
                  network.vpnActive(), bluetooth, next,
              )
          )
          // Back to Bluetooth, keeping the round's note if it has one.
          if (next == WifiLeg.Next.BLUETOOTH) {
            outcome.note?.let { wifiNote = it }
            break
          }
          // Retry after a short pause.
          wifiNote = WifiLeg.RETRYING
          live = (
              Live(
                  "connect"
              )
          )
          // A 2 s pause between rounds; attempt grows and goes into the next WifiLeg decision.
          Thread.sleep(2000)
          attempt++
        }
      } finally {
        // Release the lock whatever happens above: a lock left held keeps the Wi-Fi radio awake.
        runCatching { if (lock?.isHeld == true) lock.release() }
      }
      // Holds every id any round saved, which may be fewer than wanted.
      return pulled
    }

    /**
     * What may be deleted from the Card: the sessions [CardEmptying] lets go, with the listed
     * sizes. Without targets when emptying is off or nothing qualifies. The decision lives in
     * [CardEmptying]; this gathers its facts from the archive.
     */

    private fun emptyingFor(serial: String, listed: List<DeviceRecording>): Emptying {
      // Emptying() carries no targets, so emptyCard finds nothing deletable.
      val recorderEmptyCard = SyncSettings.recorderEmptyCard(appContext)
      // Off: no disk read at all.
      if (!recorderEmptyCard) return Emptying()
      val period = CardShareFlow.period(appContext, serial)
      // A manifest is read only if its file exists; otherwise held is null when passed to verdict.
      val targets = listed.filter { device ->
        val held = store.manifestFile(serial, device.info.sessionId)
          .takeIf { it.isFile }?.let(store::readManifest)?.let { CardEmptying.held(it, serial) }
        CardEmptying.verdict(device.info.sessionId, held, period, recorderEmptyCard, device.recordingNow) ==
          CardEmptying.Verdict.DELETE
      }.map { it.info.sessionId }.toSet()
      // Nothing to delete.
      if (targets.isEmpty()) return Emptying()
      // Entries have the form "serial/sessionId".
      val tried = prefs.getStringSet("card_emptying_tried", emptySet()).orEmpty()
      say("${targets.size} recording(s) read back identical by the Conclave, to empty from the Card")
      val sizes = listed.associate { it.info.sessionId to it.info.size }
      // Whether some target has not been tried on this recorder yet.
      val confirm = targets.any { "$serial/$it" !in tried }
      return Emptying(targets, sizes, confirm)
    }

    private fun emptyCard(
        transfer: RecorderWifiTransfer,
        serial: String,
        entries: List<RecorderWifi.FileEntry>,
        emptying: Emptying,
    ) {
      // CardEmptying matches the Card's entries against the listed sizes and the targets.
      val deletable = CardEmptying.targets(entries, emptying.sizes, emptying.targets)
      // Once per run either way.
      emptying.done = true
      if (deletable.isEmpty()) return
      // Record each attempt before asking.
      val tried = prefs.getStringSet("card_emptying_tried", emptySet())?.toMutableSet() ?: mutableSetOf()
      for (file in deletable) {
        // A stop request ends the deletes; the rest stays on the Card.
        if (STOP.requested() != null) break
        // Recorded before asking, so a delete that throws still counts as tried.
        tried += "$serial/${file.sessionId}"
        val deleted = try {
          transfer.delete(file.sessionId, file.scene)
        } catch (cut: Exception) {
          say("Wi-Fi: delete ${file.sessionId} stopped (${cut.message}); the rest stays on the Card")
          // The loop stops, but the tried set is still saved below.
          break
        }
        // null means the Card gave no clear yes or no.
        val answer = when (deleted) {
          true -> "ok"
          false -> "refused"
          null -> "nothing"
        }
        say("Wi-Fi: delete ${file.sessionId} asked, the Card answered $answer")
      }
      // The stored set is capped at 500 entries.
      prefs.edit().putStringSet("card_emptying_tried", tried.toList().takeLast(500).toSet()).apply()
      // List the Card again to count what actually went.
      val after =
        runCatching { transfer.listFiles() }.getOrElse {
          say("Wi-Fi: list after delete failed; checked at the next pull")
          return
        }
      val still = after.map { it.sessionId }.toSet()
      // Only ids missing from the new listing count. With 3 deletable and 1 still listed, removed
      // grows by 2.
      emptying.removed += deletable.map { it.sessionId }.filterNot { it in still }
      say("Card emptied of ${emptying.removed.size} of ${deletable.size} recording(s)")
    }

    /**
     * One Wi-Fi round: opens the recorder's hotspot, joins it, waits for the recorder to dial in,
     * lists its files and pulls the wanted ones. Returns null when the round ran through,
     * otherwise why it stopped.
     */
    @Throws(InterruptedException::class)
    private fun wifiRound(
        session: RecorderSession,
        keys: RecorderDeviceKeys,
        wanted: List<RecorderProtocol.SessionInfo>,
        save: (Long, ByteArray, String, String, Double, Int) -> Unit,
        hello: RecorderWifiNetwork,
        done: MutableSet<Long>,
        emptying: Emptying,
    ): WifiStop? {
        // Where we got to, for the detail a failure carries.
        var step = WifiLeg.Step.OPEN
        var joined: RecorderWifiNetwork.Joined? = null
        // Atomic holders because the onLost callback may close these from another thread while the
        // round is running.
        val pipe = AtomicReference<WifiPipe?>()
        val server = AtomicReference<WifiSocketServer?>()

        // Set once the round is over, so a late loss of the network is ignored.
        val listener = AtomicBoolean(false)
        // Every WifiStop carries the time elapsed since here in milliseconds.
        val startedAt = System.currentTimeMillis()
        // Early returns still pass through finally, so this flag keeps closeWifi from running when
        // the hotspot never opened.
        var hotspot = false
        return try {
            live = Live("connect")
            val opened = session.openWifi()
            if (!opened.ok) {
                return WifiStop(step, "recorder refused: ${opened.error}", System.currentTimeMillis() - startedAt, fatal = true)
            }
            hotspot = true
            // When the recorder leaves out the name or password, both are derived from its serial.
            val ssid = opened.ssid ?: RecorderWifi.hotspotSsid(keys.serial)
            val pwd = opened.password ?: RecorderWifi.defaultPassword(keys.serial)
            say("Wi-Fi: hotspot $ssid is up")

            step = WifiLeg.Step.JOIN

            val foreground = foreground()
            // Republish the live state only when the approval prompt appears or goes away.
            joined = hello.join(keys.serial, ssid, pwd, timeoutMs = 30_000, foreground) { needed ->
                if (askingApproval != needed) {
                    askingApproval = needed
                    live = live
                }
            } ?: return WifiStop(step, "hotspot not joined (" + (hello.lastFailure?.outcome?.word ?: "no request") + ")", System.currentTimeMillis() - startedAt, note = WifiJoin.note(hello.lastFailure, approved = hello.approved(keys.serial)))

            // A successful join clears any earlier note.
            wifiNote = null
            joined.onLost { onWifiRoundStopped(step, listener, pipe, server) }

            step = WifiLeg.Step.DIAL
            // The listening socket is bound to the address on the joined network, so only the
            // recorder's side can reach it. A 30-second accept that returns null is thrown as
            // RecorderTimeout, and catch reports it at step DIAL.
            val socketServer = WifiSocketServer(8081, joined.localAddress)
            server.set(socketServer)
            val dialled = socketServer.accept(30_000) ?: throw RecorderTimeout("the recorder did not dial in on port 8081")
            pipe.set(dialled)

            step = WifiLeg.Step.HANDSHAKE
            val channel = RecorderWifiTransfer(dialled, session.sessionCipher, keys.bindToken, WifiRoundTransfer(this))
            channel.handshake()
            say("Wi-Fi: link ready" + (channel.hello?.get("version")?.let { ", firmware ${it.asString}" } ?: ""))

            step = WifiLeg.Step.TRANSFER
            // A failed listing is logged and treated as an empty list, so every wanted session
            // then takes the no-file branch.
            val files = runCatching { channel.listFiles() }
                .onFailure { say("Wi-Fi: file list failed (${it.message}); scene 0") }
                .getOrDefault(emptyList())

            // When two entries share a sessionId, the later one wins.
            val pending = files.associateBy { it.sessionId }
            val pull = SessionInfoHandler(pending, this, channel, save, done)
            STOP.run {
                each(wanted) { pull(it) }
                // Empty the card only after a round that was not stopped and that listed files.
                if (!emptying.done && requested() == null && pending.isNotEmpty()) emptyCard(channel, keys.serial, pending.values.toList(), emptying)
            }
            null
        // Out of memory ends the round; the file stays on the recorder.
        } catch (e: Exception) { WifiStop(step, "" + e.javaClass.simpleName + ": " + e.message, System.currentTimeMillis() - startedAt, e is RecorderHandshakeError, joined?.lost == true) } catch (e: OutOfMemoryError) { say("Wi-Fi: out of memory while saving (" + e.message + "); the file stays on the recorder"); WifiStop(step, "out of memory", System.currentTimeMillis() - startedAt, note = null, fatal = true) } finally {
            // This is set before closing, so the onLost callback stays quiet while this block
            // closes the pipe and server.
            listener.set(true)
            pipe.get()?.close()
            server.get()?.close()

            // Close the hotspot only if it was opened.
            if (hotspot) runCatching { session.closeWifi() }

            // The join is released last, after the hotspot has been asked to close.
            joined?.let { hello.release(it) }
        }
    }


    /**
     * Called when Android drops the hotspot network during a Wi-Fi round: unless the round
     * was already stopped, reports the step reached and closes the pipe and the socket server.
     */
    private fun onWifiRoundStopped(
        transfer: WifiLeg.Step,
        stop: AtomicBoolean,
        pipeRef: AtomicReference<WifiPipe?>,
        serverRef: AtomicReference<WifiSocketServer?>,
    ) {
        if (stop.get()) return
        say("Wi-Fi: Android dropped the hotspot network at step ${transfer.word}")
        runCatching { pipeRef.get()?.close() }
        runCatching { serverRef.get()?.close() }
    }

    /**
     * Pulls one listed session over Wi-Fi and hands it to [archive]; a session whose size
     * differs between the Bluetooth listing and the Wi-Fi listing is left for Bluetooth.
     */
    private fun onWifiRoundInfo(
        entries: Map<Long, RecorderWifi.FileEntry>,
        transfer: RecorderWifiTransfer,
        archive: (Long, ByteArray, String, String, Double, Int) -> Unit,
        pulled: MutableSet<Long>,
        info: RecorderProtocol.SessionInfo,
    ) {
        val entry = entries[info.sessionId]
        if (entry != null && entry.size != info.size) {
            say("Wi-Fi: ${info.sessionId} size differs " +
                "(BLE ${info.size}, Wi-Fi ${entry.size}); Bluetooth for it")
            return
        }
        val sid = info.sessionId
        say("Pulling $sid over Wi-Fi (${info.size} bytes)")
        val capturedAt = RecorderStore.utcNow()
        val dosStart = System.nanoTime()
        var lastLoggedLoaded = 0L
        live = Live("download", sid, 0L, info.size, "wifi")
        val raw = transfer.pull(sid, info.size, entry?.scene ?: 0) { loaded, total ->
            // Progress is reported every MiB and at the end
            if (loaded - lastLoggedLoaded >= 1024 * 1024 || loaded == total) {
                lastLoggedLoaded = loaded
                live = Live("download", sid, loaded, total, "wifi")
                say("$sid: ${100 * loaded / max(1L, total)}% (${loaded}/${total}) over Wi-Fi")
            }
        }
        val dosSeconds = (System.nanoTime() - dosStart) / 1e9
        archive(sid, raw, "wifi", capturedAt, dosSeconds, 0)
        pulled.add(sid)
    }

    /**
     * Describes the recordings of the last three days that are not pulled, each with
     * the reason it is skipped.
     */
    private fun skippedRecent(
        listed: List<DeviceRecording>, serial: String, onServer: Set<Long>,
    ): List<String> {
        val now = System.currentTimeMillis()
        return listed.mapNotNull { rec ->
            val s = rec.info.sessionId
            val ms = if (s > 100_000_000_000L) s else s * 1000 // epoch s or ms
            if (now - ms > 259_200_000L) return@mapNotNull null // older than 3 days
            val why = when {
                rec.stored -> L.t(R.string.recorder_puller_deja_sur_ce_telephone)
                rec.recordingNow -> L.t(R.string.recorder_puller_cours_enregistrement)
                rec.info.size <= 0 -> L.t(R.string.recorder_puller_taille_0_annoncee_par_carte)
                store.isDeleted(serial, s) -> L.t(R.string.recorder_puller_marquee_supprimee_sur_ce_telephone)
                s in onServer -> L.t(R.string.recorder_puller_conclave_dit_avoir)
                else -> return@mapNotNull null
            }
            val stamp = SimpleDateFormat("dd/MM HH:mm", L.locale()).format(Date(ms))
            L.t(R.string.recorder_puller_session_octets_non_tiree, s, stamp, rec.info.size, why)
        }
    }

    /**
     * When the setting asks for it, a session shorter than three seconds is deleted from
     * the phone and not sent. True only when the function actually deleted one; `false`
     * means keep going. Without a duration or a session id nothing is deleted.
     */
    private fun dropIfShort(manifest: JsonObject, serial: String): Boolean {
        if (!SyncSettings.recorderDropShort(appContext)) return false
        val summary = store.summary(manifest)
        val durationMs = summary.durationMs ?: return false
        val sid = summary.sessionId ?: return false
        if (durationMs >= SHORT_MS) return false
        store.delete(summary.serial ?: serial, sid)
        say("$sid lasts $durationMs ms, under 3 s: deleted from the phone, not sent")
        return true
    }

    /**
     * Uploads the pending recordings, oldest first. Returns how many were sent, how many are
     * left, and why the rest was not sent (null when nothing is left or no reason is known).
     */
    fun uploadPending(serial: String, only: Long?): Triple<Int, Int, String?> {
        /**
         * With a session id in only, just that pending session is kept; with null, every pending
         * one is.
         */
        val todo = oldestFirst(store.manifests().filter {
            store.summary(it).pending && (only == null || store.summary(it).sessionId == only)
        }).filterNot { only == null && dropIfShort(it, serial) }
        if (todo.isEmpty()) return Triple(0, 0, null)

        val settings = AppSettings(appContext)
        settings.missingConfigMessage()?.let {
            return Triple(0, todo.size, L.t(R.string.recorder_puller_envoi, it))
        }
        /**
         * The local fast transcript needs both the setting and NanoBench support.
         */
        val fastNano = SyncSettings.recorderFastNano(appContext) && NanoBench.supported
        val calendar = { start: Long, end: Long -> CalendarHint.forRecording(appContext, start, end) }
        /**
         * Labels a recorder by the last four characters of its serial, falling back to a generic
         * string.
         */
        val deviceName = { s: String ->
            DeviceNames.get(appContext, DeviceNames.recorderKey(s.takeLast(4)))
                ?: L.t(R.string.admin_activity_carte)
        }
        val handOver = handOver()
        /**
         * This plain uploader also serves the encryption query, the fast pass and the log push,
         * even when an encrypted sender does the uploads.
         */
        val uploader = IntranetUploader(
            settings.baseUrl, settings.deviceToken, "0.1.480",
            fastPassNano = fastNano,
            calendarHint = calendar,
            cardName = deviceName,
            vaultLexicon = handOver,
        )
        val nanoTodo = mutableListOf<NanoTodo>()
        val touched = mutableListOf<JsonObject>()
        var sent = 0
        try {
            val choice = encryptionFor(uploader)
            val sender: RecordingUploader = when (choice) {
                is Choice.Encrypt -> IntranetUploader(
                    settings.baseUrl, settings.deviceToken, "0.1.480",
                    encryption = choice.encryption,
                    fastPassNano = false,
                    calendarHint = calendar,
                    cardName = deviceName,
                    vaultLexicon = handOver,
                )
                is Choice.Hold -> uploader
            }
            // Existing uploads are keyed by sessionKey(serial, sid); intranet_ok_at is stamped
            // only after this listing returns.
            val existing = sender.existing()
            prefs.edit().putLong("intranet_ok_at", System.currentTimeMillis()).apply()
            for (manifest in todo) {
                val summary = store.summary(manifest)
                // A manifest without a session id is never touched yet still counts as left.
                val sid = summary.sessionId ?: continue
                val cardSerial = summary.serial ?: serial
                touched.add(manifest)
                prepareLog(manifest)
                val already = existing[sessionKey(cardSerial, sid.toString())]
                // A session already on the server counts as sent and is marked uploaded without
                // re-sending, even under Hold.
                if (already != null) {
                    log(cardSerial, sid, manifest, "upload", "done",
                        L.t(R.string.recorder_puller_deja_sur_serveur, already))
                    store.markUploaded(cardSerial, sid, already, "already_on_intranet")
                    say("$sid already on the intranet as $already")
                    sent++
                    continue
                }
                // A manifest with verification problems is skipped and stays left.
                if (store.verifyManifest(manifest).isNotEmpty()) continue
                // Hold stops just before any real upload, so only already-present sessions can
                // count as sent.
                if (choice is Choice.Hold) {
                    log(cardSerial, sid, manifest, "upload", "waiting", choice.why)
                    continue
                }
                val name = summary.file ?: continue
                val audio = File(store.root, name)
                save(cardSerial, sid, manifest)
                // Progress starts at 0 of the file length; the second callback records the session
                // as sealed.
                live = Live("upload", sid, 0L, audio.length())
                val result = try {
                    sender.upload(manifest, audio, { done, total ->
                        live = Live("upload", sid, done, total)
                    }, {
                        sealedSessions.add(sid)
                        live = Live("upload", sid, 0L, audio.length(), sealing = true)
                    })
                } catch (e: RecorderUploadException) {
                    // An "encrypt:" prefix on the message logs the failure under the encrypt step;
                    // rethrowing aborts the loop for the outer catch.
                    val step = if (e.message?.startsWith("encrypt:") == true) "encrypt" else "upload"
                    log(cardSerial, sid, manifest, step, "failed", e.message.orEmpty())
                    throw e
                }
                if (result.encryptedFor.isNotEmpty()) {
                    log(cardSerial, sid, manifest, "encrypt", "done",
                        L.t(R.string.recorder_puller_pour) + result.encryptedFor.joinToString(", "))
                }
                log(cardSerial, sid, manifest, "upload", "done", result.recordingId)
                store.markUploaded(
                    cardSerial, sid, result.recordingId, "uploaded",
                    summary.participants, result.sentSha256, result.storedSha256,
                )
                if (result.storedSha256 == null) {
                    say("$sid: no stored_sha256 from the Conclave; it stays on the Card")
                }
                // Failure to start the transcribing notice must not fail an upload that already
                // succeeded.
                runCatching { TranscribingNotice.watch(appContext, result.recordingId) }
                // Only unencrypted uploads can get the local fast transcript.
                if (fastNano && result.encryptedFor.isEmpty()) {
                    nanoTodo.add(NanoTodo(cardSerial, sid, manifest, result.recordingId, audio))
                }
                say("Uploaded $sid as ${result.recordingId}" +
                        if (result.transcriptionQueued) ", fast transcript queued" else "")
                sent++
            }
            nanoFastPass(uploader, nanoTodo)
            if (ParticipantsStore(appContext).flush() == ParticipantsClient.Outcome.RETRY) {
                ParticipantsWorker.enqueue(appContext)
            }
            // A reason is returned only under Hold and only if something stayed unsent: 3 to do
            // and 1 already on the server gives (1, 2, why).
            val why = (choice as? Choice.Hold)?.why?.takeIf { sent < todo.size }
            return Triple(sent, todo.size - sent, why)
        } catch (e: RecorderUploadException) {
            say("Upload: ${e.message}")
            // Sessions sent before the failure still count: failing on the third of five after two
            // succeeded gives (2, 3, message).
            return Triple(
                sent, todo.size - sent,
                ErrorText.exception(e, L.t(R.string.recorder_puller_recevoir_enregistrements)),
            )
        } finally {
            // Progress is cleared unless STOP.running says a transfer is still in progress.
            if (!STOP.running) live = null
            // The processing log of every touched manifest is pushed; failure is only written to
            // AppLog.
            runCatching { uploader.pushLog(touched.flatMap { ProcessingLog.forPush(it) }) }
                .exceptionOrNull()
                ?.let { AppLog.append("Recorder: journal non envoy\u00e9 : ${it.message}") }
            // Whatever is still pending goes out once the network is back.
            runCatching {
                // The store is re-read after the run, so a retry worker is scheduled only if
                // something is really still pending.
                if (store.manifests().any { store.summary(it).pending }) {
                    RecorderTransferWorker.enqueueSendWhenOnline(appContext)
                }
            }
        }
    }

    /** Upload an already-built manifest + audio pair, sealed for the readers
     * chosen by [encryptionFor]; audio is held back when no seal is possible. */
    fun uploadStandalone(
        manifest: JsonObject,
        audio: File,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ): UploadResult {
        val settings = AppSettings(appContext)
        // Missing configuration is reported as not recoverable and stops the upload before any
        // network call.
        settings.missingConfigMessage()?.let { throw RecorderUploadException(it, retryable = false) }
        // This uploader has no encryption and serves only to read the Conclave's keys for
        // encryptionFor.
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        // A Hold becomes a recoverable exception, so audio never leaves unsealed.
        val encryption = when (val choice = encryptionFor(uploader)) {
            is Choice.Encrypt -> choice.encryption
            is Choice.Hold -> throw RecorderUploadException(choice.why, retryable = true)
        }
        // The second uploader carries the seal. handOver returns a lambda, so the vault snapshot
        // is taken only when the uploader invokes it.
        val sealed = IntranetUploader(
            settings.baseUrl,
            settings.deviceToken,
            "0.1.480",
            encryption = encryption,
            vaultLexicon = handOver(),
        )
        return sealed.upload(manifest, audio, progress)
    }

    /** Library import: upload an arbitrary file with explicit metadata. */
    fun uploadImport(
        metadata: JsonObject,
        audio: File,
        type: String,
        name: String,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        onSealing: () -> Unit = {},
    ): UploadResult {
        val settings = AppSettings(appContext)
        settings.missingConfigMessage()?.let { throw RecorderUploadException(it, retryable = false) }
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        val encryption = when (val choice = encryptionFor(uploader)) {
            is Choice.Encrypt -> choice.encryption
            is Choice.Hold -> throw RecorderUploadException(choice.why, retryable = true)
        }
        val sealed = IntranetUploader(
            settings.baseUrl,
            settings.deviceToken,
            "0.1.480",
            encryption = encryption,
            vaultLexicon = handOver(),
        )
        // Same key check and sealing as uploadStandalone. onSealing is passed through to
        // uploadFile together with the type and name.
        return sealed.uploadFile(metadata, audio, type, name, progress, onSealing)
    }

    /** Marks every pending recording as waiting for its upload, with the given
     * reason. Applies to every serial, connected or not. */
    fun noteWaiting(reason: String) {
        // Recordings whose summary lacks a sessionId or serial are skipped silently, because both
        // are needed to find the session directory.
        for (manifest in store.manifests().filter { store.summary(it).pending }) {
            val summary = store.summary(manifest)
            val sid = summary.sessionId ?: continue
            val serial = summary.serial ?: continue
            // prepareLog adds the record and nano entries first, then log appends the "waiting"
            // step and writes the manifest to disk.
            prepareLog(manifest)
            log(serial, sid, manifest, "upload", "waiting", reason)
        }
    }

    /** Hand the upload body the vault's lexicon snapshot (null when the vault
     * has none to hand over). */
    private fun handOver(): () -> JsonObject? = {
        val flow = CoffreLexiqueFlow(appContext)
        flow.handOver().also { if (it != null) say("Vault lexicon handed over with the upload") }
    }

    /** Whether the pin check lets audio out to the Conclave right now. Reads
     * the served keys, pins them TOFU, then decides. */
    private fun encryptionFor(uploader: RecordingUploader): Choice {
        // If fetching the served keys fails, keys is null and no pin observation happens. A
        // CHANGED key is only logged, and vault.decide still makes the decision.
        val vault = AudioKeyVault(appContext)
        val keys = runCatching { uploader.servedKeys() }.getOrNull()
        if (keys != null && vault.observe("rivoli", AudioKeyVault.boxKey(keys)) == KeyPinning.Decision.CHANGED)
            AppLog.append("Audio: la clé du Conclave a changé, à confirmer dans Paramètres")
        val decision = vault.decide()
        if (decision is EncryptionPolicy.Outcome.Hold) return Choice.Hold(decision.why)
        // Any outcome other than Hold or Encrypt raises NoWhenBranchMatchedException.
        if (decision != EncryptionPolicy.Outcome.Encrypt) throw NoWhenBranchMatchedException()
        // Readers this recording is sealed for: classic agents, plus the device
        // holders approved for audio.
        val body = runCatching { (uploader as? IntranetUploader)?.keysBody() }.getOrNull()
        if (body != null) runCatching { HybridKeys.learn(vault, body) }
        val members = body?.getAsJsonArray("keys") ?: runCatching { uploader.keys() }.getOrDefault(JsonArray())
        val classic = runCatching { AgentApproval.agentsOf(members) }.getOrDefault(emptyList())
        // member is used only when it is a JSON primitive. Device readers need both it and the
        // vault's ownerPublic, and any failure in that lookup gives an empty list.
        val conclavePublic = body?.get("member")?.takeIf { it.isJsonPrimitive }?.asString
        val ownerPublic = vault.ownerPublic
        val hybrid = if (conclavePublic != null && ownerPublic != null)
            runCatching {
                DeviceApprovals.audioReaders(
                    conclavePublic, DeviceApprovals.keysOf(members), ownerPublic, PeerKey.pinned(appContext),
                    vault.formerPublic,
                )
            }.getOrDefault(emptyList())
        else emptyList()
        val readers = vault.recipients(agents = classic, devices = hybrid)
        // Sealing needs a reader named "rivoli". For example, two approved agents without it still
        // give Hold with the confirm-key message.
        if (readers.none { it.name == "rivoli" }) return Choice.Hold(
            L.t(R.string.audio_keys_confirmez_cle_pour_envoyer),
        )
        // Sealed output is staged under the app cache directory in "audio-sealed".
        val seal = Encryption(readers, File(appContext.cacheDir, "audio-sealed"))
        return Choice.Encrypt(seal)
    }

    // Encrypt carries the ready seal, and Hold carries the user-facing reason.
    private sealed class Choice {
        class Encrypt(val encryption: Encryption) : Choice()
        class Hold(val why: String) : Choice()
    }

    private fun prepareLog(manifest: JsonObject) {
        ProcessingLog.ref(manifest)
        // The timestamp is the manifest's created_at when it is a primitive, otherwise the current
        // UTC time.
        val now = manifest["created_at"]?.takeIf(JsonElement::isJsonPrimitive)?.asString
            ?: RecorderStore.utcNow()
        ProcessingLog.append(manifest, "record", "done", now, "recorder", "0.1.480")
        ProcessingLog.append(manifest, "nano", "skipped", now,
            L.t(R.string.recorder_puller_pas_passe_sur_telephone_avant), "0.1.480")
    }

    /** Runs the on-phone nano transcription for each recording and posts the
     * text; a failure is only logged, the Conclave takes over. */
    private fun nanoFastPass(uploader: IntranetUploader, todo: List<NanoTodo>) {
        // Each item ends in exactly one log entry: done when transcription and posting succeed,
        // failed with the send error when posting throws, or failed with the error or status
        // otherwise.
        for (item in todo) {
            say("Nano: ${item.sid}")
            // runBlocking blocks the calling thread until the transcription finishes.
            val r = runBlocking { runNanoBench(item) }
            if (r.status == "done" && r.text.isNotBlank()) {
                val sent = runCatching { uploader.postNanoFastPass(item.recordingId, r.text) }
                if (sent.isSuccess) {
                    log(item.serial, item.sid, item.manifest, "nano", "done",
                        L.t(R.string.recorder_puller_caracteres, r.text.length, r.ms / 1000))
                    continue
                }
                log(item.serial, item.sid, item.manifest, "nano", "failed",
                    L.t(R.string.recorder_puller_envoi, sent.exceptionOrNull()?.message))
                continue
            }
            log(item.serial, item.sid, item.manifest, "nano", "failed",
                "${r.error ?: r.status}${L.t(R.string.recorder_puller_conclave_prendra_relais)}")
        }
    }

    // Every log entry is persisted at once by rewriting the whole manifest in the session
    // directory for serial and sid.
    private fun log(serial: String, sid: Long, manifest: JsonObject, step: String, status: String, detail: String) {
        ProcessingLog.append(manifest, step, status, RecorderStore.utcNow(), detail, "0.1.480")
        save(serial, sid, manifest)
    }

    private fun save(serial: String, sid: Long, manifest: JsonObject) {
        store.writeManifest(store.sessionDir(serial, sid), manifest)
    }

    // Only sid, size and recording state are kept per item, and each call overwrites the previous
    // last_listing snapshot.
    private fun saveListing(serial: String, listed: List<DeviceRecording>) {
        val items = JsonArray()
        for (item in listed) items.add(
            JsonObject().apply {
                addProperty("sid", item.info.sessionId)
                addProperty("size", item.info.size)
                addProperty("now", item.recordingNow)
            },
        )
        val snapshot = JsonObject().apply {
            addProperty("serial", serial)
            // at is wall-clock epoch milliseconds.
            addProperty("at", System.currentTimeMillis())
            add("items", items)
        }
        prefs.edit().putString("last_listing", snapshot.toString()).apply()
    }

    // Returns null when nothing has been stored under "last_address". This class never writes that
    // key.
    fun lastAddress(): String? = prefs.getString("last_address", null)

    // Each line reaches the app log with a "Recorder: " prefix, the Wi-Fi journal and the progress
    // callback, in that order.
    internal fun say(line: String) {
        AppLog.append("Recorder: $line")
        WifiJournal.note(appContext, line)
        progress(line)
    }
}
