/*
 * Sends recordings and related requests to the intranet over HTTP, authenticated with a Bearer
 * token. Both upload and uploadFile end in sendFile. It seals the audio for the configured
 * recipient keys, builds a multipart form and hands it to send, which posts the form and may queue
 * a fast transcript. Every request is built by request, which checks the URL and adds the headers.
 * Most requests run through execute, which turns HTTP and network failures into
 * RecorderUploadException with a retryable flag. The companion builds the metadata JSON for device
 * recordings and imported files, and builds the default client.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioCatchUp
import systems.belvivio.app.audio.AudioSeal
import systems.belvivio.app.audio.ProcessingLog
import systems.belvivio.app.audio.TextCatchUp
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.app.recorder.RecorderStore.Companion.obj
import systems.belvivio.app.recorder.RecorderStore.Companion.str
import systems.belvivio.app.recordings.AudioImport
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.ErrorText
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Envoi des enregistrements vers l'Intranet Conclave.
 *
 * Chaque envoi est un `multipart` avec un champ `metadata` (chaîne JSON, la
 * forme de [metadataFor]) et un champ `file` (l'audio scellé).
 *
 * @param baseUrl l'origine de l'Intranet ; les slashes de fin sont retirés pour
 *   éviter les `//`.
 * @param token le jeton Bearer.
 */
