/*
 * Stores recordings pulled from a recorder as one folder per session, holding an audio file and a
 * JSON manifest, and reads those manifests back for a library view. writeRecording decrypts the
 * payload or passes it through, writes the audio to a .tmp file that must pass an Ogg check before
 * it is renamed, then builds the manifest with buildManifest and saves it through writeManifest.
 * Later updates such as markCancelled, markUploaded and the participant setters each reread
 * manifest.json, change one part and rewrite the whole file. Deleting a session removes its folder
 * and records its key in deleted.txt, which is capped at DELETED_LIMIT lines. Paths and keys
 * always use the uppercased serial.
 */
package systems.belvivio.app.recorder

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * On-disk layout:
 *
 *   <root>/<SERIAL>/<session_id>/   audio.ogg | audio.opus, manifest.json
 *   <root>/deleted.txt              one "SERIAL/session_id" per line
 *
 * The manifest gets an `upload` block (recording_id, uploaded_at, how) once the
 * recording was uploaded.
 *
 * `delete()` removes the session folder and records the session in deleted.txt.
 */
class RecorderStore(val root: File) {

  /**
   * Transfer statistics are copied into the manifest's transfer block as given, except
   * bytesPerSecond, which is rounded to a whole number and left out entirely when null.
   */
  data class Transfer(
    val method: String,
    val startedAtUtc: String,
    val finishedAtUtc: String,
    val retries: Int,
    val bytesPerSecond: Double?,
  )

  /**
   * One library row, parsed from a manifest.json. Fields are null when the manifest is lacking them.
   * A row is [pending] while it has no upload and is not cancelled.
   */
  data class Summary(
    val serial: String?,
    val sessionId: Long?,
    val startAtUtc: String?,
    val startAtLocal: String?,
    val durationMs: Long?,
    val bytes: Long?,
    val sha256: String?,
    val fidelity: String?,
    val file: String?,
    val decryptStatus: String?,
    val oggVerified: Boolean?,
    val transcriptStatus: String?,
    val uploadId: String?,
    val bytesPerSecond: Long?,
    /** The manifest carries a cancelled mark. */
    val cancelled: Boolean = false,
    /** Speaker names from the manifest; [] when none. */
    val participants: List<String> = emptyList(),
    /** A rename still waits to be synced (manifest participants_pending). */
    val participantsPending: Boolean = false,
  ) {
    /**
     * Either an upload recording_id or a cancelled mark makes the row not pending; for example,
     * uploadId null with cancelled false gives true.
     */
    val pending: Boolean get() = uploadId == null && !cancelled
  }

  // serializeNulls: null fields are still written to manifest.json.
  private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()

  /**
   * The serial is uppercased with Locale.ROOT, so "ab12" and "AB12" map to the same folder;
   * ("ab12", 1700000000) gives root/AB12/1700000000.
   */
  fun sessionDir(serial: String, sessionId: Long): File =
    File(File(root, serial.uppercase(Locale.ROOT)), sessionId.toString())

  /**
   * This only builds the path; the file may not exist, and callers check with isFile or
   * readManifest.
   */
  fun manifestFile(serial: String, sessionId: Long): File =
    File(sessionDir(serial, sessionId), "manifest.json")

