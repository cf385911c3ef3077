package systems.belvivio.app

import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.audio.CaseTags
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.recorder.Redactions
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.tunnel.withTunnel

class ServerApi(
    private val baseUrl: String,
    private val token: String,
    private val client: OkHttpClient = defaultClient(),
) {
    companion object {
        const val ACCOUNT_PATH = "/api/conclave/account"
        const val ADMIN_PATH = "/api/conclave/admin"
        const val CONSIGNE_MAX = 500
        const val DEVICES_PATH = "/api/conclave/devices"
        const val LIBRE_MAX = 2000
        const val MERGE_PATH = "/api/audio/merge"
        const val NICKNAME_MAX = 40

        private val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .withTunnel()
                .build()
        }

        @Volatile
        private var sleeper: (Long) -> Unit = { Thread.sleep(it) }
    }

    /** Récupère une page de la liste des enregistrements (voir systems.belvivio.app.recordings.Pages). */
    fun fetchRecordings(query: String = Pages.first(200)): RecordingsResult {
        val fetch = request(
            "GET",
            "/api/audio/recordings?$query",
            label = null,
            expectBody = true,
        )
        if (fetch.error != null) return RecordingsResult(emptyList(), fetch.error)
        return try {
            // Les étiquettes du dossier viennent du stockage local (voir CaseTags) ; le second
            // argument dit si la page demandée est la première.
            val body = CaseTags.merge(fetch.body.orEmpty(), firstPage = "before=" !in query && "offset=" !in query)
            RecordingsResult(HubJson.parseRecordings(body), next = Pages.parse(body))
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
                ?: return TranscriptResult(null, L.t(R.string.server_api_transcription_chiffree_bout_bout_sans), e2ee = true)
            try {
                body = Redactions.withPrivate(SealedText.open(body, key).body, {
                    // La lecture n'attend jamais plus de 30 s les redactions : sans elles, on passe.
                    runCatching { redactions.get(30, TimeUnit.SECONDS) }.getOrNull()
                }, key)
            } catch (e: Exception) {
                val explanation = if (SealedText.unknownKem(body)) R.string.server_api_scelle_format_inconnu
                    else R.string.server_api_transcription_chiffree_bout_bout_pour
                return TranscriptResult(null, L.t(explanation), e2ee = true)
            } finally {
                key.fill(0)
            }
        }
        return try {
            val parsed = HubJson.parseTranscript(body)
            // Scellé : les thèmes retenus avant l'ouverture sont reposés sur le transcript.
            TranscriptResult(if (sealed) parsed.copy(themes = themes) else parsed, body = body, e2ee = sealed)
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
            RecapFetch(recap = recap, docs = docs)
        }.getOrElse {
            RecapFetch(error = L.t(R.string.server_api_reponse_documents_illisible))
        }
    }
}