class IntranetUploader(
    baseUrl: String,
    private val token: String,
    private val appVersion: String,
    private val queueFastTranscript: Boolean = true,
    /**
     * Les clés sous lesquelles l'audio est scellé. Sans elles, l'envoi est
     * refusé.
     */
    private val encryption: Encryption? = null,
    /**
     * Vrai si un texte rapide est produit sur le téléphone : le serveur n'a
     * alors pas à lancer la transcription rapide.
     */
    private val fastPassNano: Boolean = false,
    /**
     * Ce qui était à l'agenda pendant l'enregistrement, demandé à chaque
     * envoi ; il part scellé dans `contexte_scelle`.
     */
    private val calendarHint: ((Long, Long) -> JsonObject?)? = null,
    /**
     * Le nom donné à la carte d'après son numéro de série, repris dans
     * l'intitulé.
     */
    private val cardName: (String) -> String = { L.t(R.string.admin_activity_carte) },
    /**
     * Le vocabulaire du coffre, joint à chaque envoi (`vault_lexicon`).
     */
    vaultLexicon: (() -> JsonObject?)? = null,
    private val client: OkHttpClient = defaultClient(),
) : RecordingUploader {

    // Sans slash final, pour éviter les `//`.
    private val base = baseUrl.trim().trimEnd('/')

    // Lu une seule fois ; une erreur le laisse à null.
    private val handedLexicon: JsonObject? by lazy {
        // runCatching catches any exception from the supplier and yields null. Because lazy caches
        // that result, a failed read is never retried for this instance, and later sends carry no
        // vault_lexicon part.
        runCatching { vaultLexicon?.invoke() }.getOrNull()
    }

    /**
     * Les sessions déjà arrivées, par leur clé de session.
     *
     * Le rapprochement passe par le numéro de série de l'appareil et l'ID de
     * session, lus dans `source_meta` ou à la racine de chaque enregistrement.
     */
    override fun existing(): Map<String, String> {
        // Pages.all is given a function that fetches one page for a query. The URL is built from
        // the string resource with base, RECORDINGS_PATH, the source name and that query. Only the
        // collected rows are kept.
        val rows = try {
            Pages.all { query ->
                execute(request(L.t(R.string.participants_source, base, RECORDINGS_PATH, "plaud", query)).get().build())
            }.rows
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException raised while paging makes the result an empty map, as if
            // nothing had arrived. Other failures from execute propagate to the caller.
            return emptyMap()
        }
        // Insertion order is kept. If two rows share a session key, the later row's id replaces
        // the earlier one, and the key keeps its first position.
        val found = LinkedHashMap<String, String>()
        for (row in rows) {
            val meta = row.obj("source_meta")
            // Values nested in source_meta take priority over the same fields at the row root. A
            // row lacking a serial, a session ID or an id is skipped.
            val serial = meta?.str("device_sn") ?: row.str("device_sn") ?: continue
            val session = meta?.str("session_id") ?: row.str("session_id") ?: continue
            val id = row.str("id") ?: continue
            found[sessionKey(serial, session)] = id
        }
        return found
    }

    /**
     * Envoie un enregistrement. Lève [RecorderUploadException] en cas d'échec,
     * avec un message destiné à l'humain.
     */
    override fun upload(
        manifest: JsonObject,
        audio: File,
        progress: (sent: Long, total: Long) -> Unit,
        onSealing: () -> Unit,
    ): UploadResult {
        // The card name is looked up from the device serial, or from an empty string when the
        // manifest has no serial.
        val metadata = metadataFor(
            manifest,
            appVersion,
            cardName(manifest.obj("device")?.str("serial").orEmpty()),
        )
        // Ce qu'avait l'agenda pendant l'enregistrement, scellé plus loin.
        recordingWindow(manifest)?.let { (start, end) ->
            calendarHint?.invoke(start, end)?.let { metadata.add("calendar_hint", it) }
        }
        // The reference names the sealed file, labels the sealed calendar context and is sent as
        // phone_ref.
        val ref = ProcessingLog.ref(manifest)
        metadata.addProperty("phone_ref", ref)
        // The log is deep-copied so that later changes to the manifest do not alter the JSON being
        // sent.
        metadata.add("processing_log", ProcessingLog.entries(manifest).deepCopy())
        // Le texte rapide du téléphone n'est annoncé que hors chiffrement.
        if (fastPassNano && encryption == null) metadata.addProperty("fast_pass", "nano")
        // Manifest uploads always declare the audio as audio/ogg, and the file name is kept as the
        // reference name.
        return sendFile(metadata, audio, "audio/ogg", audio.name, ref, progress, onSealing)
    }

    /**
     * Envoie un fichier [audio] avec des [metadata] déjà construites.
     *
     * La référence est le `phone_ref` des [metadata], à défaut le nom du
     * fichier sans extension.
     */
    fun uploadFile(
        metadata: JsonObject,
        audio: File,
        type: String,
        name: String,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        onSealing: () -> Unit = {},
    ): UploadResult = sendFile(
        metadata = metadata,
        audio = audio,
        type = type,
        name = name,
        ref = metadata.str("phone_ref") ?: audio.nameWithoutExtension,
        progress = progress,
        onSealing = onSealing,
    )

    // Shared path for both upload entry points. It checks for keys, seals the file, seals the
    // calendar hint, builds the form, posts it, and finally deletes the temporary sealed file.
    private fun sendFile(
        metadata: JsonObject,
        audio: File,
        type: String,
        name: String,
        ref: String,
        progress: (sent: Long, total: Long) -> Unit,
        onSealing: () -> Unit = {},
    ): UploadResult {
        // Le paquet scellé est supprimé si l'envoi échoue.
        var sealed: File? = null
        // Everything inside this try is covered by the cleanup in the catch at the end, so any
        // failure removes a partly written sealed file.
        try {
        // The form type is multipart/form-data, so each part below becomes a named form field.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Without keys the upload fails before any file is created. sealed is still null at that
        // point, so the cleanup has nothing to delete.
        val encryption = encryption ?: throw RecorderUploadException(NOT_SEALED, true)
        // Le fichier part scellé : le SHA‑256 annoncé est celui du paquet.
        encryption.workDir.mkdirs()
        // The sealed file is recorded before sealing starts, so the cleanup also removes a partial
        // file left by a failed seal. Its name is the reference plus .pda in the keys' work
        // directory.
        val sealedFile = File(encryption.workDir, "$ref.pda").also { sealed = it }
        // Un échec du rappel n'arrête pas l'envoi.
        runCatching { onSealing() }
        // Any sealing error is reported as "encrypt: " followed by its message, or its class name
        // when it has none. It is marked not retryable.
        val envelope = try {
            AudioSeal.seal(audio, sealedFile, ref, type, encryption.recipients)
        } catch (e: Exception) {
            throw RecorderUploadException("encrypt: ${e.message ?: e.javaClass.simpleName}", false)
        }
        // The returned envelope is stored as-is in the metadata next to the encrypted flag.
        metadata.addProperty("encrypted", true)
        metadata.add("envelope", envelope)
        // L'agenda part scellé sous les mêmes clés, jamais en clair.
        (metadata.remove("calendar_hint") as? JsonObject)?.let { hint ->
            metadata.add("contexte_scelle", AccessKeys.seal(
                hint.toString().toByteArray(Charsets.UTF_8),
                encryption.recipients.map { it.name to it.public },
                "$ref:contexte",
            ))
        }
        // The metadata is serialized at this point, so the envelope and contexte_scelle must
        // already be in it. The calendar_hint removed above does not leave in clear text.
        multipart.addFormDataPart("metadata", metadata.toString())
        // The lexicon part is added only when the lazy read produced an object.
        handedLexicon?.let { multipart.addFormDataPart("vault_lexicon", it.toString()) }
        // The body reports bytes sent through progress while the form is written. It is typed as
        // an octet stream whatever the original audio type was.
        multipart.addFormDataPart("file", "audio.pda", CountingFileBody(sealedFile, OCTET, progress))
        // The hash covers the sealed package, not the original audio. It is taken while the file
        // still exists, and it replaces the sha256 field of the result from send.
        val sha = listOf(RecorderStore.sha256File(sealedFile))
        val result = send(
            form = multipart.build(),
            encryptedFor = encryption.recipients.map { it.name },
        ).copy(sentSha256 = sha)
        // On success the temporary file is removed here. The catch below handles every failure
        // path.
        sealedFile.delete()
        return result
        } catch (e: Throwable) {
            sealed?.delete()
            throw e
        }
    }

    /**
     * Les clés de chiffrement (`GET /api/audio/keys`).
     */
    override fun keys(): JsonArray = keysBody().getAsJsonArray("keys") ?: JsonArray()

    /**
     * La réponse entière de `GET /api/audio/keys`.
     */
    fun keysBody(): JsonObject {
        // Errors from execute propagate. Text that is not a JSON object gives an empty object, so
        // keys() then returns an empty array.
        val text = execute(request("$base$KEYS_PATH").get().build())
        val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        WrapEntries.follow(body)
        return body
    }

    /**
     * Enregistre la clé publique du propriétaire, avec sa clé de signature et
     * sa liaison quand les deux sont données.
     */
    fun registerOwner(
        public: String,
        signPublic: String? = null,
        binding: String? = null,
        hybrid: JsonObject? = null,
    ) {
        // sign_public and binding are sent only as a pair. When either one is null, neither is
        // sent.
        val body = JsonObject().apply {
            addProperty("public", public)
            addProperty("role", "owner")
            if (signPublic != null && binding != null) {
                addProperty("sign_public", signPublic)
                addProperty("binding", binding)
            }
            // Entries of hybrid are copied to the top level of the body. A key that matches public
            // or role replaces the value set above.
            hybrid?.entrySet()?.forEach { (key, value) -> add(key, value) }
        }
        execute(
            request("$base$KEYS_PATH/alex")
                .put(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    /** Le corps de la réponse au dernier [putCode] (un refus 409 y dit la clé tenue). */
    var putBody: String? = null
        private set

    /** `PUT` vers [path] ; rend le code HTTP, 0 en cas d'échec. */
    fun putCode(path: String, body: JsonObject): Int = runCatching {
        putBody = null
        // Non-2xx codes are returned rather than thrown. runCatching turns any exception into 0,
        // including an invalid URL and network errors.
        client.newCall(
            request("$base$path")
                .put(body.toString().toRequestBody(JSON))
                .build(),
        ).execute().use { putBody = it.body?.string(); it.code }
    }.getOrDefault(0)

    fun approvals(): JsonObject {
        // An empty or non-object response gives an empty object. HTTP and network errors still
        // throw from execute.
        val text = execute(request("$base$APPROVALS_PATH").get().build())
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
    }

    fun decideApproval(id: String, body: JsonObject) {
        // The outcome is only success or an exception. Use decideApprovalAnswer to read the code
        // and the body.
        execute(
            request("$base$APPROVALS_PATH/$id")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    /** Comme [decideApproval], mais rend le code et le corps ; `0 to ""` si le réseau échoue. */
    fun decideApprovalAnswer(id: String, body: JsonObject): Pair<Int, String> = try {
        // Only IOException is mapped to 0 and an empty string. An invalid URL still throws the
        // RecorderUploadException from request.
        client.newCall(
            request("$base$APPROVALS_PATH/$id")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        ).execute().use { response ->
            response.code to response.body?.string().orEmpty()
        }
    } catch (e: IOException) {
        0 to ""
    }

    // The empty JSON object is still sent as the POST body.
    fun panelChallenge(): Pair<Int, String> = postForCode("$base$PANEL_PATH/challenge", JsonObject())

    fun panelSession(challenge: String, sig: String): Pair<Int, String> =
        postForCode("$base$PANEL_PATH/session", JsonObject().apply {
            addProperty("challenge", challenge)
            addProperty("sig", sig)
        })

    // Unlike execute, an HTTP error is returned with its code and body. Only an IOException
    // becomes 0 and an empty string.
    private fun postForCode(url: String, body: JsonObject): Pair<Int, String> = try {
        client.newCall(
            request(url)
                .post(body.toString().toRequestBody(JSON))
                .build(),
        ).execute().use { response ->
            response.code to response.body?.string().orEmpty()
        }
    } catch (e: IOException) {
        0 to ""
    }

    /**
     * Les enregistrements à emballer pour la clé [kid].
     */
    fun aEmballer(kid: String): JsonArray {
        val url = "$base/api/audio/to-wrap".toHttpUrlOrNull()
            ?: throw RecorderUploadException("invalid intranet URL", false)
        // The kid is added through HttpUrl's builder, so it is percent-encoded in the query.
        val text = execute(request(url.newBuilder().addQueryParameter("kid", kid).build().toString()).get().build())
        // Returns an empty array if the response is not an object or has no recordings array.
        return runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonArray("recordings") }.getOrNull()
            ?: JsonArray()
    }

    /**
     * Les textes à emballer pour la clé [kid], pour un lecteur [reader] s'il
     * est donné.
     */
    fun texteAEmballer(kid: String, reader: String? = null): JsonObject {
        val url = "$base/api/audio/text-to-wrap".toHttpUrlOrNull()
            ?: throw RecorderUploadException("invalid intranet URL", false)
        val link = url.newBuilder().addQueryParameter("kid", kid)
        // The reader parameter is left out entirely when reader is null.
        if (reader != null) link.addQueryParameter("reader", reader)
        val text = execute(request(link.build().toString()).get().build())
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** Dépose un texte emballé. */
    fun postTexteEmballe(recordingId: String, body: JsonObject) {
        try {
            execute(
                request("$base$RECORDINGS_PATH/$recordingId/text-wraps")
                    .post(body.toString().toRequestBody(JSON))
                    .build(),
            )
        } catch (e: RecorderUploadException) {
            // L'enregistrement n'existe plus côté Intranet.
            if (e.code == 404) throw TextCatchUp.Gone(recordingId)
            // Codes other than 404 are rethrown with their original message and retryable flag.
            throw e
        }
    }

    /**
     * Dépose l'intitulé scellé emballé d'une étiquette.
     */
    fun postNomEmballe(tagId: String, body: JsonObject) {
        // Any failure propagates from execute. A 404 is not given special handling here.
        execute(
            request("$base/api/conclave/tags/$tagId/sealed-label/wraps")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    /** La réponse entière de `GET /api/audio/to-wrap` pour la clé [kid]. */
    fun audioToWrap(kid: String): JsonObject {
        val url = "$base/api/audio/to-wrap".toHttpUrlOrNull()
            ?: throw RecorderUploadException("invalid intranet URL", false)
        val text = execute(request(url.newBuilder().addQueryParameter("kid", kid).build().toString()).get().build())
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** Dépose un emballage audio construit par [AudioCatchUp.body]. */
    fun postAudioWrap(recordingId: String, recipient: JsonObject, copy: String?) {
        // The body comes from AudioCatchUp.body. It is posted to the same wrap endpoint as
        // postEmballage.
        val body = AudioCatchUp.body(recipient, copy)
        execute(
            request("$base$RECORDINGS_PATH/$recordingId/wrap")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    /** Dépose un emballage pour un seul destinataire. */
    fun postEmballage(recordingId: String, recipient: JsonObject) {
        // The body holds only the recipient object under "recipient".
        val body = JsonObject().apply { add("recipient", recipient) }
        execute(
            request("$base$RECORDINGS_PATH/$recordingId/wrap")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    /**
     * Les clés publiques qui déchiffrent (`decrypts`), par nom.
     */
    override fun servedKeys(): Map<String, String> =
        keys().mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject }
            .filter { it.get("decrypts")?.let { e -> e.isJsonPrimitive && e.asBoolean } == true }
            .mapNotNull { entry ->
                val name = entry.str("name") ?: return@mapNotNull null
                // Entries lacking a name or a public key are dropped. Only entries whose decrypts
                // is a JSON primitive read as true are kept.
                val public = entry.str("public") ?: return@mapNotNull null
                // If two entries share a name, toMap keeps the later one.
                name to public
            }.toMap()

    /**
     * Pousse les entrées du journal téléphone côté serveur, par paquets de 500.
     *
     * Les erreurs (réseau, serveur) remontent à l'appelant.
     */
    override fun pushLog(entries: List<JsonObject>) {
        // For example, 1200 entries are sent as chunks of 500, 500 and 200. An empty list sends
        // nothing.
        val chunkSize = 500
        for (chunk in entries.chunked(chunkSize)) {
            val body = JsonObject().apply { add("entries", JsonArray().also { a -> chunk.forEach { a.add(it) } }) }
            // A failing chunk stops the loop, and chunks already posted stay on the server.
            execute(
                request("$base$PHONE_LOG_PATH")
                    .post(body.toString().toRequestBody(JSON))
                    .build(),
            )
        }
    }

    /**
     * Dépose la transcription rapide faite sur le téléphone par Gemini Nano.
     */
    fun postNanoFastPass(recordingId: String, text: String, language: String = "fr") {
        // The text is sent as one block. segments is an empty array because no timing is given.
        val body = JsonObject().apply {
            addProperty("mode", "fast")
            add("transcript", JsonObject().apply {
                addProperty("language", language)
                addProperty("model", L.t(R.string.recorder_uploader_gemini_nano_telephone))
                addProperty("engine", "gemini-nano")
                add("segments", JsonArray())
                addProperty("text", text)
                // created_at is stamped at the moment of posting, not when the transcript was
                // produced.
                addProperty("created_at", RecorderStore.utcNow())
            })
        }
        execute(
            request("$base$RECORDINGS_PATH/$recordingId/transcript")
                .post(body.toString().toRequestBody(JSON))
                .build(),
        )
    }

    // ── internes ──────────────────────────────────────────────────────

    private fun send(form: MultipartBody, encryptedFor: List<String>): UploadResult {
        // The raw response text is parsed here. A non-JSON reply gives a null body and leads to
        // the missing-id exception below.
        val response = execute(request("$base$UPLOAD_PATH").post(form).build())
        val body = runCatching { JsonParser.parseString(response).asJsonObject }.getOrNull()
        val recordingId = body?.obj("recording")?.str("id")
        // The stored hash is read from the parsed reply, and may be null.
        val sha = CardEmptying.storedSha256(body)
        if (recordingId != null) {
            // Pas de transcription rapide pour un envoi chiffré.
            val fastQueued = queueFastTranscript && encryptedFor.isEmpty() && !fastPassNano &&
                runCatching {
                    // A failed transcribe request makes fastQueued false but does not fail the
                    // upload. Any exception is caught by runCatching.
                    execute(
                        request("$base$RECORDINGS_PATH/$recordingId/transcribe")
                            .post("""{"mode":"fast"}""".toRequestBody(JSON))
                            .build(),
                    )
                }.isSuccess
            return UploadResult(recordingId, fastQueued, encryptedFor = encryptedFor, storedSha256 = sha)
        }
        // A successful HTTP reply without recording.id is treated as a retryable failure.
        throw RecorderUploadException("the intranet answered without a recording id", true)
    }

    private fun request(url: String): Request.Builder {
        // An unparsable URL is not retryable, and the message includes the URL.
        val httpUrl = url.toHttpUrlOrNull() ?: throw RecorderUploadException("invalid intranet URL: $url", false)
        return Request.Builder()
            .url(httpUrl)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
    }

    /** Exécute et traduit les échecs en [RecorderUploadException] au message humain. */
    private fun execute(request: Request): String = try {
        // use closes the response. The body is read before the status check so that the error text
        // can go into the message.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Only 429 and 5xx are retryable. For example, 503 gives the generic
                // server-problem message and retryable true, while 400 gives the ErrorText.server
                // message and retryable false.
                val retryable = response.code == 429 || response.code >= 500
                val message = when (response.code) {
                    401, 403 -> L.t(R.string.recorder_uploader_telephone_non_reconnu_par_serveur)
                    413 -> L.t(R.string.recorder_uploader_fichier_trop_gros_pour_serveur)
                    429 -> L.t(R.string.recorder_uploader_trop_denvois_dun_coup_nouvel)
                    // 404 is not retryable. It gets the update-needed text, and postTexteEmballe
                    // catches it by code.
                    404 -> ErrorText.UPDATE_NEEDED
                    else -> if (retryable) L.t(R.string.recorder_uploader_serveur_eu_probleme_nouvel_essai)
                    else ErrorText.server(response.code, text, L.t(R.string.recorder_uploader_recevoir_lenregistrement))
                }
                // The HTTP code is attached so that callers can branch on it.
                throw RecorderUploadException(message, retryable, response.code)
            }
            text
        }
    } catch (e: IOException) {
        // Any IOException, such as a timeout or a failed connection, becomes a retryable
        // unreachable error.
        throw RecorderUploadException(DirectMode.UNREACHABLE, true)
    }

    companion object {
        const val APPROVALS_PATH = "/api/conclave/approvals"
        const val KEYS_PATH = "/api/audio/keys"
        const val PANEL_PATH = "/api/conclave/panel"
        const val PHONE_LOG_PATH = "/api/audio/phone-log"
        const val RECORDINGS_PATH = "/api/audio/recordings"
        const val UPLOAD_PATH = "/api/audio/upload"

        /**
         * These media types are parsed once. JSON is used for every JSON body, and OCTET for the
         * sealed file part.
         */
        private val OGG = "audio/ogg".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()

        /** Message quand aucune clé de chiffrement n'est prête pour l'envoi. */
        val NOT_SEALED: String
            get() = L.t(R.string.audio_keys_confirmez_cle_pour_envoyer)
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Construit le client HTTP par défaut. */
        fun defaultClient(): OkHttpClient = withTunnel(
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES),
        ).build()

        /**
         * La fenêtre dans laquelle l'enregistrement s'est tenu, en millisecondes
         * depuis l'époque, tirée de l'ID de session et de la durée.
         */
        fun recordingWindow(manifest: JsonObject): Pair<Long, Long>? {
            val session = manifest.obj("session") ?: return null
            // The session ID is read as epoch seconds and must be positive, otherwise there is no
            // window. For example, "1000" with duration_ms 5000 gives 1000000 to 1005000 ms.
            val start = session.str("session_id")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
            val ms = start * 1000
            // A missing or JSON-null duration gives a window of zero width.
            return ms to ms + (session.get("duration_ms")?.takeUnless { it.isJsonNull }?.asLong ?: 0L)
        }

        /**
         * Construit la charge `metadata` à partir du manifeste du téléphone.
         *
         * L'intitulé est daté dans le fuseau de l'enregistrement, à défaut
         * `Europe/Paris`.
         */
        fun metadataFor(
            manifest: JsonObject,
            appVersion: String,
            /**
             * Le nom de la carte dans l'intitulé ; vide, le nom par défaut.
             */
            cardName: String = L.t(R.string.admin_activity_carte),
        ): JsonObject {
            // Any missing section yields empty or null fields rather than an exception.
            val device = manifest.obj("device")
            val session = manifest.obj("session")
            val audio = manifest.obj("audio")
            val serial = device?.str("serial").orEmpty()
            val sessionId = session?.str("session_id").orEmpty()
            // TimeZone.getTimeZone returns GMT for an unknown ID. That resolved ID, not the raw
            // string, is what start_at_timezone carries.
            val zone = TimeZone.getTimeZone(session?.str("start_at_timezone") ?: "Europe/Paris")
            // A non-numeric session ID falls back to 0, so the title's stamp is then formatted
            // from the epoch origin in the chosen zone.
            val startEpochS = sessionId.toLongOrNull() ?: 0L
            val kiStamp = SimpleDateFormat("dd/MM HH:mm", L.locale()).apply { timeZone = zone }
                .format(Date(startEpochS * 1000))
            val durationMs = session?.get("duration_ms")?.takeUnless { it.isJsonNull }?.asLong

            // Un enregistrement fusionné n'a pas d'appareil unique : sa
            // provenance est `merged_from`.
            val mergedFrom = manifest.get("merged_from")?.takeIf { it.isJsonArray }?.asJsonArray

            return JsonObject().apply {
                addProperty(
                    "title",
                    (if (mergedFrom != null) "Fusion" else cardName.ifBlank { L.t(R.string.admin_activity_carte) }) + " " + kiStamp,
                )
                addProperty("start_at_utc", session?.str("start_at_utc"))
                addProperty("start_at_local", session?.str("start_at_local"))
                addProperty("start_at_timezone", zone.id)
                // Milliseconds become fractional seconds, for example 90500 gives 90.5.
                if (durationMs != null) addProperty("duration_s", durationMs / 1000.0)
                addProperty("source", "plaud")
                add("source_meta", JsonObject().apply {
                    addProperty("via", "phone")
                    addProperty("transport", manifest.obj("transfer")?.str("method") ?: "ble")
                    // For a merged recording, device_sn and session_id are left out, so existing()
                    // skips it when matching sessions.
                    if (mergedFrom != null) add("merged_from", mergedFrom.deepCopy())
                    else {
                        addProperty("device_sn", serial)
                        addProperty("session_id", sessionId)
                    }
                    addProperty("app_version", appVersion)
                })
                addProperty("fidelity", audio?.str("fidelity") ?: "device_original_opus")
                // With no hash in the manifest, Gson stores sha256 as JSON null rather than
                // omitting it.
                addProperty("sha256", audio?.str("sha256"))
                // Pas de clé sans participant.
                Participants.of(manifest).takeIf { it.isNotEmpty() }
                    ?.let { add("participants", Participants.toJson(it)) }
            }
        }

        /**
         * Builds metadata for an imported file. startedAt is in epoch milliseconds and is turned
         * into seconds for the UTC stamp.
         */
        fun importMetadata(
            ref: String,
            fileName: String,
            startedAt: Long,
            durationMs: Long?,
            sha256: String?,
            appVersion: String,
            zone: TimeZone = TimeZone.getDefault(),
            source: String? = null,
            title: String? = null,
        ): JsonObject = JsonObject().apply {
            // An explicit title wins. Otherwise the title is derived from the start time in the
            // given zone.
            addProperty("title", title ?: AudioImport.title(startedAt, zone))
            addProperty("start_at_utc", RecorderProtocol.isoUtc(startedAt / 1000))
            addProperty("start_at_local", RecorderStore.isoLocal(startedAt, zone))
            addProperty("start_at_timezone", zone.id)
            // Une durée nulle ou inconnue n'est pas envoyée.
            if (durationMs != null && durationMs > 0) addProperty("duration_s", durationMs / 1000.0)
            // Seul « phone » est gardé tel quel ; toute autre source devient « upload ».
            val isPhone = source == "phone"
            // For example, source "phone" is kept as is, while null or "mic" becomes "upload".
            addProperty("source", if (isPhone) source else "upload")
            add("source_meta", JsonObject().apply {
                addProperty("via", "phone")
                addProperty("file_name", fileName)
                addProperty("app_version", appVersion)
            })
            // The fidelity follows the same split: phone_microphone for "phone", imported_file for
            // everything else.
            addProperty("fidelity", if (isPhone) "phone_microphone" else "imported_file")
            // Unlike metadataFor, a missing hash is omitted rather than stored as null.
            if (sha256 != null) addProperty("sha256", sha256)
            // phone_ref is set so that uploadFile takes it as the reference for the sealed file
            // name.
            addProperty("phone_ref", ref)
        }
    }
}
