/*
 * Pulls recordings off a recorder over Bluetooth or Wi-Fi, archives them through RecorderStore and
 * can delete confirmed copies from the Card. runLockedPull streams one session with progress and
 * hands the payload to runLockedSave, which writes it, updates the shared batch snapshot and
 * reports size and rate. useWifi decides whether a Wi-Fi leg may run at all. pullOverWifi then
 * loops Wi-Fi rounds under a Wi-Fi lock, with WifiLeg choosing between retry and Bluetooth.
 * emptyingFor picks delete targets from archived manifests, and emptyCard sends the deletes and
 * lists the Card again to see what went.
 */
package systems.belvivio.app.recorder

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Build
import kotlin.jvm.internal.Ref
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.settings.SyncSettings

/**
 * prefs holds the card_emptying_tried set; store does all archive reads and writes.
 */
class RecorderPuller(private val appContext: Context, private val prefs: SharedPreferences, private val store: RecorderStore) {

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
     * Companion fields are shared by every instance, so one run's batch progress and Wi-Fi note
     * are visible to whoever reads them next.
     */
    companion object {
        @Volatile
        private var batchToken: Long = 0L
        @Volatile
        private var lastBatch: TransferBatch.Batch? = null
        @Volatile
        private var wifiNote: String? = null
        /**
         * requested() is non-null once a stop is asked, and its value is quoted in messages.
         */
        private val STOP = TransferStop()
        @Volatile
        private var batchItems: List<TransferBatch.Item> = emptyList()
        @Volatile
        private var batchFinished: Set<Long> = emptySet()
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
          mapOf<String?, String?>(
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
      Companion.setLive(Companion.Live("download", sessionId, 0L, recording.info.size, "ble"))
      val result = session.element.pullSession(
          sessionId,
          recording.info.size
      ) { done: Long, total: Long ->
        // Report every 256 KiB and at the end.
        if (done - reported.element >= 262_144L || done == total) {
          reported.element = done
          Companion.setLive(Companion.Live("download", sessionId, done, total, "ble"))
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
      if (!deletes && wanted.none { it.info.size >= 4_194_304L }) {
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
      val network = RecorderWifiNetwork(appContext, ::say)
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
          Companion.setLive(
              Companion.Live(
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

}
