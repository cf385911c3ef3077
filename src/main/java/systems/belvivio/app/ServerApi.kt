package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.audio.CaseTags
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.fichiers.Fichiers
import systems.belvivio.app.home.AdminOnly
import systems.belvivio.app.notes.LexiconToasts
import systems.belvivio.app.recorder.Fillers
import systems.belvivio.app.recorder.Redactions
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recordings.AccessEvents
import systems.belvivio.app.recordings.Origin
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.recordings.SpeakerLine
import systems.belvivio.app.recordings.Trash
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.KeyWords

class ServerApi(
    private val baseUrl: String,
    private val token: String,
    private val client: OkHttpClient = defaultClient(),
) {
    // ── from ServerApi.kt ── header: class ServerApi(     private val baseUrl: String,     private val token: String,     private val client: OkHttpClient = defaultClient(), ) {

    /** Récupère une page de la liste des enregistrements (voir systems.belvivio.app.recordings.Pages). */
    fun fetchRecordings(query: String = Pages.first(200)): RecordingsResult {
        val fetch = request(
            "GET",
            "/api/audio/recordings?$query",
        )
        if (fetch.error != null) return RecordingsResult(emptyList(), fetch.error)
        return try {
            // Les étiquettes du dossier viennent du stockage local (voir CaseTags) ; le second
            // argument dit si la page demandée est la première.
            val body = CaseTags.merge(fetch.body.orEmpty(), firstPage = "before=" !in query && "offset=" !in query)
            RecordingsResult(HubJson.parseRecordings(body), page = Pages.parse(body))
        // Un corps illisible donne un message clair plutôt qu'un crash ou une liste vide muette.
        } catch (e: Exception) {
            RecordingsResult(emptyList(), error = L.t(R.string.server_api_liste_enregistrements_illisible_verifiez))
        }
    }

    /**
     * Récupère le transcript d'un enregistrement (`id`) au mode demandé (`mode`).
     *
     * Si le transcript est scellé bout à bout, [privateKey] fournit la clé privée pour
     * l'ouvrir ; sans clé, le résultat porte une erreur.
     */
    fun fetchTranscript(id: String, mode: String, privateKey: (() -> ByteArray?)? = null): TranscriptResult {
        val fetch = get("/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}${L.t(R.string.server_api_transcript_mode)}$mode", "transcript")
        if (fetch.error != null) return TranscriptResult(null, fetch.error)
        var body = fetch.body.orEmpty()
        // On retient les thèmes du dossier AVANT d'ouvrir le sceau (voir CaseTags).
        val themes = CaseTags.themesOf(id)
        val sealed = SealedText.isSealed(body)
        if (sealed) {
            CaseTags.markSealed(id)
            // Les redactions sont récupérées en parallèle du déchiffrement.
            val redactions = FutureTask {
                runCatching {
                    call("GET", "${recordingPath(id)}/redactions")
                        .takeIf { it.code == 200 }?.body
                }.getOrNull()
            }
            Thread(redactions, "redactions-$id").apply { isDaemon = true; start() }
            val key = privateKey?.invoke()
                ?: return TranscriptResult(null, L.t(R.string.server_api_transcription_chiffree_bout_bout_sans), sealed = true)
            try {
                body = Redactions.withPrivate(SealedText.open(body, key).body, {
                    // La lecture n'attend jamais plus de 30 s les redactions : sans elles, on passe.
                    runCatching { redactions.get(30, TimeUnit.SECONDS) }.getOrNull().orEmpty()
                }, key)
            } catch (e: Exception) {
                val explanation = if (SealedText.unknownKem(body)) R.string.server_api_scelle_format_inconnu
                    else R.string.server_api_transcription_chiffree_bout_bout_pour
                return TranscriptResult(null, L.t(explanation), sealed = true)
            } finally {
                key.fill(0)
            }
        }
        return try {
            val parsed = HubJson.parseTranscript(body)
            // Scellé : les thèmes retenus avant l'ouverture sont reposés sur le transcript.
            TranscriptResult(if (sealed) parsed.copy(projects = themes) else parsed, body = body, sealed = sealed)
        } catch (e: Exception) {
            TranscriptResult(null, L.t(R.string.server_api_reponse_transcription_illisible))
        }
    }

    /** Le texte BRUT de la réponse transcript, sans ouvrir le sceau. */
    fun fetchTranscriptRaw(id: String, objet: String): Raw =
        call("GET", "${recordingPath(id)}${L.t(R.string.server_api_transcript_mode)}${URLEncoder.encode(objet, "UTF-8")}")

    /** La preuve de chiffrement que le serveur donne pour l'enregistrement. */
    fun fetchProof(id: String): Raw =
        call("GET", "${recordingPath(id)}/encryption")

    /** Les octets bruts d'un objet de chiffrement de l'enregistrement, selon l'objet demandé. */
    @Throws(UnsupportedEncodingException::class)
    fun fetchRawObject(id: String, objet: String): ByteArray? =
        request("GET", "${recordingPath(id)}/encryption/raw?objet=${URLEncoder.encode(objet, "UTF-8")}", null).bytes

    /** La réponse brute du serveur pour un enregistrement. */
    fun fetchRecordingRaw(id: String): Raw =
        call("GET", recordingPath(id))

    // ── Téléchargement audio ─────────────────────────────────────────────────

    /** Télécharge l'audio d'un enregistrement depuis le serveur.
     *
     *  - [playable] : le serveur renvoie une version lisible (`?playable=1`), délai de lecture de 600 s.
     *  - sinon [part] (`?part=N`) ou le fichier entier, délai de lecture de 60 s.
     *
     *  Une réponse JSON (erreur servie sous un code 200) n'est pas écrite sur disque.
     *  [progress] reçoit (octets reçus, total attendu : −1 si inconnu).
     *  null = téléchargé dans [dest] ; sinon la cause de l'échec (voir AudioFailure). */
    fun downloadAudio(
        id: String,
        part: Int?,
        dest: File,
        progress: ((Long, Long) -> Unit)? = null,
        // Lecture : le serveur renvoie une version lisible de l'enregistrement.
        playable: Boolean = false,
    ): AudioFailure? {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val query = when {
            playable -> "?playable=1"
            part != null -> "?part=$part"
            else -> ""
        }
        val url = "$base${recordingPath(id)}/audio$query".toHttpUrlOrNull()
            ?: return AudioFailure.DOWNLOAD
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${token.trim()}")
            .header("Accept", "*/*")
            .build()

        // Délais propres au téléchargement : lecture plus longue en mode lisible, sans délai global.
        val longClient = client.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(if (playable) 600L else 60L, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()

        return try {
            longClient.newCall(req).execute().use { resp ->
                Reach.observe(null, resp.code)
                if (!resp.isSuccessful) {
                    AppLog.append("audio $id : le serveur répond ${resp.code}")
                    return@use AudioFailure.fromHttp(resp.code)
                }
                val body = resp.body ?: return@use AudioFailure.DOWNLOAD
                // Garde : une erreur servie sous un 200 n'atterrit pas dans le fichier-piste.
                val type = resp.header("Content-Type").orEmpty()
                if (type.contains("json")) {
                    AppLog.append("audio $id : réponse JSON au lieu de l'audio")
                    return@use AudioFailure.DOWNLOAD
                }
                val total = body.contentLength()  // -1 si inconnu
                dest.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(65536)
                        progress?.invoke(0L, total)
                        var received = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            received += n
                            progress?.invoke(received, total)
                        }
                    }
                }
                null // succès
            }
        } catch (e: IOException) {
            // La classe de l'exception est journalisée avec son message, parfois vide.
            Reach.observe(e)
            AppLog.append("audio $id : téléchargement coupé (${e.javaClass.simpleName}: ${e.message})")
            AudioFailure.DOWNLOAD
        }
    }

    /** Télécharge un chemin serveur (avec son jeton) vers un fichier local.
     *  null = téléchargé dans [dest], sinon un message d'erreur. */
    fun downloadTo(path: String, dest: File): String? {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val url = "$base$path".toHttpUrlOrNull()
            ?: return L.t(R.string.server_api_adresse_conclave_invalide)
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${token.trim()}")
            .header("Accept", "*/*")
            .build()
        val longClient = client.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()

        return try {
            longClient.newCall(req).execute().use { resp ->
                Reach.observe(null, resp.code)
                if (!resp.isSuccessful) {
                    return@use failure(resp.code, resp.body?.string().orEmpty())
                }
                val body = resp.body ?: return@use L.t(R.string.server_api_conclave_na_rien_renvoye)
                dest.parentFile?.mkdirs()
                FileOutputStream(dest).use { out ->
                    body.byteStream().copyTo(out)
                }
                null
            }
        } catch (e: IOException) {
            // Un téléchargement coupé ne laisse pas de fichier partiel.
            val cause = Reach.observe(e)
            dest.delete()
            Reach.line(cause)
        }
    }

    // ── Recaps ──

    /** Les recaps et documents d'un enregistrement ; un serveur sans cette route (404, 405)
     *  donne un résultat vide. */
    fun fetchRecaps(id: String): RecapFetch {
        val fetch = get("${recordingPath(id)}/recaps", "recaps")
        if (fetch.code == 404 || fetch.code == 405) return RecapFetch()
        if (fetch.error != null) return RecapFetch(error = fetch.error)
        return runCatching {
            val root = JsonParser.parseString(fetch.body.orEmpty()).asJsonObject
            val docs = RecapList.parse(root)
            val recap = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            RecapFetch(recap = recap, recaps = docs)
        }.getOrElse {
            RecapFetch(error = L.t(R.string.server_api_reponse_documents_illisible))
        }
    }
    // ── from ServerApi.2.kt ── header: class ServerApi {
    /*
     * Wraps the server's recording endpoints: it fetches recaps and recap documents, asks for locally
     * rendered or sealed recaps, checks which session ids the server knows, pushes transcript
     * corrections and renames recordings. Every call goes through get or request, which return a Fetch
     * holding an error, raw bytes or a JSON body. The public methods check the error first, then the
     * bytes, and only then parse the body with Gson inside runCatching, so a malformed reply becomes
     * an error message or a fallback value instead of an exception. A sealed recap part is opened with
     * a private key that a callback supplies only when it is needed.
     */

    /** Document `docId` d'un enregistrement : les octets bruts, ou le recap dont la partie scellée
     *  s'ouvre avec `privateKey`. */
    fun fetchRecapPdf(id: String, docId: String, privateKey: (() -> ByteArray?)? = null): RecapFetch {
        // docId is URL-encoded so that a slash in it stays inside one path segment instead of
        // adding a new one.
        val f = get("${recordingPath(id)}/recaps/${URLEncoder.encode(docId, "UTF-8")}", "recap")
        if (f.error != null) return RecapFetch(null, null, f.error)
        // A byte reply is the document itself, so it is returned in the second slot with no recap.
        if (f.bytes != null) return RecapFetch(null, f.bytes)
        return runCatching {
            // A null body becomes an empty string, which Gson parses as JsonNull; asJsonObject
            // then throws, and the getOrElse below turns that into the unreadable-document
            // message.
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // The recap is parsed only when "recap" is an object; any other value leaves it null
            // without failing.
            val recap = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            openSealedRecap(root, recap, privateKey)
        }.getOrElse {
            RecapFetch(null, null, L.t(R.string.server_api_reponse_document_illisible))
        }
    }

    private fun openSealedRecap(
        root: com.google.gson.JsonObject,
        recap: Recap?,
        privateKey: (() -> ByteArray?)?,
    ): RecapFetch {
        // If there is no "sealed" object, the recap is returned as it is and the key callback is
        // never invoked.
        val sealed = root.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return RecapFetch(recap, null)
        val key = privateKey?.invoke()
        if (key != null) {
            return try {
                // The opened content goes in the second slot, the same slot that raw bytes use in
                // the callers.
                RecapFetch(recap, SealedText.plain(sealed, key))
            } catch (e: Exception) {
                // Any exception while opening is reported as a document sealed for other
                // recipients, whatever its real cause.
                KeyWords.detail("document scellé pour d'autres destinataires que ce téléphone")
                RecapFetch(recap, null, KeyWords.TRY_LATER, null, false, true)
            } finally {
                // The key array is overwritten with zeros whether opening succeeded or threw, so
                // the callback must return an array the caller does not need afterwards.
                key.fill(0)
            }
        }
        // This is reached when no callback was given or when the callback returned null.
        KeyWords.detail("document scellé, aucune clé sur ce téléphone")
        return RecapFetch(recap, null, KeyWords.RESTORE)
    }

    /** Le recap d'un enregistrement ; une réponse en octets vaut un recap `done`. */
    fun fetchRecap(id: String, privateKey: (() -> ByteArray?)? = null): RecapFetch {
        val f = get("${recordingPath(id)}/recap", "recap")
        if (f.error != null) return RecapFetch(null, null, f.error)
        if (f.bytes != null) return RecapFetch(
            Recap("done"), f.bytes
        )
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            val recap = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            openSealedRecap(root, recap, privateKey)
        }.getOrElse {
            RecapFetch(null, null, L.t(R.string.server_api_reponse_compte_rendu_illisible))
        }
    }

    /** Ajoute le modèle choisi (`base`, `path`) et ses champs ; rien sans modèle. */
    private fun addTemplate(target: com.google.gson.JsonObject, request: RecapRequest) {
        // Without a template, neither "template" nor "fields" is sent, so fields given on their
        // own are dropped.
        val template = request.template ?: return
        target.add("template", com.google.gson.JsonObject().apply {
            addProperty("base", template.base)
            addProperty("path", template.path)
        })
        target.add("fields", com.google.gson.JsonObject().apply {
            // Null fields still produce an empty "fields" object.
            request.fields.orEmpty().forEach { (id, value) -> addProperty(id, value) }
        })
    }

    /** Demande un recap rendu localement ; la consigne est bornée selon le format. */
    fun requestRecap(id: String, ask: RecapRequest): RecapFetch {
        val form = com.google.gson.JsonObject().apply {
            addProperty("format", ask.format)
            addProperty("where", "local")
            // The instruction is trimmed, omitted when blank, and cut to consigneMax(format)
            // characters, so the limit depends on the chosen format.
            ask.consigne?.trim()?.takeIf { it.isNotEmpty() }?.let {
                addProperty("consigne", it.take(Companion.consigneMax(ask.format)))
            }
            // "scelle" and "base" are sent only when they are set, leaving the server default in
            // place otherwise.
            ask.keepSealed?.let { addProperty("scelle", it) }
            ask.base?.let { addProperty("base", it) }
            addTemplate(this, ask)
        }
        return recapAnswer(request("POST", "${recordingPath(id)}/recap", form.toString()), ask)
    }

    /** Dépose un recap scellé (`text`) avec, s'il y en a un, son titre en clair borné à 200 caractères. */
    fun requestSealedRecap(
        id: String,
        ask: RecapRequest,
        text: com.google.gson.JsonObject,
        title: String? = null,
    ): RecapFetch {
        val form = com.google.gson.JsonObject().apply {
            addProperty("format", ask.format)
            ask.consigne?.trim()?.takeIf { it.isNotEmpty() }?.let {
                addProperty("consigne", it.take(Companion.consigneMax(ask.format)))
            }
            addTemplate(this, ask)
            add("text", text)
            // The title is trimmed, dropped when blank, and cut to 200 characters; a 250-character
            // title keeps its first 200.
            title?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { addProperty("title", it.take(200)) }
        }
        return recapAnswer(request("POST", "${recordingPath(id)}/recap/sealed", form.toString()), ask)
    }

    private fun recapAnswer(f: Fetch, request: RecapRequest): RecapFetch {
        // On failure, the error body goes to sealedRefusal and its result fills the fifth slot of
        // the answer.
        if (f.error != null) return RecapFetch(
            null, null, f.error, null, Companion.sealedRefusal(f.errorBody)
        )
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            val parsed = root.get("recap")?.takeIf { it.isJsonObject }?.let { HubJson.parseRecap(it.asJsonObject) }
            // getAsJsonObject throws if "recording" exists but is not an object, and the getOrElse
            // below then falls back to a queued recap.
            val recordingRecap = root.getAsJsonObject("recording")?.getAsJsonObject("recap")
            // Precedence goes to the top-level "recap", then "recording.recap", and last to a
            // queued local recap rebuilt from the request's own format and instruction.
            val recap = parsed
                ?: recordingRecap?.let { HubJson.parseRecap(it) }
                ?: Recap("queued", "local", request.format, request.consigne)
            // The recap list is parsed from the same root and carried in the fourth slot.
            RecapFetch(recap, null, null, RecapList.parse(root))
        }.getOrElse {
            // Réponse illisible : le recap est supposé en file d'attente.
            RecapFetch(Recap("queued", "local", request.format, request.consigne))
        }
    }

    /** Ce que le serveur sait des sessions `ids` (au plus 1000) : connues, supprimées, inconnues,
     *  et leurs titres. */
    fun knownSessions(ids: List<Long>): SessionsAnswer {
        val form = com.google.gson.JsonObject().apply {
            // Only the first 1000 ids are sent: out of 1500 ids, the last 500 get no status at
            // all.
            add("session_ids", com.google.gson.JsonArray().also { arr -> ids.take(1000).forEach { arr.add(it) } })
        }
        val f = request("POST", "/api/audio/sessions", form.toString())
        if (f.error != null) return SessionsAnswer(error = f.error)
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            SessionsAnswer(
                root.getAsJsonObject("known")?.entrySet()
                    ?.mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v.asString } }?.toMap() ?: emptyMap(),
                root.knownSessionIds("deleted"),
                root.knownSessionIds("unknown"),
                null,
                // Titres : seules clés numériques, une valeur vide n'est pas un titre.
                root.get("titles")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                    ?.mapNotNull { (k, v) ->
                        k.toLongOrNull()?.let { n ->
                            v.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { n to it }
                        }
                    }
                    ?.toMap(),
            )
        }.getOrElse { SessionsAnswer(error = L.t(R.string.server_api_reponse_sessions_illisible)) }
    }

    private fun com.google.gson.JsonObject.knownSessionIds(name: String): Set<Long> {
        // Entries that do not parse as Long are dropped, and a missing array gives an empty set.
        return getAsJsonArray(name)?.mapNotNull { it.asString.toLongOrNull() }?.toSet() ?: emptySet()
    }

    /** Propose les corrections puis les accepte toutes ; renvoie le message d'erreur, null si tout passe. */
    fun proposeAndAccept(id: String, author: String, edits: List<Edit>, projects: List<String>?, summary: String? = null): String? {
        val propose = com.google.gson.JsonObject().apply {
            addProperty("author", author)
            summary?.let { addProperty("summary", it) }
            // "edits" is left out when the list is empty, while a non-null but empty projects list
            // is still sent as an empty array.
            if (edits.isNotEmpty()) add("edits", com.google.gson.JsonArray().also { arr ->
                edits.forEach {
                    arr.add(com.google.gson.JsonObject().apply {
                        addProperty("i", it.index); addProperty("text", it.text)
                        addProperty("before", it.before); it.speaker?.let { s -> addProperty("speaker", s) }
                    })
                }
            })
            if (projects != null) add("projects", com.google.gson.JsonArray().also { arr ->
                projects.forEach { arr.add(it) }
            })
        }
        // If the proposal fails, its error is returned and the decide call is never made.
        request("POST", "${recordingPath(id)}/proposal", propose.toString()).error?.let { return it }
        val decide = com.google.gson.JsonObject().apply {
            addProperty("accept", "all")
            // "projects" is flagged for acceptance only when a projects list was part of the
            // proposal.
            if (projects != null) addProperty("projects", true)
        }
        // The two calls are not combined into one, so if this call fails the proposal has already
        // been posted, and only this error is returned.
        return request("POST", "${recordingPath(id)}/proposal/decide", decide.toString()).error
    }

    /** Renomme l'enregistrement à la main ; renvoie le message d'erreur, null sinon. */
    fun renameRecording(id: String, title: String): String? {
        val form = com.google.gson.JsonObject().apply {
            addProperty("display_title", title)
            // "manual" is always true here, marking the title as set by hand.
            addProperty("manual", true)
        }
        return request("POST", "${recordingPath(id)}/titles", form.toString()).error
    }
    // ── from ServerApi.3.kt ── header: class ServerApi {
    /*
     * Wraps the server's recording endpoints: each method builds a Gson JSON body, percent-encodes ids
     * into the path and sends it through `request`, `call` or `get`. It then turns the reply into a
     * result value or an error string. Replies are read in a fixed order: the error is checked first,
     * and only then is the body parsed inside `runCatching`. Any exception while reading therefore
     * becomes an empty result or a localized "unreadable" message, never a thrown exception. The only
     * state that carries between calls is the sealed-case knowledge in `CaseTags`, which `setTags`
     * reads and updates.
     */

    // Assigns names to a recording's speakers (POST /speakers). `fromGuess` marks the names as accepted
    // server suggestions. Returns Pair(error, voice names from the reply); the map is empty on error or
    // when the reply can't be read.
    fun renameSpeakersWithStates(id: String, names: Map<String, String>,
                                 fromGuess: Boolean = false):
            Pair<String?, Map<String, VoiceName>> {
        // The body has the shape {"names":{"S1":"Chair"}} for mapOf("S1" to "Chair"), with
        // "from_guess":true added only when requested; otherwise the key is absent rather than
        // false.
        val root = JsonObject()
        val namesObj = JsonObject()
        for ((from, speaker) in names) namesObj.addProperty(from, speaker)
        root.add("names", namesObj)
        if (fromGuess) root.addProperty("from_guess", true)
        val path = recordingPath(id) + "/speakers"
        val r = request("POST", path, root.toString())
        // An error returns early with an empty map, so callers must look at the first element,
        // because an empty map alone does not distinguish a failure from a reply without names.
        r.error?.let { return it to emptyMap() }
        // A body that is not a JSON object, or that `HubJson.voiceNames` rejects, is caught here
        // and reported as success with no states.
        val states = runCatching {
            val o = JsonParser.parseString(r.body).asJsonObject
            HubJson.voiceNames(o)
        }.getOrDefault(emptyMap())
        return null to states
    }

    // Dismisses the merge hint shown for `voice`: POST /speakers/guesses/dismiss {voice, hint:true}.
    // Returns null on success, otherwise the error.
    fun dismissSpeakerHint(id: String, voice: String): String? {
        // Hint and guess dismissals share one endpoint, and the server tells them apart by whether
        // the body carries "hint" or "name".
        val root = JsonObject()
        root.addProperty("voice", voice)
        root.addProperty("hint", true)
        return request("POST", recordingPath(id) + "/speakers/guesses/dismiss",
            root.toString()).error
    }

    // Refuses the name suggested for `voice`: POST /speakers/guesses/dismiss {voice, name}.
    // Returns null on success, otherwise the error.
    fun dismissSpeakerGuess(id: String, voice: String, name: String): String? {
        val root = JsonObject()
        root.addProperty("voice", voice)
        root.addProperty("name", name)
        return request("POST", recordingPath(id) + "/speakers/guesses/dismiss",
            root.toString()).error
    }

    // Merges speaker `from` into `into`. Returns null on success, otherwise the error.
    fun mergeSpeakers(id: String, from: String, into: String): String? {
        val root = JsonObject()
        root.addProperty("from", from)
        root.addProperty("into", into)
        val path = recordingPath(id) + "/speakers/merge"
        return request("POST", path, root.toString()).error
    }

    // Moves `line` from speaker `from` to `into`; with `until` set, only the part of the line from that
    // point on. Returns Pair(error, resulting speaker): the reply's `speaker`, or `into` if it has none.
    fun splitSpeaker(id: String, line: Int, from: String, into: String,
                     until: Int? = null):
        Pair<String?, String?> {
        val root = JsonObject()
        root.addProperty("line", line)
        root.addProperty("from", from)
        root.addProperty("into", into)
        if (until != null) root.addProperty("until", until)
        val r = request("POST",
            recordingPath(id) + "/speakers/split", root.toString())
        r.error?.let { return it to null }
        val speaker = runCatching {
            // An empty body, a missing key or a JSON null `speaker` all end as null here, because
            // Gson fails on `asJsonObject` of an empty document and `runCatching` absorbs the
            // failure.
            JsonParser.parseString(r.body ?: "").asJsonObject.get("speaker")
                ?.takeIf { !it.isJsonNull }?.asString
        }.getOrNull()
        // Because of the fallback to `into`, the second element is never null on success, only on
        // error.
        return null to (speaker ?: into)
    }

    // If the case is known to be sealed and a sealed tagger is installed, tagging goes through it.
    // Otherwise the tags are posted to the server.
    fun setTags(id: String, adding: List<String>, removing: List<String>): String? {
        // The tagger is read once, so the same instance is used both for the early check and for
        // the retry after a 409.
        val sealedTag = CaseTags.sealedTagger
        // Cases already known to be sealed skip the network entirely, and the tagger's return
        // value becomes the result.
        if (sealedTag != null && CaseTags.isSealed(id)) return sealedTag(id, adding, removing)
        val root = JsonObject()
        // The body is {"add":[...],"remove":[...]}; empty lists are still sent as [].
        val a = JsonArray().also { arr -> for (t in adding) arr.add(t) }
        root.add("add", a)
        val r = JsonArray().also { arr -> for (t in removing) arr.add(t) }
        root.add("remove", r)
        val path = recordingPath(id) + "/tags"
        val f = request("POST", path, root.toString())
        // A 409 whose body mentions `sealed_cases` means the case is sealed: remember it and, if a
        // tagger is installed, tag through it.
        if (f.code == 409 && f.errorBody?.contains("sealed_cases") == true
            && sealedTag != null) {
            // Marking the case first means later calls take the short path at the top. Without a
            // tagger, the 409 falls through as an ordinary error and the case is not marked.
            CaseTags.markSealed(id)
            return sealedTag(id, adding, removing)
        }
        return f.error
    }

    // Deletes the recording on the server. Returns the raw reply.
    @Throws(UnsupportedEncodingException::class)
    fun deleteRecording(id: String): Raw =
        call("DELETE", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}")

    // Restores a deleted recording. Returns null on success, otherwise the error.
    @Throws(UnsupportedEncodingException::class)
    fun restoreRecording(id: String): String? =
        call("POST", Trash.restorePath(id), "{}").error

    // Turns the recording's confidential flag on or off. Returns the raw reply.
    @Throws(UnsupportedEncodingException::class)
    fun setConfidential(id: String, on: Boolean): Raw =
        call("POST", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/confidential",
            "{\"on\":$on}")

    // Turns the recording's keep flag on or off. Returns null on success, otherwise the error.
    @Throws(UnsupportedEncodingException::class)
    fun setKeep(id: String, keep: Boolean): String? =
        call("POST", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/keep",
            "{\"keep\":$keep}").error

    // Server full-text search (at most 1000 hits). Error or unreadable reply → an empty result.
    @Throws(UnsupportedEncodingException::class)
    fun search(q: String): SearchResult {
        // The query is form-encoded and the hit limit is fixed in the path.
        val path = "/api/audio/search?limit=1000&q=${URLEncoder.encode(q, "UTF-8")}"
        val f = request("GET", path, null)
        // Errors and unreadable replies both produce the same empty result as a search with no
        // hits.
        if (f.error != null) return SearchResult(emptyMap())
        return runCatching { HubJson.parseSearch(f.body ?: "") }
            .getOrDefault(SearchResult(emptyMap()))
    }

    /**
     * `URLEncoder` form-encodes, spaces as %20, so "a b/c" becomes "a%20b%2Fc"; the slash is
     * escaped, so an id always stays one path segment.
     */
    private fun recordingPath(id: String) = "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"

    // Sensitive passages of a recording; the raw reply is left to the caller.
    fun sensitivePassages(id: String): Raw =
        call("GET", recordingPath(id) + "/sensitive")

    // Dismisses a sensitive passage; `struck` and `undo` are sent only when set.
    fun dismissSensitive(
        id: String,
        passage: String,
        undo: Boolean = false,
        struck: Boolean = false,
    ): Raw {
        // The passage id travels as "id" in the body, while the recording id is in the path; false
        // flags are left out rather than sent.
        val body = JsonObject().apply {
            addProperty("id", passage)
            if (struck) addProperty("struck", true)
            if (undo) addProperty("undo", true)
        }
        return call("POST", recordingPath(id) + "/sensitive/dismiss", body.toString())
    }

    // The sensitive-passages setting: read, and replaced as a whole by `putSensitiveSetting`.

    fun sensitiveSetting(): Raw = call("GET", "/api/conclave/sensitive-passages")

    /**
     * The object is serialized as given, so any field the caller leaves out is absent from the
     * sent setting.
     */
    fun putSensitiveSetting(body: JsonObject): Raw =
        call("PUT", "/api/conclave/sensitive-passages", body.toString())

    // Lists the recording's files. A 404 is reported as `deleted`.
    fun listFiles(id: String): FilesResult {
        val f = get(recordingPath(id) + "/files", "files")
        // Only a 404 sets `deleted`; every other failure keeps it false and carries the error
        // text.
        f.error?.let { return FilesResult(error = it, missing = f.code == 404) }
        return runCatching {
            val parsed = Fichiers.parseListing(f.body ?: "")
            FilesResult(parsed)
        }.getOrElse { FilesResult(error = L.t(R.string.server_api_liste_fichiers_illisible)) }
    }

    // Fetches one file's sealed content. A 404 is reported as `deleted`.
    fun fetchFile(id: String, fileId: String): FileFetch {
        val f = get(recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}", "file")
        f.error?.let { return FileFetch(error = it, gone = f.code == 404) }
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // When the reply has no "sealed" object, Gson returns null and `!!` throws; that
            // exception is caught and reported as an unreadable file.
            FileFetch(root.getAsJsonObject("sealed")!!)
        }.getOrElse { FileFetch(error = L.t(R.string.server_api_fichier_illisible)) }
    }

    fun uploadFile(id: String, name: String, sealed: JsonObject, kind: String,
                   source: String? = null, restored: Int? = null,
                   unknown: Int? = null): FileSent {
        // Optional fields are added only when non-null, and `sealed` is nested as a JSON object,
        // not as a string.
        val body = JsonObject().apply {
            addProperty("name", name)
            add("sealed", sealed)
            addProperty("kind", kind)
            source?.let { addProperty("source", it) }
            restored?.let { addProperty("restored", it) }
            unknown?.let { addProperty("unknown", it) }
        }
        // Uploads get a longer timeout.
        val f = request(
            "POST", recordingPath(id) + "/files", body.toString(),
            longS = 120L,
        )
        // On error no file is parsed, and the returned value carries only the message.
        f.error?.let { return FileSent(error = it) }
        return runCatching {
            val root = JsonParser.parseString(f.body ?: "").asJsonObject
            // Only the reply's "file" object is handed to `Fichiers.parseFile`; anything thrown
            // while reading it becomes the localized unreadable-reply error.
            FileSent(Fichiers.parseFile(root.getAsJsonObject("file")))
        }.getOrElse {
            FileSent(error = L.t(R.string.server_api_reponse_conclave_illisible))
        }
    }

    // Deletes one file on the server. A 404 counts as already deleted. → null on success.
    fun deleteFile(id: String, fileId: String): String? {
        val f = request("DELETE",
            recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}", null)
        // A 404 counts as success, so deleting an already removed file returns null, while for
        // example a 500 returns its error.
        return if (f.error != null && f.code != 404) f.error else null
    }

    // Reports to the server that the file was exported. → null on success.
    fun fileExported(id: String, fileId: String): String? =
        request("POST", recordingPath(id) + "/files/${URLEncoder.encode(fileId, "UTF-8")}/export", "{}").error

    // Fetches the SAS table; entries that aren't JSON objects are skipped.
    fun fetchSasTable(): SasTable {
        val f = get("/api/conclave/sas/table", "sas")
        f.error?.let { return SasTable(error = it) }
        return runCatching {
            // A missing "entries" array yields an empty table; [obj, 3, obj] yields two entries,
            // because non-objects are dropped.
            val entries = JsonParser.parseString(f.body ?: "").asJsonObject
                .getAsJsonArray("entries")
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
            SasTable(entries ?: emptyList())
        }.getOrElse { SasTable(error = L.t(R.string.server_api_table_illisible)) }
    }

    // Fetches who has access to the recording. A 404 is reported as `deleted`.
    fun fetchAccess(id: String): AccessResult {
        val f = get(recordingPath(id) + "/access", "access")
        f.error?.let { return AccessResult(error = it, missing = f.code == 404) }
        return runCatching {
            // Any exception from `HubJson.parseAccess` is turned into the localized message
            // instead of being thrown.
            AccessResult(HubJson.parseAccess(f.body ?: ""))
        }.getOrElse { AccessResult(error = L.t(R.string.server_api_journal_acces_illisible)) }
    }

    // Fetches the recording's access log. A 404 is reported as `deleted`.
    fun fetchAccessLog(id: String): AccessLogResult {
        val f = get(recordingPath(id) + "/access-log", "access-log")
        f.error?.let { return AccessLogResult(error = it, missing = f.code == 404) }
        return runCatching {
            // This follows the same order as `fetchAccess`: the error and 404 check come first,
            // then a parse failure becomes a message with `deleted` false.
            AccessLogResult(AccessEvents.parse(f.body ?: ""))
        }.getOrElse { AccessLogResult(error = L.t(R.string.server_api_journal_acces_illisible)) }
    }

    // ── from ServerApi.4.kt ── header: class ServerApi(     private val baseUrl: String,     private val token: String,     private val client: OkHttpClient ) {
    /*
     * Wraps the instance's REST API in blocking calls that each return a small result object instead
     * of throwing. Every public method goes through request, which checks the address and token, picks
     * the timeouts and replays the same built request in a loop. Each pass runs once, which sorts the
     * reply into a maintenance answer, a dropped connection or a final Fetch. Maintenance answers are
     * waited out inside the announced window, and drops are replayed when ConclaveRetry returns a
     * delay. Reach, ConclaveMaintenance and LexiconToasts are told about each reply along the way.
     */

    /** The outcome of one server reply: the response body on success, an error message
     *  to present otherwise. */
    private class Fetch(
        val body: String? = null,
        val error: String? = null,
        val bytes: ByteArray? = null,
        val type: String? = null,
        /** HTTP status of the reply, 0 when no reply came back (network failure). */
        val code: Int = 0,
        /** Raw body of a failed reply, when there was one. */
        val errorBody: String? = null
    )

    /** One attempt of a request: a definitive [fetch], or a Conclave [maintenance],
     *  or a [dropped] connection ([dropped] carries the IOException from the CALL). */
    private class Attempt(
        val fetch: Fetch? = null,
        val maintenance: ConclaveRetry.Maintenance? = null,
        val dropped: IOException? = null
    )

    /**
     * The connected account: read from the instance's [GET /api/conclave/account] and
     * parsed by [HubJson.parseAccount]. [body] is the raw reply when the parsing
     * succeeded, null otherwise. Call off the main thread.
     */

    fun fetchAccount(): AccountResult {
        val fetch = get("/api/conclave/account", "account")
        val error = fetch.error
        if (error != null) {
            // Only an HTTP 404 sets rate; network failures (code 0) and other statuses leave it
            // false.
            return AccountResult(null, error, missing = fetch.code == 404)
        }
        /**
         * A missing body is parsed as an empty string, and any exception from the parser becomes
         * the unreadable-reply message. The raw body is kept only when parsing succeeds.
         */
        return runCatching { AccountResult(HubJson.parseAccount(fetch.body ?: ""), null, raw = fetch.body) }
            .getOrElse { AccountResult(null, L.t(R.string.server_api_reponse_compte_illisible)) }
    }

    /** Unlinks one linked device: [DELETE /api/conclave/devices/{id}]. Returns null on
     *  success, or the message to present. Call off the main thread. */
    fun unlinkDevice(id: String): String? =
        request("DELETE", "/api/conclave/devices/${URLEncoder.encode(id, "UTF-8")}").error

    /** Renames a linked device: [PATCH /api/conclave/devices/{id}] with {{ nickname }}
     *  (trimmed, at most 40 characters). Returns null on success, {{ RENAME_MISSING }}
     *  when the instance answers 404, or the message to present otherwise. Call off the
     *  main thread. */
    fun renameDevice(id: String, nickname: String): String? {
        // The name is trimmed before it is cut, so "  Kitchen tablet  " is sent as "Kitchen
        // tablet". A longer name keeps only its first 40 characters.
        val body = JsonObject().apply { addProperty("nickname", nickname.trim().take(NICKNAME_MAX)) }
        val fetch = request("PATCH", "/api/conclave/devices/${URLEncoder.encode(id, "UTF-8")}", body.toString())
        return when {
            // The 404 test comes before the error test, so a 404 returns the mark rather than the
            // failure text built by failure.
            fetch.code == 404 -> RENAME_MISSING
            // A 2xx reply with a blank body comes back from once as EMPTY_REPLY. That text is
            // compared as a string and counted as success.
            fetch.error == EMPTY_REPLY -> null   // success carries no body
            else -> fetch.error
        }
    }

    /**
     * The administration: read from the instance's [GET /api/conclave/admin?days=N] and
     * parsed by [HubJson.parseAdmin]. [notConfigured] is set when the instance answers
     * 404 or 403. Call off the main thread.
     */

    fun fetchAdmin(days: Int): AdminResult {
        /**
         * days goes into the query string exactly as given, without encoding or range checks.
         */
        val fetch = get("/api/conclave/admin?days=$days", "admin")
        val error = fetch.error
        if (error != null) {
            // Only 403 and 404 mark the administration as not configured. Every other failure,
            // including a network one with code 0, only carries the error.
            return AdminResult(null, error, missing = fetch.code == 404 || fetch.code == 403)
        }
        return runCatching { AdminResult(HubJson.parseAdmin(fetch.body ?: ""), null) }
            .getOrElse { AdminResult(null, L.t(R.string.server_api_reponse_administration_illisible)) }
    }

    /**
     * GENERIC authenticated call: same plumbing as the other calls (URL and token, error
     * messages, timeouts), but returns the RAW reply instead of parsing it. [body] is null
     * on failure, with [error] set. An HTTP error reply carries the message built by
     * [failure], and its raw body in [errorBody]. Call off the main thread.
     */
    /** GENERIC binary call: returns the reply bytes without text decoding. Errors stay
     *  text via [body]/[error]. Call off the main thread; [longS] for large downloads. */
    fun bytes(path: String, longS: Long = 0): Bytes {
        /**
         * slow asks for the 60 s / 65 s timeouts. When longS is above zero it takes precedence in
         * request, and the call ceiling is lifted.
         */
        val fetch = request("GET", path, slow = true, longS = longS)
        return Bytes(fetch.bytes, fetch.type, fetch.body, fetch.error, fetch.code)
    }

    fun call(method: String, path: String, json: String? = null): Raw {
        // When json is non-null it is sent as an application/json body; when it is null the
        // request has no body.
        val fetch = request(method, path, json)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    /**
     * On-Conclave merge: POST /api/audio/merge with the {ids}, with a 900 s read timeout.
     * Call off the main thread.
     */
    fun mergeOnConclave(ids: List<String>): Raw {
        // Builds {"ids":[...]} with the ids in list order; an empty list sends {"ids":[]}.
        val body = JsonObject().apply {
            add("ids", JsonArray().apply { ids.forEach { add(it) } })
        }
        // longS = 900 sets a 900 s read timeout and removes the overall call timeout, so only gaps
        // between received bytes are bounded.
        val fetch = request("POST", "/api/audio/merge", body.toString(), longS = 900)
        // Unlike undoMerge and call, this result does not pass on errorBody.
        return Raw(fetch.body, fetch.error, fetch.code)
    }

    /** Undoes a merge: POST /api/audio/merge/undo ({id}). Call off the main thread. */
    fun undoMerge(id: String): Raw {
        val body = JsonObject().apply { addProperty("id", id) }
        // A 120 s read timeout with no call ceiling, through the same longS path as the merge.
        val fetch = request("POST", "/api/audio/merge/undo", body.toString(), longS = 120)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    /**
     * Downloads an image: the reply bytes when the reply is an image, null otherwise.
     * Call off the main thread.
     */
    fun image(path: String): ByteArray? {
        val fetch = request("GET", path)
        if (fetch.error != null) return null
        // Bytes exist only for successful non-JSON replies. A JSON reply, or one with a
        // Content-Type outside image/, gives null, as does any error.
        return fetch.bytes?.takeIf { (fetch.type ?: "").startsWith("image/") }
    }

    /**
     * Binary deposit: sends [bytes] to [path] with [method] as a binary body
     * ([Content-Type] = [type]), NOT the JSON [call] path. Call off the main thread.
     */
    fun upload(path: String, bytes: ByteArray, type: String, method: String = "POST", longS: Long = 0): Raw {
        // A raw body wins over json when the request is built, so the bytes go out as given, with
        // the caller's media type.
        val fetch = request(method, path, raw = bytes.toRequestBody(type.toMediaType()), longS = longS)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    private fun get(path: String, label: String): Fetch = request("GET", path)

    private fun request(
        method: String,
        path: String,
        json: String? = null,
        slow: Boolean = false,
        raw: RequestBody? = null,
        longS: Long = 0
    ): Fetch {
        val base = baseUrl.trim().trimEnd('/')
        // With no address, or below with no token, no network call is made and the same not-linked
        // message is returned.
        if (base.isEmpty()) return Fetch(null,
            L.t(R.string.server_api_telephone_non_lie_lier_dans)
        )
        val tkn = token.trim()
        if (tkn.isEmpty()) return Fetch(null,
            L.t(R.string.server_api_telephone_non_lie_lier_dans)
        )
        // Null for a malformed result or a scheme other than http or https, which returns the
        // invalid-address message.
        val url = (base + path).toHttpUrlOrNull()
            ?: return Fetch(null, L.t(R.string.server_api_adresse_invalide_par_exemple))

        // Builds the authenticated request, with its body if any.
        fun attempt(): Request {
            // Every attempt carries the bearer token, accepts JSON or PDF and sends the device
            // locale.
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $tkn")
                .header("Accept", "application/json, application/pdf")
                .header("Accept-Language", acceptLanguage())
            // Body precedence is raw, then json, then none.
            if (raw != null) builder.method(method, raw)
            else if (json != null) builder.method(method, json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            else builder.method(method, null)
            return builder.build()
        }

        // [longS] sets the read timeout and lifts the call ceiling; [slow] gets a 60 s
        // read and 65 s call timeout; otherwise the client's own timeouts apply.
        val call = when {
            // newBuilder derives a client from the shared one with only the timeouts changed.
            longS > 0 -> client.newBuilder()
                .readTimeout(longS, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
                .build()
            slow -> client.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(65, TimeUnit.SECONDS)
                .build()
            else -> client
        }

        // Maintenance: a 503 with the maintenance body -- wait and replay within the
        // announced window, else refuse like a network failure.
        val req = attempt()
        // The maintenance window is timed from the first attempt and is never reset between
        // replays, so repeated 503s cannot stretch the wait beyond it.
        val maintenanceStarted = System.currentTimeMillis()
        // Dropped links: [ConclaveRetry.dropDelayMs] decides, by method and kind of drop,
        // whether and when the same request is replayed.
        var drops = 0
        while (true) {
            // The same built Request is run on every pass; only the timing between passes changes.
            val attempt = once(call, req)
            val m = attempt.maintenance
            if (m != null) {
                ConclaveMaintenance.seen(m)
                val delay = ConclaveRetry.maintenanceDelayMs(m, System.currentTimeMillis() - maintenanceStarted)
                // Replay only when ConclaveRetry still grants a delay and the sleep was not
                // interrupted.
                if (delay != null && pause(delay)) continue
                // Once the window is spent, the outcome is recorded as a refusal with code 0, like
                // a network failure. The maintenance state is cleared before the message is
                // returned.
                val cause = Reach.observe(Reach.Failure.REFUSED, 0)!!
                ConclaveMaintenance.clear()
                return Fetch(null, Reach.line(cause))
            }
            // No drop means a final answer, success or HTTP error, which is returned as is.
            val io = attempt.dropped ?: return attempt.fetch!!
            // The drop count so far is passed in, so the delay can depend on how many replays
            // already happened. A null delay stops the loop.
            val delay = ConclaveRetry.dropDelayMs(method, ConclaveRetry.dropOf(io), drops)
            if (delay == null || !pause(delay)) {
                return Fetch(null, Reach.line(Reach.observe(io)))
            }
            // Counted only after a replay has been granted and the pause has completed.
            drops++
        }
    }

    /**
     * Returns false when interrupted and restores the interrupt flag, so request stops replaying
     * and returns the failure.
     */
    private fun pause(ms: Long): Boolean = try {
        sleeper(ms); true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt(); false
    }

    private fun once(http: OkHttpClient, call: Request): Attempt = try {
        http.newCall(call).execute().use { resp ->
            if (resp.code == 503) {
                // peekBody reads up to 64 KiB without consuming the body, so an ordinary 503 can
                // still be read in full below.
                val body = resp.peekBody(65536).string()
                // Null means an ordinary 503, which falls through and is handled like any other
                // HTTP error.
                ConclaveRetry.maintenance(resp.code, body, resp.header("Retry-After"))?.let { m ->
                    ConclaveMaintenance.seen(m)
                    Reach.observe(null, resp.code)
                    return@use Attempt(maintenance = m)
                }
            }
            // Any reply that is not maintenance ends the maintenance state before it is processed.
            ConclaveMaintenance.clear()
            Reach.observe(null, resp.code)
            val type = resp.header("Content-Type") ?: ""
            // Bytes are kept only for a successful reply whose Content-Type is present and does
            // not contain "json". "image/png" keeps bytes, while "application/json; charset=utf-8"
            // or a missing header are read as text.
            if (resp.isSuccessful && !type.contains("json") && type.isNotBlank()) {
                // A binary reply: keep the raw bytes.
                Attempt(fetch = Fetch(null, null, bytes = resp.body?.bytes(), type = type, code = resp.code))
            } else {
                // A null body is read as "", so the checks below see text, never null.
                val body = resp.body?.string().orEmpty()
                val fetch = when {
                    resp.isSuccessful -> when {
                        // A blank 2xx reply becomes EMPTY_REPLY, the error text renameDevice
                        // treats as success.
                        body.isBlank() -> Fetch(null, L.t(R.string.server_api_serveur_na_rien_renvoye), code = resp.code)
                        else -> run { LexiconToasts.observe(body); Fetch(body = body, error = null, code = resp.code) }
                    }
                    else -> Fetch(null, failure(resp.code, body), code = resp.code, errorBody = body)
                }
                Attempt(fetch = fetch)
            }
        }
    } catch (e: IOException) {
        // Replayable by [request], which sets the reach diagnostic only once the failure
        // is definitive.
        Attempt(dropped = e)
    } catch (e: Exception) {
        // Only IOException is replayed. Any other exception becomes a final error at once, with
        // code 0.
        Attempt(fetch = Fetch(null, ErrorText.exception(e)))
    }

    /**
     * One access record: when it happened ([at], may be null), [who], [via], [scope],
     * [what], and the [mode] (may be null).
     */
    data class Access(val at: String?, val who: String, val via: String, val scope: String, val what: String, val mode: String?)

    // ── from ServerApi.5.kt ── header: class ServerApi {
    /*
     * Holds the data shapes the server returns: the signed-in account, result wrappers that carry a
     * payload, an error message or a missing flag, and the admin summary.
     */

    data class Account(
        val source: String?,
        val user: User?,
        val conclaves: List<Conclave>,
        val recorders: List<Recorder>,
        val alerts: List<Alert> = emptyList(),
        val panelUrl: String? = null,
        val conclaveAdmin: Boolean? = null,
        val instantNotifications: Boolean = true,
        val devices: List<LinkedDevice> = emptyList(),
        val power: Power? = null
    ) {
        // The conclave marked active, or the first one when none is.
        val active: Conclave? get() = conclaves.firstOrNull { it.active } ?: conclaves.firstOrNull()
        /**
         * Computed on every read from the active conclave's role and the account-wide
         * conclaveAdmin flag; with no conclaves, a null role is passed.
         */
        val admin: Boolean get() = AdminOnly.admin(active?.role, conclaveAdmin)
    }

    /**
     * Every field has a default, so a result can carry only an error, only the missing flag, or an
     * account with its raw text.
     */
    data class AccountResult(
        val account: Account? = null,
        val error: String? = null,
        val missing: Boolean = false,
        val raw: String? = null
    )

    data class AccessLogResult(
        val log: AccessEvents.Log? = null,
        val error: String? = null,
        val missing: Boolean = false
    )

    data class AccessResult(
        val access: List<Access> = emptyList(),
        val error: String? = null,
        val missing: Boolean = false
    )

    /**
     * The nodes, waitingJobs and alerts fields have defaults, so only the first seven fields must
     * be supplied.
     */
    data class Admin(
        val days: Int,
        val seatsUsed: Int?,
        val seatsTotal: Int?,
        val members: List<Member>,
        val devices: List<FleetDevice>,
        val calls: List<Caller>,
        val recorders: List<Recorder>,
        val nodes: List<Node> = emptyList(),
        val waitingJobs: Int? = null,
        val alerts: List<Alert> = emptyList()
    )

    // ── from ServerApi.6.kt ── header: class ServerApi {
    /*
     * Builds one process-wide OkHttp client, routed through the tunnel, and turns server replies into
     * the text the operator reads. The nested data classes carry reply results between callers. The
     * companion holds the shared client and its connection pool, which refreshConnections empties. Its
     * helpers map HTTP codes, JSON bodies and the current app language to strings via L and ErrorText.
     * Nothing is cached apart from the client itself.
     */

    data class AdminResult(val admin: Admin? = null, val error: String? = null, val missing: Boolean = false)

    data class Alert(
        val id: String,
        val kind: String,
        val severity: String,
        val title: String,
        val body: String?,
    )


    /** A binary reply: the bytes and their type when it worked, the body and error text when it did not, and the HTTP code. */
    data class Bytes(
        val bytes: ByteArray?,
        val type: String?,
        val body: String?,
        val error: String?,
        val code: Int
    )

    data class Caller(
        val id: String,
        val name: String,
        val kind: String?,
        val assistant: Boolean,
        val total: Int,
        val byRoute: List<RouteCount>,
    )

    companion object {
        const val ACCOUNT_PATH = "/api/conclave/account"
        const val ADMIN_PATH = "/api/conclave/admin"
        const val CONSIGNE_MAX = 500
        const val DEVICES_PATH = "/api/conclave/devices"
        const val LIBRE_MAX = 2000
        const val MERGE_PATH = "/api/audio/merge"
        const val NICKNAME_MAX = 40

        // One client for the whole process, routed through the tunnel. Built on first use.
        private val shared: OkHttpClient by lazy {
            // connectTimeout and readTimeout limit each phase, while callTimeout caps the whole
            // call at 25 seconds. So a 9-second connect followed by a slow body still ends at 25
            // seconds.
            withTunnel(OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS))
                .build()
        }

        /**
         * Volatile so that a function assigned on one thread is seen by every thread that calls
         * sleeper afterwards.
         */
        @Volatile internal var sleeper: (Long) -> Unit = { Thread.sleep(it) }

        /**
         * Every caller gets the same instance, so all requests share one connection pool and one
         * tunnel setup.
         */
        private fun defaultClient(): OkHttpClient = shared

        /**
         * Closes the pooled connections so later calls open new ones. runCatching swallows any
         * exception, so the caller never sees a failure. Calling it also builds the lazy client if
         * it does not exist yet.
         */
        fun refreshConnections() { runCatching { shared.connectionPool.evictAll() } }

        // Every site that turns a response into words goes through ErrorText, so the wording stays the same.
        val UPDATE_NEEDED: String get() = ErrorText.UPDATE_NEEDED

        fun failure(code: Int, body: String?): String = ErrorText.server(code, body)

        /**
         * True only when the body parses as a JSON object whose "texte_chiffre" reads as true. A
         * null body, non-JSON text, a non-object or a missing field all give false.
         */
        fun sealedRefusal(body: String?): Boolean =
            (runCatching { JsonParser.parseString(body ?: "").asJsonObject["texte_chiffre"]?.asBoolean ?: false }.getOrNull()
                ?: false)

        /** The Accept-Language header: the app's language first with English as fallback, or just "en".
         *  Read on every call, so a language change applies right away. */
        fun acceptLanguage(): String {
            // If L.locale fails or returns a blank language, the header falls back to plain "en".
            val code = runCatching { L.locale().getLanguage() }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: return "en"
            // For example, "fr" gives "fr, en;q=0.5", while "en" stays "en" so English is not
            // listed twice.
            return if (code == "en") "en" else "$code, en;q=0.5"
        }

        // The message shown for an HTTP error code. 401 and 403 share one message.
        fun httpErrorText(code: Int): String = when {
            code == 401 || code == 403 -> L.t(R.string.server_api_acces_refuse_liez_nouveau_ce)
            code == 404 -> L.t(R.string.server_api_introuvable_sur_serveur)
            code == 429 -> L.t(R.string.server_api_trop_demandes_reessayez_dans_instant)
            // Every code from 500 up gets this message. Other 4xx codes such as 400 or 409 fall
            // through to the generic refusal below.
            code >= 500 -> L.t(R.string.server_api_serveur_eu_probleme_reessayez_plus)
            else -> L.t(R.string.server_api_serveur_refuse_demande)
        }

        val RENAME_MISSING: String get() = L.t(R.string.server_api_votre_conclave_ne_sait_pas)
        private val EMPTY_REPLY: String get() = L.t(R.string.server_api_serveur_na_rien_renvoye)

        // Maximum instruction length: 2000 for the "libre" format, 500 otherwise.
        fun consigneMax(format: String?): Int = if (format == "libre") LIBRE_MAX else CONSIGNE_MAX

        /** The wording the operator reads. */
        fun sentence(text: String): String = ErrorText.shown(text)
    }
    // ── from ServerApi.7.kt ── header: object ServerApi {
    /*
     * Groups immutable value types for server data: conclave records, text edits and result wrappers
     * that pair an optional payload with an optional error string. Fetch is private, so only code
     * inside ServerApi can build or read it.
     */

    data class Conclave(
            val id: String,
            val name: String,
            val role: String,
            val active: Boolean,
            val members: Int? = null,
            val kind: String? = null,
            val status: String? = null,
            val lastSeenAt: String? = null,
            val running: Int = 0,
            val serves: String? = null,
            val audioDays: Int? = null,
            val logoUrl: String? = null
    ) {
        /**
         * True only when kind is exactly "noeud"; a null kind gives false.
         */
        val isNode: Boolean get() = kind == "noeud"
    }

    data class Edit(val index: Int, val text: String, val before: String, val speaker: String? = null)

    /**
     * Because bytes is an array, the generated equals and hashCode compare it by reference, not
     * content.
     */

    /**
     * The gone flag is kept apart from error, and every field has a default, so FileFetch()
     * carries nothing.
     */
    data class FileFetch(val sealed: JsonObject? = null, val error: String? = null, val gone: Boolean = false)

    data class FileSent(val file: Fichiers.Fichier? = null, val error: String? = null)

    /**
     * The missing flag is kept apart from error.
     */
    data class FilesResult(val listing: Fichiers.Listing? = null, val error: String? = null, val missing: Boolean = false)

    // ── from ServerApi.8.kt ── header: class ServerApi {
    /*
     * Holds data classes for fleet devices, linked devices, nodes, power events, owners and members,
     * with timestamps kept as unparsed strings. Only LinkedDevice computes anything: title, kind and
     * label are getters over its own fields. Label follows kind, which follows platform, and all three
     * are recomputed on every read.
     */

    data class FleetDevice(val id: String, val name: String, val platform: String?, val scopes: List<String>, val createdAt: String?, val lastSeenAt: String?, val revokedAt: String?, val memberName: String? = null)

    // Devices linked to your identity. `nickname` is an optional alias; when it is absent or blank
    // we fall back to [name].
    data class LinkedDevice(
        val id: String,
        val name: String,
        val platform: String,
        val lastSeenAt: String?,
        val createdAt: String?,
        val nickname: String? = null,
    ) {
        enum class Kind { MAC, ASSISTANT, PHONE, OTHER }

        /** The title shown on the card: the user's nickname, else the server-reported name. */
        val title: String get() = nickname?.takeIf { it.isNotBlank() } ?: name

        /** The glyph bucket, derived from the reported `platform` string. */
        val kind: Kind get()  {
            // Only the first word of the platform counts, case-insensitively.
            val p = platform.lowercase().substringBefore(' ')
            // For example "macOS 14" becomes "macos" and maps to MAC, "iOS" maps to PHONE, and an
            // empty or unknown platform falls to OTHER.
            return when (p) {
                "mac", "macos" -> Kind.MAC
                "ios", "android" -> Kind.PHONE
                "agent", "mcp" -> Kind.ASSISTANT
                else -> Kind.OTHER
            }
        }

        /**
         * Mac and Assistant labels are fixed text, while PHONE and OTHER are looked up from string
         * resources.
         */
        val label: String get() = when (kind) {
            Kind.MAC -> "Mac"
            Kind.ASSISTANT -> "Assistant"
            Kind.PHONE -> L.t(R.string.main_activity_telephone)
            Kind.OTHER -> L.t(R.string.server_api_appareil)
        }
    }

    // A server node; `status` is the server-reported state and `lastSeenAt` may be absent.
    data class Node(val id: String, val name: String, val lastSeenAt: String?, val status: String)

    data class PowerEvent(val id: Long, val kind: String, val at: String?, val percent: Int?, val remainingMin: Int?)
    /**
     * ups may be null, but events is never null, though it can be empty.
     */
    data class Power(val ups: Ups?, val events: List<PowerEvent>)

    data class Owner(val id: String, val name: String)
    data class Member(val name: String, val role: String, val devices: Int?)
    // ── from ServerApi.9.kt ── header: class ServerApi {
    /*
     * Holds the data shapes the app uses for server replies: a job's progress, a queue place, a raw
     * response, a recap's state, and the result of fetching recaps. Recap turns its status string and
     * flags into derived states that decide whether a recap can be shown.
     */

    /** Progression d'un travail côté serveur. */
    data class Progress(
        val step: String,
        val pass: String? = null,
        val position: Int? = null,
        val total: Int? = null,
        val reason: String? = null,
    )

    /** Place dans la file. */
    data class QueuePlace(val position: Int, val total: Int, val priority: Boolean)

    /** Réponse brute d'une requête : le corps et/ou une erreur. */
    data class Raw(val body: String?, val error: String?, val code: Int = 0, val errorBody: String? = null)

    /**
     * Only status is required; every other field defaults to null or false.
     */
    data class Recap(
        val status: String,
        val where: String? = null,
        val format: String? = null,
        val consigne: String? = null,
        val updatedAt: String? = null,
        val error: String? = null,
        val pages: Int? = null,
        val model: String? = null,
        /** Identifiant du recap. */
        val id: String? = null,
        val title: String? = null,
        val requestedAt: String? = null,
        val auto: Boolean = false,
        val updating: Boolean = false,
        val provisional: Boolean = false,
        val outdated: Boolean = false,
        val sealed: Boolean = false,
        val unread: Boolean = false,
    ) {
        /**
         * In readable, && binds tighter than ||, so an auto recap with pages shows while busy or
         * failed: status "running", auto true, pages 3 gives true.
         */
        val done get() = status == "done"
        /** Le recap existe déjà, même s'il s'actualise : on le montre. */
        val readable get() = done || auto && pages != null && (busy || status == "failed")
        val busy get() = status == "queued" || status == "running" || status == "attente_telephone"
        /**
         * A "waiting_deep" recap is neither busy nor done, so it is never readable.
         */
        val waiting get() = status == "waiting_deep"
    }

    /** Résultat d'une récupération : le recap, et si c'est un PDF, son contenu. */
    data class RecapFetch(
        val recap: Recap? = null,
        val pdf: ByteArray? = null,
        val error: String? = null,
        val recaps: List<Recap>? = null,
        val sealedText: Boolean = false,
        val notForThisPhone: Boolean = false,
    )

    // ── from ServerApi.10.kt ── header: class ServerApi(     private val base: String,     private val token: String,     private val innerCertsPem: String = "") {
    /*
     * Holds a server base address, a token and an optional PEM certificate text, and defines the
     * nested data classes for recap requests, recorders and recordings, which carry many optional
     * fields with defaults.
     */

    /**
     * keepSealed and base are nullable Booleans defaulting to null, so each can be unset as well
     * as true or false; keepAsTemplate is a plain Boolean defaulting to false.
     */
    data class RecapRequest(
        val format: String,
        val consigne: String?,
        val keepSealed: Boolean? = null,
        val base: Boolean? = null,
        // Optional structured data: the template to fill and the field values.
        val template: TemplateRef? = null,
        val fields: Map<String, String>? = null,
        // Save the prompt as a template.
        val keepAsTemplate: Boolean = false)

    /**
     * The nullable fields have no defaults, so every caller must pass them, even as null.
     */
    data class Recorder(
        val id: String,
        val type: String,
        val serialTail: String?,
        val recordings: Int?,
        val lastRecordingAt: String?,
    )

    /**
     * Only the first five fields are required and everything else has a default. The computed
     * transcribed property is not a constructor field, so data-class equality and copy ignore it.
     * With empty versions it is false, and with one done version among several it is true.
     */
    data class Recording(
        val id: String,
        val title: String,
        val date: String,
        val status: String,
        val durationSeconds: Double?,
        val displayTitle: String? = null,
        val titleBy: String? = null,
        val titleProvisional: Boolean = false,
        val summary: String? = null,
        val summaryStale: Boolean = false,
        val sessionId: Long? = null,
        val source: String? = null,
        val versions: List<Version> = emptyList(),
        val projects: List<String> = emptyList(),
        val todoCount: Int = 0,
        val recap: Recap? = null,
        val owner: Owner? = null,
        val mine: Boolean = true,
        val sharing: Sharing = Sharing(),
        val shared: SharedWithMe? = null,
        val hasAudio: Boolean = true,
        val people: List<String> = emptyList(),
        val sealed: Boolean = false,
        val headerSealed: Boolean = false,
        val ficheSha256: String? = null,
        val sealedTitleWanted: Boolean = false,
        val sealedThemesOut: Boolean = false,
        val keep: Boolean? = null,
        val documents: Int? = null,
        val origin: Origin? = null,
        val queuePlace: QueuePlace? = null,
        val progress: Progress? = null,
        val unread: Boolean? = null,
        val voices: SpeakerLine.Line? = null,
        val confidential: Boolean = false,
        val waitingKey: Boolean = false,
        val sensitivePassages: SensitivePassages.Row? = null,

    ) {
        // True once at least one version is done.
        val transcribed: Boolean get() = versions.any { it.done }
    }
    // ── from ServerApi.11.kt ── header: class ServerApi {
    /*
     * Plain immutable value types describe what the server returns: recordings with their metadata and
     * sharing state, a page of recordings, a table of raw JSON entries, search hits and per-route
     * counts. Nothing here fetches or parses. The result types hold an error string next to their
     * data.
     */
    /**
     * Error and page default to null, so a result built from a list alone reports no error and no
     * paging.
     */
    data class RecordingsResult(
        val recordings: List<Recording>,
        val error: String? = null,
        val page: Pages.Page? = null,
    )

    /**
     * Entries stay as untyped Gson objects, and SasTable() is an empty table with no error.
     */
    data class SasTable(
        val entries: List<JsonObject> = emptyList(),
        val error: String? = null,
    )

    /** A search match: snippet and match count. */
    data class SearchHit(val snippet: String, val count: Int)
    /**
     * Hits map a string key to its snippet and match count, and cut defaults to false.
     */
    data class SearchResult(
        val hits: Map<String, SearchHit>,
        // Whether the hit list was truncated.
        val cut: Boolean = false,
    )

    /** Count for one route. */
    data class RouteCount(val route: String, val n: Int)

    // ── from ServerApi.12.kt ── header: class ServerApi {
    /*
     * Holds plain data classes for transcript lines, sharing state, processing stages, speaker
     * guesses, session lookup results and sessions shared with the owner. The derived flags (any,
     * onWorker, reduced) are recomputed from their fields on every read and never stored. Segment's
     * optional fields have defaults, so a line can be built from start, speaker and text alone.
     */

  /**
   * One transcript line: a run of text starting at [start] seconds. [speaker] is the display name
   * (null when unknown) and [speakerId] the speaker's id, if any. [fillers] are the editorial
   * filler cuts for this line; empty when there are none.
   */
  data class Segment(
    val start: Double,
    val speaker: String?,
    val text: String,
    val index: Int = 0,
    val speakerId: String? = null,
    /** Run end (seconds); null when only `start` is known. */
    val end: Double? = null,
    /** Whether this line is marked as redacted. */
    val redacted: Boolean = false,
    /** Whether a paragraph break goes with this run. */
    val paraBreak: Boolean = false,
    /** Editorial filler cuts for this line; empty when there are none. */
    val fillers: List<systems.belvivio.app.recorder.Fillers.Cut> = emptyList(),
  )

  /** Per-session sharing state. `refresh` lists client ids due a refresh for this session. */
  data class Sharing(
    val conclave: Boolean = false,
    val members: List<String> = emptyList(),
    val refresh: List<String> = emptyList(),
  ) {
    /**
     * Ignores refresh: Sharing(refresh = listOf("x")) gives false, while Sharing(members =
     * listOf("a")) gives true.
     */
    val any get() = conclave || members.isNotEmpty()
  }

  /** One processing stage: its engine, model, wall time in seconds and cost in USD. */
  data class Stage(
    val stage: String,
    val engine: String?,
    val model: String?,
    val wallS: Double?,
    val usd: Double?,
  ) {
    /** True when the stage's engine is one of the worker-side engines. */
    val onWorker get() = engine == "workers-ai" || engine == "claude" || engine == "anthropic"
  }

  /**
   * Only name and confidence are required; source, index, start and quote default to null when
   * they are not given.
   */
  data class SpeakerGuess(
    val name: String,
    val confidence: Double,
    val source: String? = null,
    val index: Int? = null,
    val start: Double? = null,
    val quote: String? = null,
  )

  /** Parsed sessions answer: [known] ids with their titles, [deleted] ids, [unknown] ids and an
   *  optional [error]. */
  data class SessionsAnswer(
    val known: Map<Long, String> = emptyMap(),
    val deleted: Set<Long> = emptySet(),
    val unknown: Set<Long> = emptySet(),
    val error: String? = null,
    /** Titles by session id; null when none were delivered. */
    val titles: Map<Long, String>? = null,
  )

  /** A session shared with the owner. [via] is the sharing client's id, if known. [reduced] is
   *  true unless [version] is "complete". [edit] = the peer granted edit on it. */
  data class SharedWithMe(val via: String?, val version: String, val edit: Boolean) {
    /**
     * Compares the exact string, so "Complete" with a capital letter also counts as reduced.
     */
    val reduced get() = version != "complete"
  }

    // ── from ServerApi.13.kt ── header: class ServerApi {

    /**
     * The three strings are kept separately, and nothing here joins or checks them.
     */
    data class TemplateRef(
        val base: String,
        val path: String,
        val name: String
    )

    /** To-do with its text, optional owner, optional due date and optional confidence. */
    data class Todo(
        val text: String,
        val owner: String?,
        val due: String?,
        val confidence: String? = null
    )

    /**
     * Only the first six fields must be given; the rest default to empty collections or null, so
     * callers can omit them.
     */
    data class Transcript(
        val mode: String,
        val title: String?,
        val summary: String?,
        val model: String?,
        val segments: List<Segment>,
        val text: String,
        val projects: List<String> = emptyList(),
        val todos: List<Todo> = emptyList(),
        val stages: List<Stage> = emptyList(),
        val taggingStatus: String? = null,
        val createdAt: String? = null,
        val speakerGuesses: Map<String, SpeakerGuess> = emptyMap(),
        val voiceNames: Map<String, VoiceName> = emptyMap(),
        val language: String? = null,
        val speakerHints: Map<String, String> = emptyMap()
    )

    /**
     * transcript is nullable, so a result can hold just error, body and sealed.
     */
    data class TranscriptResult(
        val transcript: Transcript?,
        val error: String? = null,
        /** On an error: the raw response body. */
        val body: String? = null,
        /** true when the recording is already sealed. */
        val sealed: Boolean = false
    )

    /** UPS status. */
    data class Ups(
        val name: String?,
        val percent: Int?,
        val onBattery: Boolean,
        val remainingMin: Int?,
        val at: String?
    )
    // ── from ServerApi.14.kt ── header: class ServerApi {
    /*
     * Holds immutable data records for a user account with its session and e-mail settings, a version
     * with its processing state, and a voice name with its state and optional profile. Defaults on
     * trailing fields let callers omit them.
     */

  // ── User ────────────────────────────────────────────────────────────
  data class User(
    val name: String,
    val deviceId: String?,
    val scopes: List<String>,
    val createdAt: String?,
    val email: String? = null,
    val initials: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    // Current session's device label.
    val deviceName: String? = null,
    // Pending change-of-email address; null = no pending change.
    val emailPending: String? = null,
    // Whether e-mail alerts are on. Defaults true.
    val emailAlerts: Boolean = true
  )

  // ── Version ─────────────────────────────────────────────────────────
  data class Version(
    val mode: String,
    val status: String,
    val model: String?,
    val tagging: String? = null,
    val sealed: Boolean = false,
    val plainSha256: String? = null,
    val handover: Boolean = false,
    val auto: Boolean = false,
    val requeued: Boolean = false,
    val waitingSince: Long? = null,
    val retryAfterS: Int? = null,
    // Timestamp of the version's last update.
    val updatedAt: String? = null
  ) {
    /**
     * Recomputed on every read by an exact, case-sensitive match, so status "done" gives true
     * while "Done" or "pending" gives false.
     */
    val done get() = status == "done"
  }

  // ── Voice names ─────────────────────────────────────────────────────
  data class VoiceName(
    val name: String,
    val state: String,
    // null if no profile is set
    val profile: String? = null,
    val invite: Boolean = false,
    // where the name came from
    val source: String? = null,
  )

}
