/*
 * The sealed files of the vault, beside CoffreFlow for its notes. seal() encrypts a picked file on
 * this phone into a staged copy (AudioEnvelope's 64 KiB stream, a fresh data key wrapped for every
 * vault reader) and queues it in CoffreOutbox; CoffreUploadWorker then sends it in parts through
 * this class, which is the outbox's Wire. The listing, the opened copies, the versions
 * (pseudonymised or anonymised texts made by the conclave, reviewed here and sealed again) and the
 * treatment templates all go through the routes under CoffreOutbox.FILES. Opened copies live in
 * one cache folder that wipeOpened() empties.
 */
package systems.belvivio.app.notes

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.audio.AudioEnvelope

class CoffreFileFlow(context: Context) : CoffreOutbox.Wire {
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /** Uploads not finished yet, kept in the "coffre" preferences under "outbox". */
    val outbox = CoffreOutbox(object : PersistedChanges.Store {
        private val prefs = app.getSharedPreferences("coffre", Context.MODE_PRIVATE)
        override fun read() = prefs.getString("outbox", null)
        override fun write(text: String?) {
            prefs.edit().apply { if (text == null) remove("outbox") else putString("outbox", text) }.apply()
        }
    })

    /** The listing, the opened names by file id, and why there is none. */
    data class Files(
        val listing: CoffreFiles.Listing?,
        val names: Map<String, String>,
        val error: String? = null,
        val missing: Boolean = false,
        val pending: List<CoffreOutbox.Job> = emptyList(),
    )

