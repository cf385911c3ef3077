/*
 * Wraps the server's voice endpoints under PATH. Each public method sends one or a few requests
 * through the shared ServerApi instance and passes the raw reply to read, which returns a Result
 * holding either a parsed value or an error text. Parsing lives in the companion as tolerant
 * helpers (str, readInt, bool, objects) that fall back to defaults instead of failing, so a
 * partial reply still gives a usable object. Enrolment builds its own OkHttp request so it can
 * post raw or sealed audio bytes. For sealed meetings, voice prints are computed locally from a
 * downloaded transcript with the key from AudioKeyVault, which is zero-filled after use, and
 * refused prints fall back to the plain from-recordings route.
 */
package systems.belvivio.app.voix

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.audio.AudioEnvelope
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Le client de l'endpoint `/api/conclave/voices` : profil de voix, enrôlement,
 * invitations, aiguillage des voix et empreintes.
 *
 * Ce client réutilise [ServerApi] ; seul l'enrôlement envoie l'audio brut
 * (ou scellé) directement à `…/enrollment`.
 *
 * Cet endpoint renvoie la représentation de l'objet, ou un code d'erreur avec
 * un `error` ; les parsers sont taillés sur ces formes-là.
 */
class VoixApi(private val settings: AppSettings) {
    /**
     * ServerApi receives the baseUrl and deviceToken values read at construction, whereas enrol
     * reads settings again on each call.
     */
    private val api = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * One suggested voice from the profile read, filled by voix from the candidates array; missing
     * recording or voice ids become empty strings and seconds defaults to 0.
     */
    data class Candidate(
        val recording: String,
        val title: String?,
        val at: String?,
        val voice: String,
        val seconds: Int,
        val recognized: Boolean,
    )

    /** Le résultat d'une mutation ou d'une lecture : soit une valeur, soit un
     *  motif d'échec. [missing] = l'endpoint ou l'objet n'existe pas (404) —
     *  distinct d'une vraie panne réseau. */
    data class Result<T>(
        val value: T? = null,
        val error: String? = null,
        val missing: Boolean = false,
        val code: Int? = null,
    )

    /**
     * Built only by profile(), which never returns null: with no profile object the status is
     * "aucun", shared is false and sources is 0, so an absent profile cannot be told from an empty
     * one by nullness; sources is a count of source objects, not the sources themselves.
     */
    data class Profile(
        val status: String,
        val origin: String?,
        val shared: Boolean,
        val consentAt: String?,
        val updatedAt: String?,
        val error: String?,
        val seconds: Int?,
        val sources: Int,
        val importedRecordings: Int? = null,
        val sharing: Sharing? = null,
        val refined: Refined? = null,
        val enrol: Enrol? = null,
    )

    /** L'état de l'enrôlement en cours : réponse du serveur, attente
     *  d'échantillons, secondes recueillies et minimum requis. */
    data class Enrol(
        val answer: String?,
        val waitingSamples: Boolean,
        val collectedS: Int,
        val minS: Int,
    )

    /** Le réglage de partage de la voix (champ `shared`), sa source et le
     *  défaut applicable. */
    data class Sharing(
        val shared: Boolean,
        val source: String,
        val default: Boolean,
        val canEditDefault: Boolean,
    )

    /** Le bilan d'un affinage du profil. */
    data class Refined(
        val at: String?,
        val used: Int,
        val candidates: Int,
        val byHand: Int,
        val recognised: Int,
        val seconds: Int,
    )

    /**
     * Mon profil de voix avec ce qui l'accompagne : phrases à dicter, minima du
     * serveur, statistiques et voix candidates.
     */
    data class Voix(
        val name: String,
        val profile: Profile,
        val phrases: List<String>,
        val minSeconds: Int,
        val maxSeconds: Int,
        val scanned: Int,
        val statsAt: String?,
        val mine: Person?,
        val people: List<Person>,
        val importedHint: Boolean,
        val candidates: List<Candidate>,
        /** Les noms des personnes qui partagent leur voix avec moi. */
        val sharedWithMe: List<String>,
    )

    /** Les statistiques de voix d'une personne (`stats.mine`, `stats.people`). */
    data class Person(
        val name: String,
        val recordings: Int,
        val seconds: Int,
        val meanScore: Double?,
        val lastAt: String?,
        val lastTitle: String?,
    )

    /**
     * Turns a raw ServerApi reply into a Result. Any exception during parsing, including the
     * error() calls used by refineOf and offer when an expected key is absent, yields the generic
     * unreadable-reply message and drops the status code.
     */
    private fun <T> read(raw: ServerApi.Raw, parse: (JsonObject) -> T): Result<T> {
        if (raw.error != null) {
            // missing is set only for a 404 with a blank body: code 404 and an empty body gives
            // missing = true, which picker uses to switch to its fallback, while code 404 with an
            // error document gives missing = false and counts as a real failure.
            return Result(error = raw.error, missing = raw.code == 404 && raw.body.isNullOrBlank(), code = raw.code)
        }
        // A null body is parsed as an empty string, which is not a JSON object, so it ends in the
        // getOrElse branch rather than in a value.
        return runCatching { Result(parse(JsonParser.parseString(raw.body ?: "").asJsonObject)) }
            .getOrElse { Result(error = L.t(R.string.membres_api_reponse_serveur_illisible)) }
    }