  /**
   * Write one downloaded recording: audio.ogg/audio.opus plus manifest.json in its session folder.
   *
   * A recorder container in [payload] is decrypted with [rsa] (decrypt_status ok);
   * anything else is taken as is (decrypt_status not_encrypted). Raw Opus from a
   * single-channel recording is wrapped into Ogg.
   */
  fun writeRecording(
    serial: String,
    sessionId: Long,
    payload: ByteArray,
    rsa: RsaDecryptor,
    keyId: String,
    channels: Int,
    oggFlag: Boolean,
    firmware: String?,
    protocolVersion: Int,
    transfer: Transfer,
    client: Map<String, String> = emptyMap(),
  ): JsonObject {
    // data starts as the payload and is replaced only when a container is detected; decryptStatus
    // later chooses the cipher name and the notes in the manifest.
    var data = payload
    val decryptStatus: String
    if (RecorderCrypto.isRecorderContainer(payload)) {
      data = RecorderCrypto.decryptRecorderFile(payload, rsa)
      decryptStatus = "ok"
    } else {
      decryptStatus = "not_encrypted"
    }
    val dest = sessionDir(serial, sessionId)
    dest.mkdirs()
    // Ogg is detected by the first four bytes being "OggS"; data shorter than four bytes counts as
    // not Ogg.
    val isOgg = data.size >= 4 && String(data, 0, 4, Charsets.US_ASCII) == "OggS"
    // Single-channel raw data gets wrapped into Ogg, so it also ends up as audio.ogg; for example,
    // two channels with raw bytes are written unchanged as audio.opus.
    val oggRequired = isOgg || channels == 1
    val audioName = if (oggRequired) "audio.ogg" else "audio.opus"
    val audioFile = File(dest, audioName)
    // Writing to .tmp first means a failed check never leaves partial audio under the final name.
    val tmp = File(audioFile.path + ".tmp")
    BufferedOutputStream(FileOutputStream(tmp), 65536).use { out ->
      if (!isOgg && channels == 1) RecorderProtocol.writeOggOpusFrom(out, data) else out.write(data)
    }
    val oggError: String? = null
    // On failure the temporary file is removed and the exception is thrown before any manifest
    // exists, though the session folder created above stays.
    if (oggRequired && !RecorderCrypto.verifyOggFile(tmp)) {
      tmp.delete()
      throw RecorderCryptoException(
        "Ogg page checksum failed for session $sessionId; nothing written",
      )
    }
    // If the rename fails because the target exists, the old audio is deleted and the rename
    // retried once; a second failure throws and leaves the .tmp file.
    if (!tmp.renameTo(audioFile)) {
      audioFile.delete(); if (!tmp.renameTo(audioFile)) throw IOException("could not write ${audioFile.name}")
    }
    // The cipher name follows decryptStatus: "ok" gives "chacha20-poly1305" and anything else
    // gives "none".
    val manifest = buildManifest(
      serial = serial,
      model = "Enregistreur 881",
      firmware = firmware,
      protocolVersion = protocolVersion,
      sessionId = sessionId,
      audioFile = audioFile,
      transfer = transfer,
      decryptStatus = decryptStatus,
      keyId = keyId,
      cipher = if (decryptStatus == "ok") "chacha20-poly1305" else "none",
      channels = channels,
      ogg = oggFlag,
      notes = if (decryptStatus != "ok") "plain protocol / no container" else oggError,
    )
    // The client block appears only when entries were given, so its absence means no client data.
    if (client.isNotEmpty()) manifest.add("client", JsonObject().apply {
      client.forEach { (key, value) -> addProperty(key, value) }
    })
    // The manifest is written only after the audio has passed the check and been renamed, so it
    // never describes rejected audio.
    writeManifest(dest, manifest)
    return manifest
  }