    data class Templates(
        val list: List<CoffreTemplates.Template>?,
        val error: String?,
        val unreadable: Int = 0,
        val missing: Boolean = false,
    )

    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) } ?: raw.error ?: L.t(R.string.direct_mode_conclave_injoignable)

    private fun obj(raw: ServerApi.Raw): JsonObject? =
        if (raw.code == 200) raw.body?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } else null

    private fun path(id: String) = "${CoffreOutbox.FILES}/${URLEncoder.encode(id, "UTF-8")}"

    /** The vault's readers from a reply holding `keys`; this phone alone when there is none. */
    private fun readers(root: JsonObject?) = CoffreFlow(app).readers(root)

    // ── Wire ──────────────────────────────────────────────────────────────────
    override fun json(method: String, path: String, body: String?): CoffreOutbox.Reply {
        val r = api().call(method, path, body)
        return CoffreOutbox.Reply(r.code, if (r.error == null) r.body else r.errorBody, r.error)
    }

    override fun part(path: String, bytes: ByteArray): CoffreOutbox.Reply {
        val r = api().upload(path, bytes, "application/octet-stream", "PUT")
        return CoffreOutbox.Reply(r.code, if (r.error == null) r.body else r.errorBody, r.error)
    }

    override fun read(job: CoffreOutbox.Job, start: Long, length: Int): ByteArray =
        RandomAccessFile(job.path, "r").use { f ->
            val n = minOf(length.toLong(), f.length() - start).toInt()
            ByteArray(n).also { f.seek(start); f.readFully(it) }
        }

    // ── Sealing and sending ───────────────────────────────────────────────────
    /** Seals [uri] on this phone and queues it for the background upload. */
    fun seal(uri: Uri, type: CoffreFiles.Type, name: String, progress: (Float) -> Unit): CoffreFiles.Sent {
        if (vault.ownerPublic == null) return CoffreFiles.Sent.Refused(L.t(R.string.coffre_file_flow_ce_telephone_na_pas_cle))
        val listed = api().call("GET", CoffreOutbox.FILES)
        val root = obj(listed)
        if (root == null && !CoffreDrafts.waits(listed.code)) return CoffreFiles.Sent.Refused(readable(listed))
        val keys = readers(root) ?: return CoffreFiles.Sent.Refused(L.t(R.string.coffre_file_flow_cle_que_rend_conclave_nest_2))
        val cr = app.contentResolver
        val size = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
        }.getOrNull()
        val id = CoffreFiles.newId()
        val staged = File(File(app.filesDir, "coffre-out").apply { mkdirs() }, "$id.bin")
        val dek = AudioEnvelope.newDataKey()
        try {
            var plain = 0L
            val input = cr.openInputStream(uri) ?: return CoffreFiles.Sent.Refused(L.t(R.string.server_api_fichier_illisible))
            input.use { raw ->
                val counted = object : FilterInputStream(raw) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
                        if (n > 0) { plain += n; if (size != null && size > 0) progress((plain.toFloat() / size).coerceAtMost(1f)) }
                    }
                }
                staged.outputStream().use { out -> AudioEnvelope.encrypt(dek, counted as InputStream, out) }
            }
            if (plain <= 0L) { staged.delete(); return CoffreFiles.Sent.Refused(L.t(R.string.coffre_file_flow_fichier_vide)) }
            if (plain > CoffreFiles.MAX_BYTES) { staged.delete(); return CoffreFiles.Sent.Refused(L.t(R.string.coffre_file_flow_fichier_trop_lourd_50_mo)) }
            val ref = CoffreFiles.ref(id)
            val recipients = keys.flatMap { (who, pub) -> WrapEntries.wrapFor(dek, pub, ref, who) }
            val envelope = CoffreFiles.envelope(id, type.mime, plain, recipients)
            val now = Instant.now().toString()
            val nameSealed = AccessKeys.seal(CoffreFiles.namePlain(name, now).toString().toByteArray(Charsets.UTF_8), keys, CoffreFiles.nameRef(id))
            outbox.put(CoffreOutbox.Job(
                key = CoffreOutbox.fileKey(id), type = CoffreOutbox.Type.FILE, file = id, path = staged.path,
                at = System.currentTimeMillis(), ext = type.ext, mime = type.mime, plainBytes = plain,
                cipherBytes = staged.length(), sha256 = sha256(staged), envelope = envelope, nameSealed = nameSealed,
            ))
        } catch (e: Exception) {
            staged.delete()
            return CoffreFiles.Sent.Refused(ErrorText.exception(e))
        } finally {
            dek.fill(0)
        }
        progress(1f)
        enqueue(app)
        return CoffreFiles.Sent.Queued
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val buf = ByteArray(65536); while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Sends what waits in the outbox; true while something is still to send. */
    fun flush(): Boolean {
        val tried = HashSet<String>()
        while (true) {
            val job = outbox.pending().firstOrNull { it.key !in tried } ?: break
            tried += job.key
            when (outbox.run(job.key, this)) {
                is CoffreOutbox.Outcome.Done -> File(job.path).delete()
                CoffreOutbox.Outcome.Wait -> return true
                is CoffreOutbox.Outcome.Refused -> {}
            }
        }
        return false
    }

    // ── Listing and opening ───────────────────────────────────────────────────
    fun list(): Files {
        val raw = api().call("GET", CoffreOutbox.FILES)
        val root = obj(raw) ?: return Files(null, emptyMap(), readable(raw), raw.code == 404, outbox.all())
        val listing = CoffreFiles.listing(root.toString())
        val key = vault.privateKey() ?: return Files(listing, emptyMap(), null, pending = outbox.all())
        try {
            val names = listing.files.mapNotNull { r ->
                val sealed = r.nameSealed ?: return@mapNotNull null
                runCatching {
                    JsonParser.parseString(String(SealedText.plain(sealed, key), Charsets.UTF_8)).asJsonObject["name"].asString
                }.getOrNull()?.let { r.id to it }
            }.toMap()
            return Files(listing, names, null, pending = outbox.all())
        } finally {
            key.fill(0)
        }
    }

    /** The plain bytes of the raw copy, or the text of a version. */
    fun plain(r: CoffreFiles.Row, kind: CoffreFiles.Kind, names: Boolean = false): Pair<ByteArray?, String?> {
        val key = vault.privateKey() ?: return null to L.t(R.string.coffre_file_flow_ce_telephone_na_pas_votre)
        try {
            if (kind == CoffreFiles.Kind.RAW) {
                val got = api().bytes("${path(r.id)}/content")
                val cipher = got.bytes ?: return null to (got.error ?: L.t(R.string.server_api_fichier_illisible))
                val env = r.envelope ?: return null to L.t(R.string.server_api_fichier_illisible)
                val dek = AudioEnvelope.unwrap(CoffreFiles.recipients(env), CoffreFiles.ref(r.id), key)
                try {
                    val out = java.io.ByteArrayOutputStream()
                    AudioEnvelope.decrypt(dek, cipher.inputStream(), out)
                    return out.toByteArray() to null
                } finally { dek.fill(0) }
            }
            val raw = api().call("GET", "${path(r.id)}/versions/${kind.wire}")
            val sealed = obj(raw)?.getAsJsonObject("sealed") ?: return null to readable(raw)
            val o = JsonParser.parseString(String(SealedText.plain(sealed, key), Charsets.UTF_8)).asJsonObject
            // Shown on this phone ([names]), a pseudonymised version gets its names back from the map sealed beside it.
            val map = obj(raw)?.getAsJsonObject("map_sealed")?.takeIf { names }?.let { JsonParser.parseString(String(SealedText.plain(it, key), Charsets.UTF_8)).asJsonObject }
            return CoffreFiles.reidentify(o["text"].asString, map).text.toByteArray(Charsets.UTF_8) to null
        } catch (e: Exception) {
            return null to L.t(R.string.server_api_fichier_illisible)
        } finally {
            key.fill(0)
        }
    }

    /** A decrypted copy of [r] in the opened folder, named after [name]. */
    fun open(r: CoffreFiles.Row, kind: CoffreFiles.Kind, name: String, names: Boolean = false): Pair<File?, String?> {
        val (bytes, error) = plain(r, kind, names)
        if (bytes == null) return null to error
        val out = File(File(app.cacheDir, OPENED).apply { mkdirs() }, CoffreFiles.exportName(name, kind, r.ext))
        out.writeBytes(bytes)
        return out to null
    }

    fun delete(r: CoffreFiles.Row): String? {
        val body = JsonObject().apply { r.version?.let { addProperty("version", it) } }
        val raw = api().call("DELETE", path(r.id), body.toString())
        return if (raw.error == null) null else readable(raw)
    }

    /** Gives an assistant access to a reviewed version for [seconds]. */
    fun give(r: CoffreFiles.Row, kind: CoffreFiles.Kind, assistantId: String, seconds: Int, name: String): String? {
        val body = JsonObject().apply {
            addProperty("kind", kind.wire); addProperty("assistant", assistantId)
            addProperty("seconds", seconds); addProperty("name", name)
        }
        val raw = api().call("POST", "${path(r.id)}/grants", body.toString())
        return if (raw.error == null) null else readable(raw)
    }

    // ── Versions ──────────────────────────────────────────────────────────────
    /** Asks the conclave for a [kind] version of [text]. */
    fun ask(r: CoffreFiles.Row, kind: CoffreFiles.Kind, text: String, name: String?): Pair<CoffreFiles.Made?, String?> {
        val raw = api().call("POST", "${path(r.id)}/versions/${kind.wire}/ask", CoffreFiles.versionAsk(kind, text, name).toString())
        val o = obj(raw) ?: return null to readable(raw)
        return CoffreFiles.made(o, kind) to null
    }

    /** Applies [rules] (a template's or a reading's) to [text]. */
    fun apply(text: String, rules: JsonObject, kind: CoffreFiles.Kind?, template: String?, name: String?): Pair<CoffreFiles.Made?, String?> {
        val raw = api().call("POST", "${CoffreOutbox.FILES}/templates/apply", CoffreTemplates.applyBody(text, rules, kind, template, name).toString())
        val o = obj(raw) ?: return null to readable(raw)
        return CoffreFiles.made(o, kind ?: CoffreFiles.Kind.PSEUDONYMISED) to null
    }

    /** Seals a reviewed version for the vault's readers and sends it; queued when the conclave is away. */
    fun saveVersion(r: CoffreFiles.Row, made: CoffreFiles.Made, verified: Boolean, keys: JsonArray?): String? {
        val root = keys?.let { JsonObject().apply { add("keys", it) } } ?: obj(api().call("GET", CoffreOutbox.FILES))
        val readers = readers(root) ?: return L.t(R.string.coffre_file_flow_cle_que_rend_conclave_nest_2)
        val plain = CoffreFiles.versionPlain(made.copy(map = null)).toString().toByteArray(Charsets.UTF_8)
        val sealed = AccessKeys.seal(plain, readers, CoffreFiles.versionRef(r.id, made.kind))
        val body = CoffreFiles.versionBody(sealed, made, verified, r.versions[made.kind]?.version)
        made.map?.let { body.add("map_sealed", AccessKeys.seal(it.toString().toByteArray(Charsets.UTF_8), readers, CoffreFiles.mapRef(r.id))) }
        val put = api().call("PUT", "${path(r.id)}/versions/${made.kind.wire}", body.toString())
        return when {
            put.code == 200 -> null
            put.code == 409 -> L.t(R.string.coffre_outbox_version_plus_recente_est_sur)
            CoffreDrafts.waits(put.code) -> {
                val staged = File(File(app.filesDir, "coffre-out").apply { mkdirs() }, "${r.id}-${made.kind.wire}.json")
                staged.writeText(body.toString())
                outbox.put(CoffreOutbox.Job(CoffreOutbox.versionKey(r.id, made.kind), CoffreOutbox.Type.VERSION,
                    r.id, staged.path, System.currentTimeMillis(), kind = made.kind))
                enqueue(app)
                null
            }
            else -> readable(put)
        }
    }

    // ── Templates ─────────────────────────────────────────────────────────────
    fun templates(): Templates {
        val raw = api().call("GET", "${CoffreOutbox.FILES}/templates")
        if (raw.error != null) return Templates(null, readable(raw), missing = raw.code == 404)
        val rows = runCatching { CoffreTemplates.rows(raw.body ?: "") }.getOrNull()
            ?: return Templates(null, L.t(R.string.server_api_reponse_conclave_illisible))
        val key = vault.privateKey() ?: return Templates(null, L.t(R.string.coffre_file_flow_ce_telephone_na_pas_votre))
        try {
            val list = rows.mapNotNull { row ->
                runCatching {
                    CoffreTemplates.opened(row, JsonParser.parseString(String(SealedText.plain(row.sealed!!, key), Charsets.UTF_8)).asJsonObject)
                }.getOrNull()
            }
            return Templates(list, null, rows.size - list.size)
        } finally {
            key.fill(0)
        }
    }

    /** The reading of a free instruction: which rules the conclave understood. */
    fun interpret(words: String, kind: CoffreFiles.Kind?, columns: List<String>): Pair<CoffreTemplates.Reading?, String?> {
        val raw = api().call("POST", "${CoffreOutbox.FILES}/templates/interpret", CoffreTemplates.interpretBody(words, kind, columns).toString())
        val o = obj(raw) ?: return null to readable(raw)
        return CoffreTemplates.reading(o) to null
    }

    private fun putTemplate(id: String, plain: JsonObject, kind: CoffreFiles.Kind?, version: String?): Pair<ServerApi.Raw, String?> {
        val root = obj(api().call("GET", CoffreOutbox.FILES))
        val readers = readers(root) ?: return ServerApi.Raw(null, L.t(R.string.coffre_file_flow_cle_que_rend_conclave_nest_2)) to null
        val body = JsonObject().apply {
            add("sealed", AccessKeys.seal(plain.toString().toByteArray(Charsets.UTF_8), readers, CoffreTemplates.ref(id)))
            kind?.wire?.let { addProperty("kind", it) }
            if (version != null) addProperty("version", version) else add("version", com.google.gson.JsonNull.INSTANCE)
        }
        val raw = api().call("PUT", "${CoffreOutbox.FILES}/templates/$id", body.toString())
        return raw to obj(raw)?.get("version")?.takeIf { it.isJsonPrimitive }?.asString
    }

    fun saveTemplate(title: String, instruction: String, rules: JsonObject, kind: CoffreFiles.Kind?): Pair<CoffreTemplates.Template, String?> {
        val random = SecureRandom()
        val id = "t-" + (1..16).map { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")
        val plain = CoffreTemplates.saveBody(title, instruction, rules, kind)
        val (raw, version) = putTemplate(id, plain, kind, null)
        val t = CoffreTemplates.Template(id, plain["name"].asString, instruction.trim(), kind, rules, emptyList(), version, Instant.now().toString(), pending = raw.error != null)
        return t to raw.error?.let { readable(raw) }
    }

    fun renameTemplate(t: CoffreTemplates.Template, name: String): Triple<Int, CoffreTemplates.Template?, String?> {
        val (raw, version) = putTemplate(t.id, CoffreTemplates.saveBody(name, t.instruction, t.rules, t.kind), t.kind, t.version)
        if (raw.error != null) return Triple(raw.code, null, readable(raw))
        return Triple(raw.code, t.copy(name = name.trim().take(CoffreTemplates.MAX_NAME), version = version), null)
    }

    fun deleteTemplate(t: CoffreTemplates.Template): Pair<Int, String?> {
        val raw = api().call("DELETE", "${CoffreOutbox.FILES}/templates/${t.id}", CoffreTemplates.deleteBody(t).toString())
        return raw.code to raw.error?.let { readable(raw) }
    }

    companion object {
        private const val OPENED = "coffre-open"
        private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

        fun listen(l: (Boolean) -> Unit) { listeners.add(l) }
        fun unlisten(l: (Boolean) -> Unit) { listeners.remove(l) }

        /** Tells the screens that the files changed; [pending] while uploads remain. */
        fun changed(pending: Boolean) = listeners.forEach { it(pending) }

        /** Deletes every decrypted copy left on this phone. */
        fun wipeOpened(ctx: Context) {
            File(ctx.applicationContext.cacheDir, OPENED).deleteRecursively()
        }

        fun enqueue(ctx: Context) {
            val work = OneTimeWorkRequestBuilder<CoffreUploadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork("coffre-upload", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        }
    }
}