    /**
     * Mon profil de voix, lu en une fois avec tout ce qui l'accompagne.
     * [fresh] demande au serveur une lecture à jour.
     */
    fun get(fresh: Boolean = false): Result<Voix> {
        // The if expression is the right operand of +, so PATH alone is requested when fresh is
        // false and PATH?fresh=1 otherwise.
        val raw = api.call("GET", PATH + if (fresh) "?fresh=1" else "")
        return read(raw) { voix(it) }
    }

    /** Règle le partage de ma voix (`shared`, null envoyé tel quel). */
    fun share(on: Boolean?): Result<Profile> {
        val body = JsonObject().apply {
            if (on == null) add("shared", JsonNull.INSTANCE) else addProperty("shared", on)
        }
        // A reply without a profile object still succeeds, with the profile(null) defaults (status
        // "aucun", shared false).
        return read(api.call("PATCH", PATH, body.toString())) { profile(it.get("profile")?.takeIf { p -> p.isJsonObject }?.asJsonObject) }
    }

    /** Lance l'affinage du profil côté serveur. */
    fun refine(): Result<Refined> {
        // An empty JSON object is sent as the body; the reply must carry a refine object, or
        // refineOf throws and read reports an unreadable reply.
        return read(api.call("POST", "$PATH/refine", "{}")) { refineOf(it) }
    }

    /** Lance l'affinage pour une seule invitation. */
    fun refineInvite(id: String): Result<Refined> {
        // The invitation id is inserted into the path as given; the reply shape and failure
        // handling are the same as for refine.
        return read(api.call("POST", "$PATH/invitations/$id/refine", "{}")) { refineOf(it) }
    }

    /** La politique de partage par défaut ; sans réponse exploitable, partage
     *  actif et non modifiable. */
    fun defaultSharing(): Result<Sharing> {
        return read(api.call("GET", "$PATH/policy")) {
            // The built-in fallback applies only when the reply parses but has no sharing object;
            // a failed request still returns an error Result, never this default.
            sharing(it.get("sharing")?.takeIf { s -> s.isJsonObject }?.asJsonObject)
                ?: Sharing(true, "conclave", true, false)
        }
    }

    /** Supprime mon profil de voix. */
    fun delete(): Result<Profile> {
        // As in share, the reply's profile object is optional and its absence gives the profile()
        // defaults.
        return read(api.call("DELETE", PATH)) { profile(it.get("profile")?.takeIf { p -> p.isJsonObject }?.asJsonObject) }
    }

    /**
     * Construire le profil depuis des voix d'enregistrements (`recording`,
     * `voice`), avec leurs tours de parole éventuels.
     */
    fun fromRecordings(sources: List<Pair<String, String>>, turns: (recordingId: String, voice: String) -> JsonArray? = { _, _ -> null }): Result<Profile> {
        // Consent is always sent as true; each source becomes an object with recording and voice,
        // plus turns when the callback supplies them, so the default callback sends no turns at
        // all.
        val body = JsonObject().apply {
            addProperty("consent", true)
            add("sources", JsonArray().apply {
                sources.forEach { (recordingId, voiceId) ->
                    add(JsonObject().apply {
                        addProperty("recording", recordingId)
                        addProperty("voice", voiceId)
                        // An empty array from the callback is treated like null, so no empty turns
                        // key is ever sent.
                        turns(recordingId, voiceId)?.takeIf { it.size() > 0 }?.let { add("turns", it) }
                    })
                }
            })
        }
        return read(api.call("POST", "$PATH/from-recordings", body.toString())) { profile(it.get("profile")?.takeIf { p -> p.isJsonObject }?.asJsonObject) }
    }

