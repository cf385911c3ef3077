/*
 * Uploads a Card's pending recorder sessions from the local store to the Conclave intranet and
 * reports the outcome. A run first filters and orders the pending manifests, then checks the
 * configuration. It builds a plain uploader and asks it whether uploads must be encrypted. The
 * answer picks the sender or holds uploads back. Each session is skipped if it is already on the
 * server or fails verification. Otherwise it is uploaded while progress is published through the
 * shared live value. Afterwards fast local transcripts run, participants are flushed, the
 * processing log is pushed and a retry worker is scheduled while anything stays pending.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import java.io.File
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.agenda.CalendarHint
import systems.belvivio.app.audio.NanoBench
import systems.belvivio.app.audio.ProcessingLog
import systems.belvivio.app.home.DeviceNames
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.TranscribingNotice
import systems.belvivio.app.ui.ErrorText

class RecorderPuller(
    private val appContext: Context,
    private val prefs: SharedPreferences,
    private val store: RecorderStore,
) {
    /**
     * Outcome of the encryption check: Encrypt carries what an encrypted sender needs, while Hold
     * keeps the plain uploader but blocks every new upload, with a reason.
     */
    private sealed class Choice {
        class Encrypt(val encryption: Encryption) : Choice()
        class Hold(val why: String) : Choice()
    }

    /**
     * Everything the fast local transcript pass needs for one unencrypted upload; collected during
     * the loop and handled only after all uploads.
     */
    private class NanoTodo(
        val serial: String,
        val sid: Long,
        val manifest: JsonObject,
        val recordingId: String,
        val audio: File,
    )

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
            localNano = fastNano,
            calendarHint = calendar,
            deviceLabel = deviceName,
            handOver = handOver,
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
                    localNano = false,
                    calendarHint = calendar,
                    deviceLabel = deviceName,
                    handOver = handOver,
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
                        live = Live("upload", sid, 0L, audio.length(), sealed = true)
                    })
                } catch (e: RecorderUploadException) {
                    // An "encrypt:" prefix on the message logs the failure under the encrypt step;
                    // rethrowing aborts the loop for the outer catch.
                    val step = if (e.message?.startsWith("encrypt:") == true) "encrypt" else "upload"
                    log(cardSerial, sid, manifest, step, "failed", e.message)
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
}
