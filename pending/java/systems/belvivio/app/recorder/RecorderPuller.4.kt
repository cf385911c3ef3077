package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.settings.SyncSettings

class RecorderPuller(private val appContext: Context, private val store: RecorderStore) {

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
        if (durationMs >= 3000L) return false
        store.delete(summary.serial ?: serial, sid)
        say("$sid lasts $durationMs ms, under 3 s: deleted from the phone, not sent")
        return true
    }
}