    /**
     * Comme [fromRecordings], mais pour les réunions scellées ([sealed]) les
     * empreintes sont calculées sur le téléphone et envoyées seules. Les voix
     * dont l'empreinte n'a pas été acceptée repassent par [fromRecordings].
     */
    fun fromRecordingsWithPrints(
        app: Context,
        sources: List<Pair<String, String>>,
        sealed: Set<String>,
        turns: (recordingId: String, voice: String) -> JsonArray?,
    ): Result<Profile> {
        // Only sources whose recording id is in sealed can get local prints; everything else goes
        // through fromRecordings below.
        val opaque = sources.filter { it.first in sealed }
        // Groups the sealed voices by recording so each transcript is downloaded once, e.g.
        // [(r1,v1),(r1,v2),(r2,v3)] becomes {r1:[v1,v2], r2:[v3]}.
        val openable = opaque.groupBy({ it.first }, { it.second })
        val sealedProof = HashMap<String, JsonObject>()
        // With no private key the block is skipped, sealedProof stays empty and every source,
        // sealed or not, falls through to the plain route.
        AudioKeyVault(app).privateKey()?.let { b ->
            try {
                openable.forEach { (recordingId, voices) ->
                    val raw = api.call("GET", "/api/audio/recordings/${URLEncoder.encode(recordingId, "UTF-8")}/transcript")
                    // An absent body or one that is not a JSON object becomes a null envelope
                    // passed to VoicePrints.open; a recording gets a proof only if
                    // VoicePrints.body returns non-null.
                    val env = raw.body?.let { body -> runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() }
                    // The literal "me" fills the forWho slot that sendPrints takes from its
                    // caller.
                    VoicePrints.body(recordingId, "me", VoicePrints.open(env, b), voices)
                        ?.let { sealedProof[recordingId] = it }
                }
            } finally {
                // Zero-fills the key bytes in finally, so they are wiped even when a transcript
                // request or print computation throws; that exception then propagates out of this
                // method.
                b.fill(0)
            }
        }

        // Une voix dont l'empreinte est déjà prête n'a pas à passer par le chemin en clair.
        fun printed(recordingId: String, voice: String): Boolean =
            sealedProof[recordingId]?.getAsJsonArray("voices")
                ?.any { it.asJsonObject.get("voice").asString == voice } == true

        // Keeps every unsealed source plus any sealed voice that did not end up in a proof, such
        // as a voice VoicePrints.body left out. The check expects each proof's voices array to
        // hold objects with a voice string.
        val scrubbed = sources.filter { !printed(it.first, it.second) }
        // The plain request is sent before any print, and an error from it returns at once, so no
        // print is posted in that case.
        val fallback = if (scrubbed.isNotEmpty()) fromRecordings(scrubbed, turns) else null
        if (fallback != null && fallback.error != null) return fallback

        // Les voix dont l'empreinte n'a pas été acceptée repartent par le chemin en clair.
        val remaining = ArrayList<Pair<String, String>>()
        // Each recording's proof is posted separately; any outcome other than SENT puts all of
        // that recording's voices back on the plain route.
        sealedProof.forEach { (recordingId, proof) ->
            val raw = api.call("POST", "$PATH/prints", proof.toString())
            // VoicePrints.outcome receives the status code and the error body when present,
            // otherwise the normal body.
            val outcome = VoicePrints.outcome(raw.code, raw.errorBody ?: raw.body)
            val sent = proof.getAsJsonArray("voices").size()
            // This log line holds only the count, the outcome name and the status code, not
            // recording or voice ids.
            AppLog.append("empreintes de voix renvoyées : $sent, ${outcome.name.lowercase()} (${raw.code})")
            if (outcome != VoicePrints.Outcome.SENT) {
                proof.getAsJsonArray("voices").forEach { v ->
                    remaining += recordingId to v.asJsonObject.get("voice").asString
                }
            }
        }
        // When prints were refused, this second fromRecordings result is returned in place of the
        // earlier fallback result.
        if (remaining.isNotEmpty()) return fromRecordings(remaining, turns)
        // Seules les empreintes ont été envoyées : on relit le profil plutôt que
        // de le refaire construire.
        if (fallback != null) return fallback
        // Reached only when every source went out as an accepted print; the profile is reread with
        // fresh=1 and its error, missing flag and code are copied into a Result<Profile>.
        val fresh = get(fresh = true)
        return Result(fresh.value?.profile, fresh.error, fresh.missing, fresh.code)
    }

    /**
     * L'aiguillage : les voix reconnues dans mes réunions, chacune avec son nom
     * éventuel et ce que le serveur en dit.
     */
    fun picker(): Result<Picker> {
        val raw = api.call("GET", "$PATH/picker")
        val first = read(raw) { pickerOf(it) }
        // Only a bare 404 (missing true in read) triggers the rebuild; any other error or an
        // unreadable reply is returned unchanged.
        if (!first.missing) return first
        // Le serveur n'a pas l'aiguillage : on le bâtit à partir des invitations.
        val inv = invites()
        // The rebuilt Result carries no status code; if the invitations read also fails, its error
        // and missing flag are returned instead.
        return if (inv.value != null) Result(pickerFromInvites(inv.value.recordings)) else Result(error = inv.error, missing = inv.missing)
    }

