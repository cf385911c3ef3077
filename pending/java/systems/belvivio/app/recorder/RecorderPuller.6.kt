/*
 * Uploads recorded audio with its JSON manifest to the intranet server, sealing it only for
 * readers that the key-pinning vault accepts, and otherwise holding the audio back with a
 * recoverable error. Each upload entry point checks settings and builds an unsealed uploader only
 * to fetch the served keys. encryptionFor turns those keys into a Choice, and a second uploader
 * carries the seal and the vault lexicon hand-over. Processing steps are appended to each
 * manifest's ProcessingLog and written back through RecorderStore. Progress lines go to AppLog,
 * WifiJournal and the progress callback, and the "recorder" preferences keep the last listing
 * snapshot.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.File

import kotlinx.coroutines.runBlocking

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AgentApproval
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.EncryptionPolicy
import systems.belvivio.app.audio.HybridKeys
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.audio.NanoBench
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.ProcessingLog
import systems.belvivio.app.notes.CoffreLexiqueFlow

/**
 * store and prefs default to instances built from appContext, and progress receives every line
 * passed to say.
 */
class RecorderPuller(
    private val appContext: Context,
    private val store: RecorderStore = RecorderStore(appContext),
    private val prefs: SharedPreferences = appContext.getSharedPreferences("recorder", Context.MODE_PRIVATE),
    private val progress: (String) -> Unit = {},
) {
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
        settings.missingConfigMessage()?.let { throw RecorderUploadException(it, recoverable = false) }
        // This uploader has no encryption and serves only to read the Conclave's keys for
        // encryptionFor.
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        // A Hold becomes a recoverable exception, so audio never leaves unsealed.
        val encryption = when (val choice = encryptionFor(uploader)) {
            is Choice.Encrypt -> choice.encryption
            is Choice.Hold -> throw RecorderUploadException(choice.why, recoverable = true)
        }
        // The second uploader carries the seal. handOver returns a lambda, so the vault snapshot
        // is taken only when the uploader invokes it.
        val sealed = IntranetUploader(
            settings.baseUrl,
            settings.deviceToken,
            "0.1.480",
            encryption = encryption,
            lexiconHandOver = handOver(),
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
        settings.missingConfigMessage()?.let { throw RecorderUploadException(it, recoverable = false) }
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        val encryption = when (val choice = encryptionFor(uploader)) {
            is Choice.Encrypt -> choice.encryption
            is Choice.Hold -> throw RecorderUploadException(choice.why, recoverable = true)
        }
        val sealed = IntranetUploader(
            settings.baseUrl,
            settings.deviceToken,
            "0.1.480",
            encryption = encryption,
            lexiconHandOver = handOver(),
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
            val r = runBlocking { NanoBench.transcribe(appContext, item.audio) }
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
    private fun say(line: String) {
        AppLog.append("Recorder: $line")
        WifiJournal.note(appContext, line)
        progress(line)
    }

    // Holds what nanoFastPass needs per recording: where to log, which server recording to post
    // to, and the audio to transcribe.
    private class NanoTodo(
        val serial: String,
        val sid: Long,
        val manifest: JsonObject,
        val recordingId: String,
        val audio: File,
    )

}