  /**
   * Build the manifest.json content for [audioFile] (schema plaud-local/1).
   * Duration is read from the Ogg tail, codec is Opus by convention.
   */
  fun buildManifest(
    serial: String,
    model: String,
    firmware: String?,
    protocolVersion: Int,
    sessionId: Long,
    audioFile: File,
    transfer: Transfer,
    decryptStatus: String,
    keyId: String,
    cipher: String,
    channels: Int,
    ogg: Boolean,
    notes: String?,
    timeZone: TimeZone = TimeZone.getDefault(),
  ): JsonObject {
    // The format is chosen by file extension, not by the file's content.
    val name = audioFile.name
    val isOgg = name.endsWith(".ogg")
    // Head for OpusHead, tail for the duration: two reads instead of the whole file.
    val (head, tail) = RandomAccessFile(audioFile, "r").use { raf ->
      val h = ByteArray(minOf(raf.length(), 4096).toInt()).also { raf.readFully(it) }
      // The head is the first 4096 bytes at most and the tail the last 64 KiB at most; for a
      // 10,000-byte file the seek goes to 0 and the tail is the whole file, overlapping the head.
      val n = minOf(raf.length(), 64 * 1024).toInt()
      raf.seek(raf.length() - n)
      h to ByteArray(n).also { raf.readFully(it) }
    }
    // Only .ogg files get a duration; raw Opus gets duration_ms null.
    val duration = if (isOgg) RecorderProtocol.oggOpusDurationSeconds(tail, 64 * 1024) else null
    val oh = RecorderCrypto.opusHead(head)
    // sessionId is used as Unix seconds: start_at_utc takes it directly, while the local time
    // needs milliseconds, so 1700000000 becomes 1700000000000.
    val startMs = sessionId * 1000
    return JsonObject().apply {
      addProperty("schema", "plaud-local/1")
      addProperty("source", "direct-ble")
      addProperty("created_at", utcNow())
      add("device", JsonObject().apply {
        addProperty("serial", serial.uppercase(Locale.ROOT))
        addProperty("model", model)
        addProperty("firmware", firmware)
        addProperty("protocol_version", protocolVersion)
        addProperty("channels", channels)
        addProperty("ogg_audio", ogg)
      })
      add("session", JsonObject().apply {
        addProperty("session_id", sessionId)
        addProperty("start_at_utc", RecorderProtocol.isoUtc(sessionId))
        addProperty("start_at_local", isoLocal(startMs, timeZone))
        addProperty("start_at_timezone", timeZone.id)
        // Seconds are rounded to milliseconds, for example 12.3456 s gives 12346.
        if (duration != null) addProperty("duration_ms", Math.round(duration * 1000))
        else add("duration_ms", JsonNull.INSTANCE)
      })
      add("audio", JsonObject().apply {
        addProperty("file", "${serial.uppercase(Locale.ROOT)}/$sessionId/${audioFile.name}")
        addProperty("bytes", audioFile.length())
        addProperty("sha256", sha256File(audioFile))
        addProperty("format", if (isOgg) "ogg" else "opus_raw")
        addProperty("codec", "opus")
        addProperty("sample_rate_hz", 48000)
        // The channel count comes from the OpusHead in the head bytes and falls back to 1; it can
        // differ from device.channels, which is the caller's value.
        addProperty("channels", oh?.first ?: 1)
        add("bit_rate_bps", JsonNull.INSTANCE)
        addProperty("fidelity", "device_original_opus")
        // The whole file is checked again here, separately from the check in writeRecording.
        addProperty("ogg_verified", isOgg && RecorderCrypto.verifyOggFile(audioFile))
      })
      add("cipher", JsonObject().apply {
        addProperty("cipher", cipher)
        addProperty("key_id", keyId)
        addProperty("decrypt_status", decryptStatus)
        add("raw_file", JsonNull.INSTANCE)
      })
      add("transfer", JsonObject().apply {
        addProperty("method", transfer.method)
        addProperty("started_at_utc", transfer.startedAtUtc)
        addProperty("finished_at_utc", transfer.finishedAtUtc)
        addProperty("retries", transfer.retries)
        if (transfer.bytesPerSecond != null)
          addProperty("bytes_per_second", Math.round(transfer.bytesPerSecond!!))
      })
      addProperty("retention", "audio_deleted_after_transcript_acceptance")
      // transcript and upload start as null and are kept because of serializeNulls; markUploaded
      // later replaces upload.
      add("transcript", JsonNull.INSTANCE)
      add("upload", JsonNull.INSTANCE)
      if (notes != null) addProperty("notes", notes) else add("notes", JsonNull.INSTANCE)
    }
  }

  /** Write a manifest (atomically), (over)writing an existing one. */
  fun writeManifest(directory: File, manifest: JsonObject): File {
    // The folder is created so a manifest can be written into a fresh session directory.
    directory.mkdirs()
    val file = File(directory, "manifest.json")
    // The JSON is pretty-printed, UTF-8, with a trailing newline, and goes through the same
    // .tmp-then-rename path as the audio.
    writeAtomically(file, (gson.toJson(manifest) + "\n").toByteArray(Charsets.UTF_8))
    return file
  }