    /**
     * Enrôle ma voix depuis un enregistrement direct. Avec [boxKey], l'audio
     * part scellé et son enveloppe voyage dans l'en-tête [ENVELOPE_HEADER].
     */
    fun enrol(bytes: ByteArray, type: String, seconds: Int, boxKey: ByteArray? = null): Result<Profile> {
        // Trailing slashes are removed so that PATH, which starts with a slash, does not produce a
        // double slash.
        val base = settings.baseUrl.trim().trimEnd('/')
        // Returns before any network work when there is no base URL or token; a whitespace-only
        // baseUrl counts as empty after trim.
        if (base.isEmpty() || settings.deviceToken.isBlank()) {
            return Result(error = L.t(R.string.voix_api_telephone_non_lie_liez_depuis))
        }
        return try {
            // Unlike the other methods, this one uses a fresh OkHttp client per call, routed
            // through withTunnel, whose 60-second timeout covers the whole call including the
            // upload.
            val client = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).withTunnel().build()
            // consent=1 and the duration travel in the query string; the token is trimmed before
            // going into the Bearer header.
            val builder = Request.Builder()
                .url("$base$PATH/enrollment?consent=1&seconds=$seconds")
                .header("Authorization", "Bearer ${settings.deviceToken.trim()}")
            // With a box key the body is the sealed ciphertext sent as application/octet-stream
            // and the encoded envelope goes into ENVELOPE_HEADER; type is then handed to the
            // sealing step instead of the content type.
            val request = if (boxKey != null) {
                val sealedAudio = sealEnrolment(bytes, type, boxKey)
                builder.header(ENVELOPE_HEADER, sealedAudio.header)
                    .post(sealedAudio.ciphertext.toRequestBody("application/octet-stream".toMediaType()))
                    .build()
            } else {
                // Without a box key the bytes go out with type as their media type; an unparsable
                // type makes toMediaType throw, which lands in the catch below.
                builder.post(bytes.toRequestBody(type.toMediaType())).build()
            }
            // use closes the response once the body text has been read in full.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // missing is set only for a 404 whose body has no readable error field, the
                    // same rule read applies to ServerApi replies.
                    val serverError = runCatching { JsonParser.parseString(text).asJsonObject.get("error")?.asString }.getOrNull()
                    Result<Profile>(
                        error = ErrorText.server(response.code, text, L.t(R.string.voix_api_enregistrer_votre_voix)),
                        missing = response.code == 404 && serverError == null,
                    )
                } else {
                    // An absent profile key gives the profile(null) defaults; a body that is not a
                    // JSON object throws and is caught below.
                    Result(profile(JsonParser.parseString(text).asJsonObject.getAsJsonObject("profile")))
                }
            }
        } catch (e: Exception) {
            // Every exception, whether from I/O, JSON parsing or sealing, collapses into the same
            // unreachable message, and the HTTP code is not kept.
            Result(error = L.t(R.string.direct_mode_conclave_injoignable))
        }
    }

    /**
     * One recording voice attached to an invitation; invite() fills missing ids with empty strings
     * rather than dropping the source.
     */
    data class Source(val recording: String, val voice: String, val title: String?, val at: String?)

    /** Une voix d'un enregistrement, telle que la liste des invitations la décrit. */
    data class VoiceChoice(
        val voice: String,
        val name: String?,
        val seconds: Int,
        val label: String? = null,
        val segments: Int = 0,
        val excerpts: List<VoicePicker.Excerpt> = emptyList(),
        // Le motif de blocage annoncé par le serveur, tel quel ; null : rien de bloqué.
        val blocked: String? = null,
    )

    /** Un enregistrement et ses voix. */
    data class RecordingVoices(
        val recording: String,
        val title: String?,
        val at: String?,
        val voices: List<VoiceChoice>,
        val displayTitle: String? = null,
        val durationSeconds: Int? = null,
    )

    /** Une voix de l'aiguillage (`…/picker`). */
    data class PickerVoice(
        val voice: String,
        val name: String?,
        /** Une clé de [VoicePicker.Origin], ou null si inconnue. */
        val origin: String?,
        val suggestion: String?,
        val hint: String?,
        val seconds: Int,
        val segments: Int,
        val excerpts: List<VoicePicker.Excerpt>,
        /** Motif de blocage annoncé par le serveur ; null : la voix n'est pas bloquée. */
        val blocked: String?,
        val profile: String?,
        /** Ma propre voix. */
        val mine: Boolean,
    )

    /**
     * Built by pickerOf, which drops recordings with an empty id, or by pickerFromInvites, which
     * always sets sealed to false.
     */
    data class PickerRecording(
        val recording: String,
        val title: String?,
        val displayTitle: String?,
        val at: String?,
        val durationSeconds: Int?,
        /** Réunion chiffrée. */
        val sealed: Boolean,
        val voices: List<PickerVoice>,
    )

    /**
     * minSeconds is 8 in both builders when the server gives none.
     */
    data class Picker(val name: String?, val minSeconds: Int, val recordings: List<PickerRecording>)

    /**
     * Built only by the companion's invite(o), which accepts a null object: id then becomes an
     * empty string and status "invite".
     */
    data class Invite(
        val id: String,
        val name: String?,
        val email: String?,
        val contact: String?,
        val status: String,
        val createdAt: String?,
        val expiresAt: String?,
        val consentAt: String?,
        val revokedAt: String?,
        val revokedBy: String?,
        val mailError: String?,
        val error: String?,
        val seconds: Int?,
        val sources: List<Source>,
        val resend: Resend? = null,
        val refined: Refined? = null,
        val byName: String? = null,
        /** Invitation émise par moi ; vrai si le serveur ne le dit pas. */
        val mine: Boolean = true,
        val canEdit: Boolean = false,
    )

    /** Relances restantes d'une invitation et date de la prochaine possible. */
    data class Resend(val left: Int, val nextAt: String?)

    /** Le résultat d'un envoi d'invitation, avec ses liens de consentement et
     *  de révocation. */
    data class Sent(val invite: Invite, val consentLink: String?, val revokeLink: String?)

    /** Les invitations et les réunions dont les voix peuvent servir à en créer.
     *  [onTheSpot] : mode sur place ; [direct] : mode par e-mail. */
    data class Invites(
        val invites: List<Invite>,
        val recordings: List<RecordingVoices>,
        val defaultContact: String,
        val adminName: String?,
        val adminEmail: String?,
        val conclave: String?,
        val caution: String,
        val expiresDays: Int,
        val onTheSpot: Boolean = false,
        val direct: Boolean = false,
    )

    /** La liste résumée des invitations : identifiant, nom et statut. */
    fun invitesBrief(): Result<List<VoiceInviteNotices.Brief>> =
        read(api.call("GET", "$PATH/invitations?brief=1")) { o ->
            objects(o, "invitations").map { i ->
                VoiceInviteNotices.Brief(str(i, "id").orEmpty(), str(i, "name"), str(i, "status") ?: "invite")
            }
        }

    /**
     * The full invitation list with the recordings whose voices can be offered; picker also uses
     * it as its fallback source.
     */
    fun invites(): Result<Invites> = read(api.call("GET", "$PATH/invitations")) { invitesOf(it) }

    /** Invite une personne à déposer sa voix depuis ces voix d'enregistrements ;
     *  [consent] = (version, empreinte SHA-256) du texte lu sur place. */
    fun invite(name: String, email: String, contact: String, sources: List<Pair<String, String>>, consent: Pair<String, String>? = null): Result<Sent> {
        // The consent block is added only for an on-the-spot invitation, with sur_place fixed to
        // true and the text version and hash taken from the pair; sources carry no turns here.
        val body = JsonObject().apply {
            addProperty("name", name)
            addProperty("email", email)
            addProperty("contact", contact)
            consent?.let { (textVersion, textSha256) ->
                add("consent", JsonObject().apply {
                    addProperty("sur_place", true)
                    addProperty("text_version", textVersion)
                    addProperty("text_sha256", textSha256)
                })
            }
            add("sources", JsonArray().apply {
                sources.forEach { (recordingId, voiceId) ->
                    add(JsonObject().apply {
                        addProperty("recording", recordingId)
                        addProperty("voice", voiceId)
                    })
                }
            })
        }
        // The reply must hold an invitation object; the links object is optional and its absence
        // gives null links.
        return read(api.call("POST", "$PATH/invitations", body.toString())) { sentOf(it) }
    }

    /**
     * Same reply shape as invite, so sentOf parses both.
     */
    fun resend(id: String): Result<Sent> =
        read(api.call("POST", "$PATH/invitations/$id/resend", "{}")) { sentOf(it) }

    /**
     * Companion.invite names the JSON parser explicitly, telling it apart from the member invite
     * that sends invitations.
     */
    fun rename(id: String, name: String): Result<Invite> {
        val body = JsonObject().apply { addProperty("name", name) }
        return read(api.call("PATCH", "$PATH/invitations/$id", body.toString())) { Companion.invite(it.getAsJsonObject("invitation")) }
    }

    /**
     * A missing invitation object is parsed as invite(null), giving an Invite with an empty id
     * rather than an error.
     */
    fun cancel(id: String): Result<Invite> =
        read(api.call("DELETE", "$PATH/invitations/$id")) { Companion.invite(it.getAsJsonObject("invitation")) }

    /**
     * Calcule sur le téléphone les empreintes des [voices] d'une réunion scellée
     * et les envoie. null si la clé, la transcription ou les empreintes
     * manquent ; sinon l'issue de l'envoi.
     */
    @Throws(UnsupportedEncodingException::class)
    fun sendPrints(app: Context, recording: String, forWho: String, voices: Collection<String>): VoicePrints.Outcome? {
        // No key means null before any request is made.
        val b = AudioKeyVault(app).privateKey() ?: return null
        try {
            // The encode call with a charset name is what the @Throws declaration refers to.
            val raw = api.call("GET", "/api/audio/recordings/${URLEncoder.encode(recording, "UTF-8")}/transcript")
            // Each missing step returns null through the finally block: no body, a body that is
            // not a JSON object, or VoicePrints.body declining to build a proof, so these cases
            // cannot be told apart from a missing key.
            val env = raw.body ?: return null
            val transcript = runCatching { JsonParser.parseString(env).asJsonObject }.getOrNull() ?: return null
            val body = VoicePrints.body(recording, forWho, VoicePrints.open(transcript, b), voices) ?: return null
            // Unlike fromRecordingsWithPrints, the outcome is returned as is and nothing falls
            // back to the plain route.
            val raw2 = api.call("POST", "$PATH/prints", body.toString())
            val outcome = VoicePrints.outcome(raw2.code, raw2.errorBody ?: raw2.body)
            val sent = body.getAsJsonArray("voices").size()
            AppLog.append("empreintes de voix renvoyées : $sent, ${outcome.name.lowercase()} (${raw2.code})")
            return outcome
        } finally {
            // Runs on every exit, including the early null returns, so the key bytes are always
            // wiped.
            b.fill(0)
        }
    }

    /** L'offre en cours concernant ma propre voix. */
    fun offer(): Result<OwnVoiceOffer.Offer> {
        val raw = api.call("GET", "$PATH/offer")
        // An absent offer makes parse return null, error() throws, and read turns that into the
        // unreadable-reply message.
        return read(raw) { OwnVoiceOffer.parse(it) ?: error("offer attendu") }
    }

    fun answerOffer(answer: OwnVoiceOffer.Answer, scope: OwnVoiceOffer.Scope?, recording: String? = null, voice: String? = null): Result<OwnVoiceOffer.Offer> {
        // recording and voice are optional and passed unchanged to OwnVoiceOffer.body; the reply
        // is parsed as in offer().
        val body = OwnVoiceOffer.body(answer, scope, recording, voice)
        val raw = api.call("POST", "$PATH/offer", body.toString())
        return read(raw) { OwnVoiceOffer.parse(it) ?: error("offer attendu") }
    }

    /**
     * Stateless parsing and sealing helpers that hold nothing besides constants.
     */
    companion object {
        /**
         * Prefix of the reference attached to each sealed enrolment.
         */
        const val ENROL_REF = "voix:enrolement:"
        /**
         * Header carrying the base64url-encoded envelope of sealed enrolment audio.
         */
        const val ENVELOPE_HEADER = "X-Conclave-Envelope"
        const val PATH = "/api/conclave/voices"

        val EMAIL = Regex("^[^\\s@<>()\",;:]{1,64}@[^\\s@<>()\",;:]{1,190}\\.[A-Za-z]{2,24}$")

        /** L'audio d'enrôlement scellé : le chiffré, l'enveloppe encodée pour
         *  l'en-tête, et la référence utilisée. */
        class Sealed(val ciphertext: ByteArray, val header: String, val ref: String)

        fun sealEnrolment(audio: ByteArray, type: String, boxKey: ByteArray): Sealed {
            // Example: UUID 123e4567-e89b-12d3-a456-426614174000 gives ref
            // voix:enrolement:123e4567e89b12d3, the first 16 hex digits once dashes are removed.
            val ref = ENROL_REF + UUID.randomUUID().toString().replace("-", "").take(16)
            // Seals for a single recipient, the pair of the literal label and boxKey, passing ref
            // and the MIME type to AccessKeys.seal.
            val sealedAudio = AccessKeys.seal(audio, listOf("rivoli" to boxKey), ref, type)
            // The envelope object is serialised to UTF-8 JSON and then base64url-encoded so it
            // fits in an HTTP header, while the ciphertext is decoded from base64url back to raw
            // bytes for the request body.
            val envelope = sealedAudio.getAsJsonObject("envelope").toString().toByteArray(Charsets.UTF_8)
            val ciphertext = AudioEnvelope.unb64u(sealedAudio.get("ciphertext").asString)
            return Sealed(ciphertext, AudioEnvelope.b64u(envelope), ref)
        }

        /** Pré-contrôle de l'adresse d'une invitation. */
        fun validEmail(s: String): Boolean = EMAIL.matches(s.trim())

        /**
         * mine is true only when the key is absent; a present key is read with bool, so a
         * non-boolean value becomes false. canEdit defaults to false.
         */
        fun invite(o: JsonObject?): Invite = Invite(
            id = str(o, "id") ?: "",
            name = str(o, "name"),
            email = str(o, "email"),
            contact = str(o, "contact"),
            status = str(o, "status") ?: "invite",
            createdAt = str(o, "created_at"),
            expiresAt = str(o, "expires_at"),
            consentAt = o?.get("consent")?.takeIf { it.isJsonObject }?.asJsonObject?.let { str(it, "at") },
            revokedAt = str(o, "revoked_at"),
            revokedBy = str(o, "revoked_by"),
            mailError = o?.get("mail")?.takeIf { it.isJsonObject }?.asJsonObject?.let { str(it, "error") },
            error = str(o, "error"),
            seconds = readInt(o, "seconds"),
            sources = objects(o, "sources").map {
                // Missing recording or voice ids become empty strings; these sources are kept, not
                // filtered out.
                Source(str(it, "recording") ?: "", str(it, "voice") ?: "", str(it, "title"), str(it, "at"))
            },
            resend = o?.get("resend")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                // A resend object without a left count reads as zero remaining.
                Resend(readInt(it, "left") ?: 0, str(it, "next_at"))
            },
            refined = refined(o?.get("refined")?.takeIf { it.isJsonObject }?.asJsonObject),
            byName = str(o, "by_name"),
            mine = if (o != null && o.has("mine")) bool(o, "mine") else true,
            canEdit = bool(o, "can_edit"),
        )

        /**
         * Null only when the object itself is absent; missing counters read as 0.
         */
        fun refined(o: JsonObject?): Refined? = o?.let {
            Refined(
                str(it, "at"),
                readInt(it, "used") ?: 0,
                readInt(it, "candidates") ?: 0,
                readInt(it, "by_hand") ?: 0,
                readInt(it, "recognised") ?: 0,
                readInt(it, "seconds") ?: 0,
            )
        }

        /**
         * Used by refine and refineInvite; the error() call makes read report an unreadable reply
         * when refine is missing.
         */
        fun refineOf(o: JsonObject): Refined =
            refined(o.get("refine")?.takeIf { it.isJsonObject }?.asJsonObject) ?: error("refine attendu")

        private fun sentOf(o: JsonObject): Sent {
            // Both links are null when links is absent or not an object, because str accepts a
            // null object.
            val links = o.get("links")?.takeIf { it.isJsonObject }?.asJsonObject
            return Sent(invite(o.getAsJsonObject("invitation")), str(links, "consent"), str(links, "revoke"))
        }

        fun invitesOf(o: JsonObject): Invites {
            // admin is optional; without it adminName and adminEmail are null.
            val admin = o.get("admin")?.takeIf { it.isJsonObject }?.asJsonObject
            val invitations = objects(o, "invitations").map { invite(it) }
            val recordingVoices = objects(o, "recordings").map { r ->
                RecordingVoices(
                    recording = str(r, "recording") ?: "",
                    title = str(r, "title"),
                    at = str(r, "at"),
                    voices = objects(r, "voices").map { v ->
                        VoiceChoice(
                            voice = str(v, "voice") ?: "",
                            name = str(v, "name"),
                            seconds = readInt(v, "seconds") ?: 0,
                            label = str(v, "label"),
                            segments = readInt(v, "segments") ?: 0,
                            excerpts = objects(v, "excerpts").mapNotNull { excerpt(it) },
                            blocked = str(v, "blocked")?.trim()?.takeIf { it.isNotEmpty() },
                        )
                    },
                    displayTitle = str(r, "display_title"),
                    durationSeconds = readInt(r, "duration_s"),
                )
            }
            // caution falls back to a local string and expiresDays to 30; mode "sur-place" sets
            // onTheSpot, "email" sets direct, and any other or absent mode leaves both false.
            return Invites(
                invites = invitations,
                recordings = recordingVoices,
                defaultContact = str(o, "default_contact") ?: "",
                adminName = str(admin, "name"),
                adminEmail = str(admin, "email"),
                conclave = str(o, "conclave"),
                caution = str(o, "caution") ?: L.t(R.string.voix_api_si_cette_personne_depend_vous),
                expiresDays = readInt(o, "expires_days") ?: 30,
                onTheSpot = str(o, "mode") == "sur-place",
                direct = str(o, "mode") == "email",
            )
        }

        /**
         * Excerpts without text give null and are dropped by the mapNotNull callers; start
         * defaults to 0 while end stays null when absent.
         */
        private fun excerpt(e: JsonObject): VoicePicker.Excerpt? {
            val text = str(e, "text")
            return if (text != null) VoicePicker.Excerpt(readInt(e, "start") ?: 0, text, readInt(e, "end")) else null
        }

        /**
         * An origin outside VoicePicker.Origin.KEYS becomes null, so callers only see known keys;
         * blocked is kept as sent, untrimmed.
         */
        fun pickerOf(o: JsonObject): Picker {
            val name = str(o, "name")
            // 8 seconds is the default minimum here, against 20 in voix() for the profile's own
            // minimum.
            val minSeconds = readInt(o, "min_seconds") ?: 8
            // Recordings with no id are removed after mapping, while voices with an empty id are
            // kept.
            val pickerRecordings = objects(o, "recordings").map { r ->
                PickerRecording(
                    recording = str(r, "recording") ?: "",
                    title = str(r, "title"),
                    displayTitle = str(r, "display_title"),
                    at = str(r, "at"),
                    durationSeconds = readInt(r, "duration_s"),
                    sealed = bool(r, "sealed"),
                    voices = objects(r, "voices").map { v ->
                        PickerVoice(
                            voice = str(v, "voice") ?: "",
                            name = str(v, "name"),
                            origin = str(v, "origin")?.takeIf { it in VoicePicker.Origin.KEYS },
                            suggestion = str(v, "suggestion"),
                            hint = str(v, "hint"),
                            seconds = readInt(v, "seconds") ?: 0,
                            segments = readInt(v, "segments") ?: 0,
                            excerpts = objects(v, "excerpts").mapNotNull { excerpt(it) },
                            blocked = str(v, "blocked"),
                            profile = str(v, "profile"),
                            mine = bool(v, "mine"),
                        )
                    },
                )
            }.filter { it.recording.isNotEmpty() }
            return Picker(name, minSeconds, pickerRecordings)
        }

        /** L'aiguillage rebâti depuis la liste des invitations : un nom réel déjà
         *  connu compte comme un choix manuel. */
        fun pickerFromInvites(recordings: List<RecordingVoices>): Picker = Picker(
            null,
            8,
            recordings.map { r ->
                PickerRecording(
                    r.recording, r.title, r.displayTitle, r.at, r.durationSeconds, false,
                    r.voices.map { c ->
                        val realName = VoicePicker.realName(c.label) ?: VoicePicker.realName(c.name)
                        // A voice counts as manually named only when VoicePicker.realName accepts
                        // its label, or failing that its name; otherwise name and origin are null.
                        // suggestion, hint and profile are null and mine is false, since the
                        // invitations list has no such data.
                        PickerVoice(
                            c.voice, realName, if (realName != null) VoicePicker.Origin.MANUAL.key else null,
                            null, null, c.seconds, c.segments, c.excerpts, c.blocked, null, false,
                        )
                    },
                )
            },
        )

        /**
         * Returns null for absent, non-primitive or blank values, so callers can supply defaults
         * with ?:; numeric and boolean primitives come back as their text.
         */
        private fun str(o: JsonObject?, k: String): String? =
            o?.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { !it.isBlank() }

        /**
         * Only numeric JSON values count: a quoted "12" gives null, so the caller's default
         * applies.
         */
        private fun readInt(o: JsonObject?, k: String): Int? =
            o?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

        /**
         * Same rule as readInt for doubles; used only for mean_score.
         */
        private fun dbl(o: JsonObject?, k: String): Double? =
            o?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

        /**
         * Missing or non-primitive values read as false; a string primitive reads true only if it
         * spells "true", ignoring case.
         */
        private fun bool(o: JsonObject?, k: String): Boolean =
            o?.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

        /**
         * Non-object entries are skipped and a missing or non-array key gives an empty list, never
         * null.
         */
        private fun objects(o: JsonObject?, k: String): List<JsonObject> =
            o?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?: emptyList()

        /**
         * Never returns null: an absent object gives status "aucun", shared false, sources 0 and
         * null nested parts.
         */
        fun profile(o: JsonObject?): Profile = Profile(
            status = str(o, "status") ?: "aucun",
            origin = str(o, "origin"),
            shared = bool(o, "shared"),
            consentAt = o?.get("consent")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                // consented_at is preferred, with at as the fallback inside the consent object.
                str(it, "consented_at") ?: str(it, "at")
            },
            updatedAt = str(o, "updated_at"),
            error = str(o, "error"),
            seconds = readInt(o, "seconds"),
            sources = objects(o, "sources").size,
            importedRecordings = readInt(o, "imported_recordings"),
            sharing = sharing(o?.get("sharing")?.takeIf { it.isJsonObject }?.asJsonObject),
            refined = refined(o?.get("refined")?.takeIf { it.isJsonObject }?.asJsonObject),
            enrol = o?.get("enrol")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                // An enrol object without min_s uses 20, the same default as voix's minSeconds.
                Enrol(
                    str(it, "answer"),
                    bool(it, "waiting_samples"),
                    readInt(it, "collected_s") ?: 0,
                    readInt(it, "min_s") ?: 20,
                )
            },
        )

        /**
         * Null only when the object is absent; a present object without a default key counts
         * default as true, and a missing source becomes "membre".
         */
        fun sharing(o: JsonObject?): Sharing? = o?.let {
            Sharing(
                shared = bool(it, "shared"),
                source = str(it, "source") ?: "membre",
                default = it.get("default")?.takeIf { d -> d.isJsonPrimitive }?.asBoolean ?: true,
                canEditDefault = bool(it, "can_edit_default"),
            )
        }

        /**
         * name defaults to an empty string; mean_score stays null when absent or not numeric.
         */
        private fun person(o: JsonObject): Person = Person(
            str(o, "name") ?: "",
            readInt(o, "recordings") ?: 0,
            readInt(o, "seconds") ?: 0,
            dbl(o, "mean_score"),
            str(o, "last_at"),
            str(o, "last_title"),
        )

        /**
         * Parses the full GET reply; a missing stats object leaves scanned at 0, statsAt and mine
         * null and people empty.
         */
        fun voix(o: JsonObject): Voix {
            val stats = o.get("stats")?.takeIf { it.isJsonObject }?.asJsonObject
            val name = str(o, "name") ?: ""
            var voixProfile = profile(o.get("profile")?.takeIf { it.isJsonObject }?.asJsonObject)
            // Le partage peut aussi être posé à côté du profil.
            if (voixProfile.sharing == null) {
                // Top-level sharing is used only when the profile has none; if both exist, the
                // profile's copy wins.
                voixProfile = voixProfile.copy(sharing = sharing(o.get("sharing")?.takeIf { it.isJsonObject }?.asJsonObject))
            }
            // Each phrase is read with asString, so a non-primitive entry throws and read reports
            // the whole reply as unreadable.
            val phrases = o.get("phrases")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
            // min_seconds defaults to 20 and max_seconds to 90; sharedWithMe keeps only entries
            // with a non-blank name.
            return Voix(
                name = name,
                profile = voixProfile,
                phrases = phrases,
                minSeconds = readInt(o, "min_seconds") ?: 20,
                maxSeconds = readInt(o, "max_seconds") ?: 90,
                scanned = readInt(stats, "scanned") ?: 0,
                statsAt = str(stats, "at"),
                mine = stats?.get("mine")?.takeIf { it.isJsonObject }?.asJsonObject?.let { person(it) },
                people = objects(stats, "people").map { person(it) },
                importedHint = bool(o, "imported_hint"),
                candidates = objects(o, "candidates").map {
                    // Candidates with missing ids keep empty strings rather than being dropped;
                    // recognized is false unless the server sends it as true.
                    Candidate(
                        str(it, "recording") ?: "",
                        str(it, "title"),
                        str(it, "at"),
                        str(it, "voice") ?: "",
                        readInt(it, "seconds") ?: 0,
                        bool(it, "recognized"),
                    )
                },
                sharedWithMe = objects(o, "shared_with_me").mapNotNull { str(it, "name") },
            )
        }
    }
}