  /**
   * Any failure (missing file, read error, bad JSON, or a top level that is not an object) gives
   * null, so callers treat a corrupt manifest like a missing one.
   */
  fun readManifest(file: File): JsonObject? {
    return try {
      JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Check a manifest against its audio file: presence, size, SHA-256, Ogg checksums
   * and decrypt_status ok/not_encrypted. Empty → OK.
   */
  fun verifyManifest(manifest: JsonObject): List<String> {
    // A missing audio block or audio.file ends the check early with that single problem; otherwise
    // every check adds its own entry.
    val problems = ArrayList<String>()
    val audio = manifest.obj("audio") ?: return listOf("manifest has no audio")
    val rel = audio.str("file") ?: return listOf("manifest has no audio.file")
    // audio.file is relative to root, for example "AB12/1700000000/audio.ogg".
    val audioFile = File(root, rel)
    if (!audioFile.isFile) {
      // No file is only OK if the audio was deleted after the transcript was accepted.
      val deleted = audio.str("deleted_at") != null
      val accepted = manifest.obj("transcript")?.str("status") == "accepted"
      if (deleted && accepted) return problems
      return listOf("missing audio: $rel")
    }
    val bytes = audio.get("bytes")
    // A manifest without bytes counts as a size mismatch.
    if (bytes == null || audioFile.length() != bytes.asLong) problems.add("size mismatch: $rel")
    // A missing sha256 in the manifest always mismatches, because the computed hash is a string.
    if (sha256File(audioFile) != audio.str("sha256")) problems.add("sha256 mismatch: $rel")
    if (audioFile.name.endsWith(".ogg") && !RecorderCrypto.verifyOggFile(audioFile))
      problems.add(L.t(R.string.recorder_store_ogg_page_checksum_failed, rel))
    val decrypt = manifest.obj("cipher")?.str("decrypt_status")
    // A missing cipher block gives null, which is not in the set, so it is reported.
    if (decrypt !in setOf("ok", "not_encrypted")) problems.add("decrypt_status is not ok")
    return problems
  }

  /** All recorder manifests across all devices, newest first. */
  fun manifests(): List<JsonObject> {
    // Only two directory levels are scanned, so files in root such as deleted.txt are skipped; an
    // unreadable directory acts as empty.
    val devices = (root.listFiles() ?: emptyArray()).filter { it.isDirectory }
    // Sessions without a readable manifest.json are dropped; sorting compares start_at_utc as
    // strings, and manifests lacking it sort last as "".
    return devices.flatMap { dev -> (dev.listFiles() ?: emptyArray()).filter { it.isDirectory } }
      .mapNotNull { sess -> File(sess, "manifest.json").takeIf { it.isFile }?.let(::readManifest) }
      .sortedByDescending { it.obj("session")?.str("start_at_utc") ?: "" }
  }

  /** [serial]/[sessionId] has a manifest that passes [verifyManifest]. */
  fun hasVerified(serial: String, sessionId: Long): Boolean {
    // Without a manifest file the answer is false without reading anything.
    val mf = manifestFile(serial, sessionId).takeIf { it.isFile } ?: return false
    // An unparsable manifest gives null, which compares unequal to true, so it yields false.
    return readManifest(mf)?.let(::verifyManifest)?.isEmpty() == true
  }

  /**
   * Delete the session folder (audio + manifest); SERIAL/session_id goes to deleted.txt,
   * which keeps at most [DELETED_LIMIT] entries.
   */
  fun delete(serial: String, sessionId: Long) {
    // The folder is removed first, even when the key is already listed.
    manifestFile(serial, sessionId).parentFile?.deleteRecursively()
    val key = "${serial.uppercase(Locale.ROOT)}/$sessionId"
    // A key already listed is not added again, so repeated deletes create no duplicates.
    if (isDeleted(serial, sessionId)) return
    val file = deletedFile()
    // Blank lines are not counted; with 5000 lines plus the new key the total is 5001, so the file
    // is rewritten with the last 5000 and the oldest line drops; otherwise only the key is
    // appended.
    val lines = (file.takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()) + key
    if (lines.size > DELETED_LIMIT) file.writeText(lines.takeLast(DELETED_LIMIT).joinToString("\n", postfix = "\n"))
    else file.appendText("$key\n")
  }

  /** [serial]/[sessionId] is listed in deleted.txt. */
  fun isDeleted(serial: String, sessionId: Long): Boolean {
    val key = "${serial.uppercase(Locale.ROOT)}/$sessionId"
    // Lines are trimmed before comparing, and the whole file is read on each call.
    return deletedFile().takeIf { it.isFile }?.readLines()?.any { l -> l.trim() == key } ?: false
  }

  /**
   * root is created first so that appending can create deleted.txt.
   */
  private fun deletedFile(): File = File(root.also { it.mkdirs() }, "deleted.txt")

  /**
   * Mark a pull cancelled ([cancelled]) or remove the mark; a cancelled row no longer
   * counts as pending.
   */
  fun markCancelled(serial: String, sessionId: Long, cancelled: Boolean) {
    val file = manifestFile(serial, sessionId)
    // With no readable manifest nothing happens and nothing is reported.
    val m = readManifest(file) ?: return
    // The mark stores its time in "at"; marking again replaces the block and its time.
    if (cancelled) m.add("cancelled", JsonObject().apply { addProperty("at", utcNow()) })
    else m.remove("cancelled")
    // parentFile is the session folder, which always exists in a path built by manifestFile.
    writeManifest(file.parentFile!!, m)
  }

  /**
   * Record that this recording was uploaded: the manifest gets an `upload` block
   * with [recordingId], the upload time and [how].
   *
   * @param sentSha256 written as sent_sha256 when not empty.
   * @param storedSha256 written as stored_sha256 when given.
   */
  fun markUploaded(
    serial: String,
    sessionId: Long,
    recordingId: String,
    how: String,
    sent: List<String> = emptyList(),
    sentSha256: List<String> = emptyList(),
    storedSha256: List<String>? = null,
  ) {
    val file = manifestFile(serial, sessionId)
    val m = readManifest(file) ?: return
    val upload = JsonObject().apply {
      addProperty("recording_id", recordingId)
      addProperty("uploaded_at", utcNow())
      addProperty("how", how)
      // An empty sentSha256 is omitted, but a given empty storedSha256 is still written as [].
      if (sentSha256.isNotEmpty()) add("sent_sha256", JsonArray().apply { sentSha256.forEach { add(it) } })
      if (storedSha256 != null) add("stored_sha256", JsonArray().apply { storedSha256.forEach { add(it) } })
    }
    m.add("upload", upload)
    // Names that differ from the ones sent still need a sync.
    val current = Participants.of(m)
    // Names are compared after normalization; when they match, an existing participants_pending is
    // left as it is, not cleared.
    if (current != Participants.normalize(sent)) m.addProperty("participants_pending", true)
    writeManifest(file.parentFile!!, m)
  }

  /** Set the speaker names on this recording and set or clear participants_pending. */
  fun setParticipants(serial: String, sessionId: Long, names: List<String>, pending: Boolean) {
    val file = manifestFile(serial, sessionId)
    val m = readManifest(file) ?: return
    // The participant list is replaced as a whole.
    m.add("participants", Participants.toJson(names))
    if (pending) m.addProperty("participants_pending", true) else m.remove("participants_pending")
    writeManifest(file.parentFile!!, m)
  }

  /**
   * Clear the pending marker only when the manifest's names still equal [sent]
   * (no newer rename landed meanwhile).
   */
  fun clearParticipantsPending(serial: String, sessionId: Long, sent: List<String>) {
    val file = manifestFile(serial, sessionId)
    val m = readManifest(file) ?: return
    // If the names changed after [sent] was taken, the marker stays so the newer rename still gets
    // synced.
    if (Participants.of(m) != Participants.normalize(sent)) return
    m.remove("participants_pending")
    writeManifest(file.parentFile!!, m)
  }

  /**
   * Missing blocks or fields give null; an ogg_verified stored as JSON null also gives null rather
   * than throwing.
   */
  fun summary(manifest: JsonObject): Summary {
    val session = manifest.obj("session")
    val audio = manifest.obj("audio")
    val device = manifest.obj("device")
    return Summary(
      serial = device?.str("serial"),
      sessionId = session?.long("session_id"),
      startAtUtc = session?.str("start_at_utc"),
      startAtLocal = session?.str("start_at_local"),
      durationMs = session?.long("duration_ms"),
      bytes = audio?.long("bytes"),
      sha256 = audio?.str("sha256"),
      fidelity = audio?.str("fidelity"),
      file = audio?.str("file"),
      decryptStatus = manifest.obj("cipher")?.str("decrypt_status"),
      oggVerified = audio?.get("ogg_verified")?.takeUnless { it.isJsonNull }?.asBoolean,
      transcriptStatus = manifest.obj("transcript")?.str("status"),
      uploadId = manifest.obj("upload")?.str("recording_id"),
      bytesPerSecond = manifest.obj("transfer")?.long("bytes_per_second"),
      cancelled = manifest.has("cancelled"),
      participants = Participants.of(manifest),
      participantsPending = Participants.pending(manifest),
    )
  }

  companion object {
    /**
     * This is the largest number of lines delete keeps in deleted.txt.
     */
    const val DELETED_LIMIT = 5000

    // ---------- json / time / hashing helpers ----------

    fun utcNow(): String = RecorderProtocol.isoUtc(System.currentTimeMillis() / 1000)

    /**
     * The offset is the zone's offset at that instant, so daylight saving counts, in whole
     * minutes; 330 gives "+05:30" and -210 gives "-03:30", because the sign is taken first and the
     * hours and minutes come from the absolute value.
     */
    fun isoLocal(millis: Long, zone: TimeZone): String {
      val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = zone }
      val off = zone.getOffset(millis).let { it / 60000 }
      val sign = if (off < 0) "-" else "+"
      val offAbs = kotlin.math.abs(off)
      return sdf.format(Date(millis)) + String.format("%s%02d:%02d", sign, offAbs / 60, offAbs % 60)
    }

    /**
     * Each helper returns null when the key is missing or holds the wrong JSON kind, so callers
     * chain with ?. instead of catching.
     */
    internal fun JsonObject.obj(name: String): JsonObject? =
      get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    internal fun JsonObject.str(name: String): String? =
      get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /** The same reads in call form, as CardEmptying and OldestFirstComparator use them. */
    fun obj(o: JsonObject?, name: String): JsonObject? = o?.obj(name)

    fun str(o: JsonObject?, name: String): String? = o?.str(name)

    /**
     * A primitive that does not parse as a number, such as "abc", gives null instead of an
     * exception.
     */
    internal fun JsonObject.long(name: String): Long? =
      get(name)?.takeIf { it.isJsonPrimitive }?.runCatching { asLong }?.getOrNull()

    fun sha256(bytes: ByteArray): String =
      RecorderProtocol.hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * The file is hashed in 64 KiB chunks, so memory use does not grow with file size; the hex
     * comes from RecorderProtocol.hex, as in sha256.
     */
    fun sha256File(file: File): String {
      val md = MessageDigest.getInstance("SHA-256")
      FileInputStream(file).use { fis ->
        val buf = ByteArray(65536)
        while (true) {
          val r = fis.read(buf); if (r < 0) break
          md.update(buf, 0, r)
        }
      }
      return RecorderProtocol.hex(md.digest())
    }

    private fun writeAtomically(file: File, data: ByteArray) {
      val tmp = File(file.path + ".tmp")
      tmp.writeBytes(data)
      // As with the audio, a failed rename deletes the target and retries once; until the second
      // rename the target file does not exist.
      if (!tmp.renameTo(file)) {
        file.delete()
        if (!tmp.renameTo(file)) throw IOException("could not write ${file.name}")
      }
    }
  }
}
