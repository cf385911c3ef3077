package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Locale
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.partage.PartageApi

class MembresApi(
    private val api: ServerApi,
) {
    // ── from MembresApi.kt ── header: class MembresApi( private val api: ServerApi, ) {
    /*
     * Wraps the server's member, sharing, access-key and token endpoints in one client that builds a
     * JSON request body, sends it through the ServerApi it holds, and turns the reply into a typed
     * Result. Most methods pass the raw reply to read together with a parse function. read either
     * forwards the server's error or parses the body, so callers only ever inspect a Result. The few
     * methods that return ServerApi.Raw skip read and leave status and body handling to the caller.
     * The methods share no state beyond the ServerApi instance, so they can be called in any order.
     */
    /** Établi depuis les paramètres (adresse + jeton de l'appareil). */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))


    /**
     * A server error short-circuits before any parsing, so the parse function never sees an error
     * reply.
     */
    private fun <T> read(raw: ServerApi.Raw, parse: (JsonObject) -> T): Result<T> = raw.error
        ?.let { Result(null, it, raw.code, raw.errorBody) }
        ?: try {
            // A null body is parsed as an empty string, and a body that is not a JSON object makes
            // asJsonObject throw. Both end in the catch, as does any exception thrown inside
            // parse, such as a missing field. Even callers whose parse ignores the object, like
            // revoke, need a JSON object body to succeed.
            Result(parse(JsonParser.parseString(raw.body ?: "").asJsonObject))
        } catch (e: Throwable) {
            // The translated unreadable-response message replaces the exception, so its details
            // are not passed to the caller.
            Result(null, L.t(R.string.membres_api_reponse_serveur_illisible), 0, null)
        }

    /** La liste des membres de l'espace. */
    fun members(): Result<Members> = read(api.call("GET", PATH), Json::members)

    /** Les événements des membres depuis [since]. */
    fun events(since: String): Result<Events> =
        read(api.call("GET", "$PATH/events?since=${enc(since)}"), Json::events)

    /** Invite un membre par son nom et son e-mail ; [mail] et [copie] sont transmis au serveur. */
    fun invite(
        name: String,
        email: String,
        mail: Boolean = false,
        copie: Boolean = false,
    ): Result<Invited> {
        // name and email are trimmed before sending, and both flags are always sent, even when
        // false.
        val body = JsonObject().apply {
            addProperty("name", name.trim())
            addProperty("email", email.trim())
            addProperty("mail", mail)
            addProperty("copie", copie)
        }
        return read(api.call("POST", PATH, body.toString()), Json::invited)
    }

    /** Renvoie une invitation à un membre déjà connu. */
    fun reinvite(id: String, mail: Boolean = false, copie: Boolean = false): Result<Invited> {
        // Only the two flags travel in the body; the member is chosen by the encoded id in the
        // path.
        val body = JsonObject().apply {
            addProperty("mail", mail)
            addProperty("copie", copie)
        }
        // For example, the id "m 1" gives "/api/conclave/members/m%201/invitation" after enc.
        return read(api.call("POST", "$PATH/${enc(id)}/invitation", body.toString()), Json::invited)
    }

    /** Retire l'accès d'un membre. */
    fun revoke(id: String): Result<Unit> =
        read(api.call("DELETE", "$PATH/${enc(id)}")) { }

    /** Corrige le nom et/ou l'e-mail d'un membre : seuls les champs non null sont envoyés. */
    fun edit(id: String, name: String?, email: String?): Result<Edited> {
        // With both arguments null, the body sent is just "{}".
        val body = JsonObject().apply {
            name?.let { addProperty("name", it.trim()) }
            email?.let { addProperty("email", it.trim()) }
        }
        return read(api.call("PATCH", "$PATH/${enc(id)}", body.toString()), Json::edited)
    }

    /** Renvoie les liens de téléchargement d'un membre. */
    fun sendLinks(id: String): Result<LinksSent> =
        read(api.call("POST", "$PATH/${enc(id)}/download-links", "{}"), Json::linksSent)

    /** Le partage de chaque séance de l'espace, en une requête ; la réponse est rendue brute. */
    fun sharesRaw(): ServerApi.Raw = api.call("GET", "/api/conclave/shares")

    /** Le partage d'une séance. */
    fun sharing(recordingId: String): Result<Sharing> =
        read(api.call("GET", sharePath(recordingId)), Json::sharing)

    /** Modifie le partage d'une séance. [conclave] ouvre ou ferme l'accès de tout le cercle ; [add]
     *  ajoute des receveurs, [remove] leur retire le partage. */
    fun updateSharing(
        recordingId: String,
        conclave: Boolean? = null,
        add: List<String> = emptyList(),
        remove: List<String> = emptyList(),
    ): Result<Sharing> {
        // The nullable conclave is three-way: true passes a default Grant, false sets conclaveOff,
        // and null does neither. Each id in add is mapped to its own default Grant, so ["a","b"]
        // becomes {a: Grant(), b: Grant()}.
        val body = Json.updateBody(
            toConclave = if (conclave == true) Grant() else null,
            conclaveOff = conclave == false,
            toMembers = add.associateWith { Grant() },
            remove = remove,
        )
        // updateSharing, grant, shareAuto, shareAutoMembers and addWraps all PUT to the same share
        // path and differ only in their bodies.
        return read(api.call("PUT", sharePath(recordingId), body.toString()), Json::sharing)
    }

    /** Accorde un partage : [toConclave] ouvre/étend l'accès de tout le cercle, [toMembers] ajoute
     *  des receveurs nommés chacun avec ses propres options ; [cles] est joint tel quel au corps. */
    fun grant(
        recordingId: String,
        toConclave: Grant? = null,
        toMembers: Map<String, Grant> = emptyMap(),
        cles: JsonObject? = null,
    ): Result<Sharing> {
        // conclaveOff is fixed to false and remove is empty, so grant can only add access, never
        // withdraw it.
        val body = Json.updateBody(toConclave = toConclave, conclaveOff = false, toMembers = toMembers, remove = emptyList())
        // cles is attached after updateBody has built the object, so it sits alongside the grant
        // fields in the same body.
        cles?.let { body.add("cles", it) }
        return read(api.call("PUT", sharePath(recordingId), body.toString()), Json::sharing)
    }

    /** Met le partage d'une séance en mode automatique pour tout le cercle, selon [how]. */
    fun shareAuto(recordingId: String, how: String): Result<Sharing> {
        // No member list is sent here, only the circle-wide flag and the auto mode.
        val body = JsonObject().apply {
            addProperty("conclave", true)
            addProperty("auto", how)
        }
        return read(api.call("PUT", sharePath(recordingId), body.toString()), Json::sharing)
    }

    /** Active le partage automatique, selon [how], pour les nouveaux destinataires [members] d'une séance. */
    fun shareAutoMembers(recordingId: String, how: String, members: List<String>): Result<Sharing> {
        // Unlike shareAuto, this body has no conclave field, so it does not touch circle-wide
        // access.
        val body = JsonObject().apply {
            add("add", JsonArray().also { for (m in members) it.add(m) })
            addProperty("auto", how)
        }
        return read(api.call("PUT", sharePath(recordingId), body.toString()), Json::sharing)
    }

    /** Ajoute des clés à un partage existant ; la réponse est rendue brute. */
    fun addWraps(recordingId: String, cles: JsonObject): ServerApi.Raw {
        val body = JsonObject().apply { add("cles", cles) }
        return api.call("PUT", sharePath(recordingId), body.toString())
    }

    /** Dépose ma clé publique avec le choix [texte] ; les champs de [hybrid] sont ajoutés au corps. */
    fun putMyKey(`public`: String, texte: Boolean = true, hybrid: JsonObject? = null): Result<Unit> {
        // public and texte are always present, with texte defaulting to true.
        val body = JsonObject().apply {
            addProperty("public", `public`)
            addProperty("texte", texte)
            // hybrid entries are added last, so a hybrid key named public or texte replaces the
            // value set just above.
            hybrid?.entrySet()?.forEach { (k, v) -> add(k, v) }
        }
        return read(api.call("PUT", "/api/conclave/members/me/key", body.toString())) { }
    }

    /** Les politiques de filtrage, chacune avec son état actif et son nombre de filtrées. */
    fun politiquesAdmin(): Result<List<PolitiqueAdmin>> =
        read(api.call("GET", "/api/conclave/members/policies"), { o ->
            Json.accessKeys(JsonObject().apply { add("politiques", o.get("politiques")) }).politiques
                .mapIndexed { i, p ->
                    val k = o.getAsJsonArray("politiques").get(i).asJsonObject
                    // Each parsed politique is paired with the raw array element at the same
                    // index, so the parsed list must keep the order and length of the politiques
                    // array. A missing active reads as true and a missing filtrees as 0.
                    PolitiqueAdmin(p,
                        active = k.get("active")?.asBoolean ?: true,
                        filtrees = k.get("filtrees")?.asInt ?: 0)
                }
        })

    /** Crée (id null) ou remplace une politique. */
    fun savePolitique(id: String?, nom: String, prompt: String, themes: List<String>): Result<JsonObject> {
        // The themes list is sent as a JSON array of strings, and an empty list gives [].
        val body = JsonObject().apply {
            addProperty("nom", nom); addProperty("prompt", prompt)
            add("themes", JsonArray().also { a -> themes.forEach { a.add(it) } })
        }.toString()
        // A null id creates the policy with a POST to the collection, while a given id replaces it
        // with a PUT to its own path. Either way the reply object is returned unchanged.
        return read(
            if (id == null) api.call("POST", "/api/conclave/members/policies", body)
            else api.call("PUT", "/api/conclave/members/policies/${enc(id)}", body),
        ) { it }
    }

    /** Demande un rattrapage pour une clé d'accès, limité à [recordings] s'il est fourni ; [audio]
     *  n'est envoyé que s'il est vrai. */
    fun rattrapage(id: String, recordings: List<String>? = null, audio: Boolean = false): Result<JsonObject> {
        // A null recordings leaves the field out, while an empty list sends an empty array, so the
        // two cases reach the server differently.
        val body = JsonObject().apply {
            if (recordings != null) add("recordings", JsonArray().also { a -> recordings.forEach { a.add(it) } })
            if (audio) addProperty("audio", true)
        }.toString()
        return read(api.call("POST", "/api/conclave/members/me/access/${enc(id)}/catch-up", body)) { it }
    }

    /** Dépose des emballages pour une clé d'accès. */
    fun emballages(id: String, emballages: JsonObject): Result<JsonObject> {
        // The emballages object is nested under a single key rather than merged into the body.
        val body = JsonObject().apply { add("emballages", emballages) }.toString()
        return read(api.call("POST", "/api/conclave/members/me/access/${enc(id)}/wraps", body)) { it }
    }

    /** Pose (remplace) les portées-specs d'un accès. */
    fun setSpecs(
        id: String,
        specs: List<SpecPayload>,
        sens: String = "defaire",
        rattrapage: Boolean = false,
        ask: Boolean = false,
    ): Result<JsonObject> {
        // The request string comes ready-made from specsRequestJson and is sent unchanged. sens
        // defaults to "defaire", and both flags default to false.
        val body = spec.gen.Envelopes.specsRequestJson(specs, sens, rattrapage, ask)
        return read(api.call("PUT", "/api/conclave/members/me/access/${enc(id)}/specs", body)) { it }
    }

    /** Pose le drapeau `ask` d'une clé d'accès. */
    fun setAsk(id: String, ask: Boolean): Result<JsonObject> {
        // setAsk and setAskThemes share one endpoint and differ only in the key they send.
        val body = JsonObject().apply { addProperty("ask", ask) }.toString()
        return read(api.call("PUT", "/api/conclave/members/me/access/${enc(id)}/ask", body)) { it }
    }

    /** Publie les thèmes de la demande d'une clé d'accès. */
    fun setAskThemes(id: String, themes: List<String>): Result<JsonObject> {
        // Only themes is sent, so the ask flag itself is not part of this request.
        val body = JsonObject().apply { add("themes", JsonArray().also { a -> themes.forEach { a.add(it) } }) }.toString()
        return read(api.call("PUT", "/api/conclave/members/me/access/${enc(id)}/ask", body)) { it }
    }

    /** Mes clés d'accès. */
    fun accessKeys(): Result<AccessKeys> =
        read(api.call("GET", "/api/conclave/members/me/access"), Json::accessKeys)

    /** Crée une clé d'accès nommée avec sa clé publique et sa portée scellée. */
    fun createAccessKey(nom: String, `public`: String, porteeScellee: JsonObject): Result<JsonObject> {
        // The sealed scope object is embedded under portee_scellee as it is given.
        val body = JsonObject().apply {
            addProperty("nom", nom)
            addProperty("public", `public`)
            add("portee_scellee", porteeScellee)
        }.toString()
        return read(api.call("POST", "/api/conclave/members/me/access", body)) { it }
    }

    /** Met à jour la portée scellée et le sens d'une clé d'accès ; [rattrapage] n'est envoyé que s'il est faux. */
    fun updateAccessKey(id: String, porteeScellee: JsonObject, sens: String, rattrapage: Boolean = true): Result<JsonObject> {
        // sens is always sent, next to the replacement sealed scope.
        val body = JsonObject().apply {
            add("portee_scellee", porteeScellee)
            addProperty("sens", sens)
            // rattrapage is sent only when false, so the default of true adds nothing to the body.
            if (!rattrapage) addProperty("rattrapage", false)
        }.toString()
        return read(api.call(
            "PUT", "/api/conclave/members/me/access/${enc(id)}", body)) { it }
    }

    /** Pose le drapeau `declineur` d'une clé d'accès. */
    fun setDeclineur(id: String, declineur: Boolean): Result<JsonObject> {
        // The flag is always sent explicitly, whether true or false.
        val body = JsonObject().apply { addProperty("declineur", declineur) }.toString()
        return read(api.call(
            "PUT", "/api/conclave/members/me/access/${enc(id)}/declineur", body)) { it }
    }

    /** Dévoile une clé d'accès à un destinataire, avec l'emballage scellé pour lui. */
    fun devoilerAccessKey(id: String, destinataire: String, wrapRecepteur: String): Result<JsonObject> {
        // wrapRecepteur is sent under the key wrap_destinataire.
        val body = JsonObject().apply {
            addProperty("destinataire", destinataire)
            addProperty("wrap_destinataire", wrapRecepteur)
        }.toString()
        return read(api.call("POST", "/api/conclave/members/me/access/${enc(id)}/devoiler", body)) { it }
    }

    /** Révoque une clé d'accès. */
    fun revokeAccessKey(id: String): Result<JsonObject> =
        read(api.call("DELETE", "/api/conclave/members/me/access/${enc(id)}")) { it }

    /** L'entrée du jeton MCP ; la réponse est rendue brute, l'appelant la trie lui-même. */
    fun mcpRaw(): ServerApi.Raw = api.call("GET", MCP_PATH)

    /** Remplace l'entrée du jeton MCP ; la réponse est rendue brute. */
    fun mcpReplace(hMcp: String, initMcp: String, algoMcp: String, pragMcp: String): ServerApi.Raw =
        api.call("POST", MCP_PATH, """{"h_mcp":"${json(hMcp)}","init_mcp":"${json(initMcp)}","algo_mcp":"${json(algoMcp)}","prag_mcp":"${json(pragMcp)}"}""")

    /**
     * enc uses form encoding with spaces as %20, and a slash becomes "%2F": "a b/c" gives
     * "a%20b%2Fc".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** [s] escaped for the inside of a JSON string literal. */
    private fun json(s: String) = com.google.gson.JsonPrimitive(s).toString().removeSurrounding("\"")


    /**
     * PATH is the base of the member endpoints, though several methods spell the full path out
     * literally instead of deriving it.
     */
    companion object {
        const val PATH = "/api/conclave/members"

        /** Chemin de l'entrée du jeton MCP. */
        const val MCP_PATH = "$PATH/me/mcp"

        // Built by the same template as MCP_PATH, this becomes
        // "/api/conclave/members/me/security".
        const val SECURITY_PATH = "$PATH/me/security"

        /**
         * An id matching no default version is shown as is; only a null version falls back to the
         * complete label.
         */
        fun versionLabel(version: String?): String =
            DEFAULT_VERSIONS.firstOrNull { it.id == version }?.label
                ?: version ?: L.t(R.string.access_keys_complete)

        /** Groupe les codes de 8 caractères en `XXXX XXXX` ; les autres passent tels quels. */
        fun spaced(code: String): String =
            if (code.length == 8) code.substring(0, 4) + " " + code.substring(4) else code

        /**
         * Unmatched reasons yield the literal "membre", not the reason itself.
         */
        fun reasonLabel(reason: String): String = when (reason) {
            "a parlé" -> L.t(R.string.membres_api_parle)
            "récent" -> L.t(R.string.membres_api_recent)
            else -> "membre"
        }
    /** Les quatre niveaux, du plus riche au plus maigre. */
    val DEFAULT_VERSIONS get() = listOf(
        Version("complete", L.t(R.string.access_keys_version_complete)),
        Version("filtree", L.t(R.string.access_keys_version_filtree)),
        Version("pseudonymise", L.t(R.string.access_keys_version_pseudonymise)),
        Version("anonymise", L.t(R.string.access_keys_version_anonymise)),
    )

    }
    // ── from MembresApi.2.kt ── header: class MembresApi(private val api: ServerApi) {
    /*
     * Wraps the member endpoints of the shared ServerApi: each method builds a path, and a JSON body
     * where needed, then sends it through `api.call`. Most methods pass the returned Raw to `read`
     * together with a parser, either from Json, ReadRequests, Assistants or AssistantActivity, or the
     * identity `{ it }` that keeps the JsonObject as is. A few methods instead return the Raw itself
     * or read its fields directly, so the caller decides how to handle the response. No state is kept
     * between calls apart from the `api` instance, and each id placed in a path goes through `enc`
     * first.
     */

    /**
     * Returns the raw response without parsing it, so the caller interprets the status. The body
     * always asks for the "pseudonymise" version of `recordingId`, and `text` is attached only
     * when it is not null.
     */
    fun prepareReadVersionRaw(requestId: String, recordingId: String, text: JsonObject?): ServerApi.Raw {
        val body = JsonObject().apply {
            addProperty("recording", recordingId)
            addProperty("version", "pseudonymise")
            if (text != null) add("text", text)
        }
        return api.call("POST", "/api/conclave/members/me/access/requests/${enc(requestId)}/versions", body.toString())
    }

    /** Les demandes qui t'attendent. */
    fun readRequests(): Result<List<ReadRequests.Request>> =
        read(api.call("GET", "/api/conclave/members/me/access/requests"), { ReadRequests.parse(it.toString()) })


    /** L'accord, ou le refus, d'une demande de lecture. */
    fun answerReadRequest(id: String, decision: ReadRequests.Decision): Result<JsonObject> =
        read(
            api.call("POST", "/api/conclave/members/me/access/requests/${enc(id)}",
                JsonObject().apply { addProperty("decision", decision.wire) }.toString()),
        ) { it }

    /** Les demandes d'écriture dans ton espace. */
    fun writeRequests(): Result<List<WriteRequests.Batch>> =
        read(api.call("GET", "/api/conclave/members/me/access/writes"), { WriteRequests.parse(it.toString()) })

    /** L'accord, ou le refus, d'une demande d'écriture ; l'issue est lue sur la réponse brute. */
    fun answerWriteRequest(id: String, decision: WriteRequests.Decision): WriteRequests.Outcome {
        // This does not go through `read`. The status code, body and error of every response,
        // failed ones included, go to `WriteRequests.outcome`, which decides the result.
        val raw = api.call("POST", "/api/conclave/members/me/access/writes/${enc(id)}",
            JsonObject().apply { addProperty("decision", decision.wire) }.toString())
        return WriteRequests.outcome(raw.code, raw.body, raw.error)
    }

    // ====== Saisie guidée ==================================================

    /** L'état de ta boîte de jobs de texte. */
    fun texteBoite(): Result<JsonObject> = read(api.call("GET", "/api/conclave/members/me/text-jobs")) { it }

    /** Déposer le résultat scellé d'un job. */
    fun deposer(jobId: String, sealed: JsonObject): Result<JsonObject> =
        read(api.call("POST", "/api/conclave/members/me/text-jobs/${enc(jobId)}",
            JsonObject().apply { add("sealed", sealed) }.toString())) { it }

    fun keys(): Result<List<Cle>> = read(api.call("GET", "/api/conclave/members/keys"), Json::cles)

    /**
     * L'aperçu d'une version d'un enregistrement. [text] est joint
     * seulement s'il est fourni.
     */
    fun apercu(
        recordingId: String,
        version: String,
        consigne: String?,
        text: JsonObject? = null,
    ): Result<Apercu> = read(apercuRaw(recordingId, version, consigne, text), Json::apercu)

    /**
     * Sends the request but does not parse it. `apercu` chains this with the same `Json::apercu`
     * parser that `parseApercu` uses, so callers can split sending from parsing and still get the
     * same result.
     */
    fun apercuRaw(recordingId: String, version: String, consigne: String?, text: JsonObject?): ServerApi.Raw {
        val body = JsonObject().apply {
            addProperty("version", version)
            // Une consigne vide n'est pas envoyée.
            consigne?.takeIf { it.isNotBlank() }?.let { addProperty("consigne", it) }
            // `text` is added as a nested object, not as a string, and only when it is given.
            if (text != null) add("text", text)
        }
        return api.call("POST", "/api/conclave/recordings/${enc(recordingId)}/version/preview", body.toString())
    }

    fun parseApercu(raw: ServerApi.Raw): Result<Apercu> = read(raw, Json::apercu)

    // ====== Assistants MCP =================================================

    /**
     * L'écran des assistants, avec le corps brut de la réponse.
     */
    fun assistants(): Pair<Result<Assistants.Screen>, String> {
        // The body is read once. It is returned next to the parse result, so it stays available
        // even when `Assistants::screen` fails.
        val raw = api.call("GET", "/api/conclave/members/me/assistants")
        return read(raw, Assistants::screen) to raw.body.orEmpty()
    }

    fun pendingLogins(): Result<List<Assistants.Pending>> =
        read(api.call("GET", "/api/conclave/members/me/assistants/logins"), Assistants::logins)

    /**
     * `code` is the same login code that `approveLogin` and `refuseLogin` post to.
     */
    fun pendingLogin(code: String): Result<Assistants.Pending> =
        read(api.call("GET", "/api/conclave/members/me/assistants/login/${enc(code)}"),
            Assistants::pending)

    /** L'approbation d'une connexion : la portée arrive déjà scellée. */
    fun approveLogin(
        code: String,
        porteeScellee: JsonObject,
        dureeJours: Int,
        nom: String? = null,
        writes: Boolean = false,
    ): Result<JsonObject> = read(
        api.call("POST", "/api/conclave/members/me/assistants/login/${enc(code)}",
            JsonObject().apply {
                // "approuver" and "refuser" (in `refuseLogin`) are the only two decision values
                // sent to this login endpoint.
                addProperty("decision", "approuver")
                add("portee_scellee", porteeScellee)
                // The duration goes out as a JSON number of days. `nom` is sent only when given,
                // so the default null leaves it out of the body.
                addProperty("duree_jours", dureeJours)
                if (nom != null) addProperty("nom", nom)
                // L'autorisation d'écriture passe par les notes.
                if (writes) addProperty("notes", "write")
            }.toString()),
    ) { it }

    fun renameAssistant(id: String, name: String?, admin: Boolean = false): Result<JsonObject> {
        // `admin` selects the base path. For example, `renameAssistant("a1", null, true)` sends
        // PUT /api/conclave/members/assistants/a1/name with {"reset":true}.
        val path = if (admin) "/api/conclave/members/assistants/" else "/api/conclave/members/me/access/"
        val body = JsonObject().apply {
            // A null name sends `reset: true` in place of a name. The two keys are never sent
            // together.
            if (name == null) addProperty("reset", true) else addProperty("name", name)
        }
        return read(api.call("PUT", "$path${enc(id)}/name", body.toString())) { it }
    }

    // ====== Demande depuis l'assistant =====================================

    /** Un lien d'appairage pour un assistant. */
    fun createPairing(): Result<Assistants.Pairing> =
        read(api.call("POST", "/api/conclave/members/me/assistants/pairings", "{}")) {
            // When `Assistants.pairing` returns null, `error` throws an IllegalStateException with
            // "lien illisible" from inside the parser given to `read`.
            Assistants.pairing(it) ?: error("lien illisible")
        }

    /** Retirer un lien d'appairage. */
    fun cancelPairing(id: String): Result<JsonObject> =
        read(api.call("DELETE", "/api/conclave/members/me/assistants/pairings/${enc(id)}")) { it }

    /**
     * Uses the same path as `approveLogin` but sends only the decision, with no scope, duration or
     * name.
     */
    fun refuseLogin(code: String): Result<JsonObject> =
        read(api.call("POST", "/api/conclave/members/me/assistants/login/${enc(code)}",
            JsonObject().apply { addProperty("decision", "refuser") }.toString())) { it }

    /** La durée par défaut de tes autorisations. */
    fun saveDuree(jours: Int): Result<JsonObject> =
        read(api.call("PUT", "/api/conclave/members/me/assistants/settings",
            JsonObject().apply { addProperty("duree_jours", jours) }.toString())) { it }

    /** La durée maximale appliquée aux membres. */
    fun saveDureeMax(jours: Int): Result<JsonObject> =
        read(api.call("PUT", "/api/conclave/members/assistants/policy",
            JsonObject().apply { addProperty("max_jours", jours) }.toString())) { it }

    fun reads(id: String): Result<List<AssistantActivity.Batch>> =
        read(api.call("GET", "/api/conclave/members/me/access/${enc(id)}/reads"), AssistantActivity::batches)

    /** Le nombre d'ouvertures par version pour ce poste ; 0 si absent. */
    fun ouvre(id: String): Result<Map<String, Int>> =
        read(api.call("GET", "/api/conclave/members/me/access/${enc(id)}/opens")) { o ->
            val out = o.getAsJsonObject("ouvre")
            // The map always has these four keys. A missing "ouvre" object, a missing key or a
            // non-primitive value gives 0. For example, {"ouvre":{"complete":3}} gives complete=3
            // and 0 for the other three.
            listOf("complete", "filtree", "pseudonymise", "anonymise").associateWith { v ->
                (out?.get(v)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0)
            }
        }

    fun mcp(): Result<Mcp> = read(api.call("GET", "/api/conclave/members/me/mcp"), Json::mcp)

    /**
     * The parser ignores the response body and returns Unit.
     */
    fun revokeMcp(id: String): Result<Unit> =
        read(api.call("DELETE", "/api/conclave/members/me/mcp/${enc(id)}")) { }

    fun leave(): Result<Left> = read(api.call("DELETE", "/api/conclave/members/me"), Json::left)

    // ====== Authentificateurs du compte =====================================

    fun security(): Result<Security> =
        read(api.call("GET", "/api/conclave/members/me/security"), Json::security)

    /**
     * Without `replace` the body is "{}". With `replace`, it is {"replace":true}.
     */
    fun startTotp(replace: Boolean = false): Result<TotpSetup> =
        read(api.call("POST", "/api/conclave/members/me/security/totp",
            JsonObject().apply { if (replace) addProperty("replace", true) }.toString()),
            Json::totpSetup)

    /**
     * `codeBody` keeps only the digits, so "123 456" is sent as "123456". Like the other security
     * calls, the answer is parsed as a full Security state.
     */
    fun confirmTotp(code: String): Result<Security> =
        read(api.call("POST", "/api/conclave/members/me/security/totp/confirm", codeBody(code)),
            Json::security)

    fun removeTotp(code: String, confirmLast: Boolean = false): Result<Security> =
        read(api.call("POST", "/api/conclave/members/me/security/totp/remove",
            JsonObject().apply {
                // Non-digits are removed here as in `codeBody`, whereas `stepUp` only trims its
                // code. `confirm_last` is sent only when it is true.
                addProperty("code", code.filter(Char::isDigit))
                if (confirmLast) addProperty("confirm_last", true)
            }.toString()), Json::security)

    fun removePasskey(id: String, confirmLast: Boolean = false): Result<Security> {
        // A DELETE sends no body here, so the confirmation goes in the query string instead,
        // giving …/passkeys/{id}?confirm_last=1.
        val path = "/api/conclave/members/me/security/passkeys/${enc(id)}" +
            if (confirmLast) "?confirm_last=1" else ""
        return read(api.call("DELETE", path), Json::security)
    }

    /** Le step-up : confirme l'identité par un code. */
    fun stepUp(code: String): Result<Security> =
        read(api.call("POST", "/api/conclave/members/me/security/step-up",
            JsonObject().apply { addProperty("code", code.trim()) }.toString()), Json::security)

    /** De nouveaux codes de récupération. */
    fun recoveryCodes(): Result<Security> =
        read(api.call("POST", "/api/conclave/members/me/security/recovery-codes", "{}"),
            Json::security)

    /** Le lien vers le compte associé. */
    fun accountLink(): Result<AccountLink> =
        read(api.call("POST", "/api/conclave/members/me/security/account-link", "{}"),
            Json::accountLink)

    /** Le corps JSON du code, réduit à ses chiffres. */
    private fun codeBody(code: String): String =
        JsonObject().also { it.addProperty("code", code.filter(Char::isDigit)) }.toString()

    private fun sharePath(id: String) = "/api/conclave/recordings/${enc(id)}/share"
    // ── from MembresApi.3.kt ── header: class MembresApi {
    /*
     * Holds immutable data shapes for members, their keys, access keys, previews and the account link,
     * with no shared state. AccessKey is the only type with logic: two flags it recomputes on every
     * read from its own fields.
     */


    /** Une clé de chiffrement détenue par un membre. */
    data class Cle(
        val member: String,
        val name: String,
        val kid: String,
        val public: String,
        val fingerprint: String?,
        val texte: Boolean,
    )

    /** Une clé d'accès : ses ouvertures, son journal et les thèmes pour lesquels elle demande un contact. */
    data class AccessKey(
        val id: String,
        val nom: String,
        val public: String,
        val fingerprint: String,
        val status: String,
        val porteeScellee: JsonObject?,
        val ouvre: Map<String, Int>,
        val journal: List<String>,
        val superApp: Boolean = false,
        val politiquePerso: String? = null,
        /** Thèmes auxquels cette clé demande un contact. */
        val askThemes: List<String> = emptyList(),
        val askKnown: Boolean = false,
    ) {
        /**
         * Recomputed from askThemes on every read, so it always matches the list. With the default
         * empty list it is false.
         */
        val ask: Boolean
            get() = askThemes.isNotEmpty()
        /**
         * Case-sensitive exact match: "active" gives true, while "Active" or any other status
         * gives false.
         */
        val active: Boolean get() = status == "active"
    }

    /** Aperçu : disponibilité, version, motif éventuel, compteurs et contenu. */
    data class Apercu(
        val available: Boolean,
        val version: String,
        val reason: String?,
        val counts: PartageApi.Counts?,
        val doc: Contenu?,
    )

    /** Les clés d'accès et les politiques associées. */
    data class AccessKeys(
        val cles: List<AccessKey>,
        val politiques: List<Politique>,
    )

    /** Le lien externe du compte. */
    data class AccountLink(val url: String, val signedIn: Boolean)
    // ── from MembresApi.4.kt ── header: class MembresApi {
    /*
     * Member-side models for invitations, access grants, groups and invitation events, with helpers
     * that turn raw server values into display text. Invitation chooses what to scan or share by
     * falling back through its optional fields, and the companion maps version ids, codes and reasons
     * to labels through L.t.
     */

    data class Invitation(
        val code: String?, val qr: String, val expiresAt: String?,
        val link: String? = null,
        val appLink: String? = null,
        val scan: String? = null,
        val text: String? = null,
        val mail: Mail? = null,
    ) {
        /**
         * Falls back in order: non-blank scan, appLink, non-blank qr, link, then code or an empty
         * string; appLink and link are used even when blank.
         */
        val scanTarget: String get() = scan?.takeIf { it.isNotBlank() } ?: appLink ?: qr.takeIf { it.isNotBlank() } ?: link ?: code.orEmpty()
        /**
         * Non-blank text wins; otherwise a localized message is built from name and scanTarget.
         */
        fun shareText(name: String): String = text?.takeIf { it.isNotBlank() }
            ?: L.t(R.string.membres_api_invitation_rejoindre_conclave_reservee_v, name, scanTarget)
    }

    /**
     * Accès d'un membre : version, consigne, contenu, droit d'édition et commentaires.
     */
    data class Grant(
        val version: String = "complete",
        val consigne: String? = null,
        val contenu: Contenu? = null,
        val edit: Boolean = false,
        val comments: Boolean? = null,
    )

    data class Contenu(
        val title: String?,
        val summary: String?,
        val todos: List<ServerApi.Todo>,
        val segments: List<ServerApi.Segment>,
    )

    /** Groupe nommé de membres. */
    data class Group(
        val id: String,
        val name: String,
        val members: List<String>,
        val onRecording: Boolean = false,
    )

    data class Edited(val member: Member?, val message: String?)

    /** Événements d'invitation et instant serveur. */
    data class Events(val events: List<InvitationEvent>, val now: String?)

    // ── from MembresApi.5.kt ── header: class MembresApi {
    /*
     * Decodes the server's JSON about conclave members into immutable data classes. It covers members,
     * invitations and security settings such as passkeys, TOTP, recovery codes and step-up, plus the
     * results of leaving, editing and sending links. The nested Json object holds private readers that
     * turn absent, JSON-null or wrongly shaped values into null, false, 0 or empty lists. Its public
     * parsers combine those readers, add defaults and drop array entries that lack an identifying
     * field. Member then derives its display text from role and invitation fields through Roles and L.
     */


    /** Un événement d'invitation : qui, quand, par qui, et s'il s'agit d'une relance. */
    data class InvitationEvent(
        val id: String,
        val kind: String,
        val at: String,
        val name: String,
        val email: String?,
        val byName: String?,
        val again: Boolean,
    )

    data class Invited(val member: Member?, val invitation: Invitation)



    data class LinkedAccount(val provider: String, val label: String, val email: String?)

    /** Le conclave, quitté, et les membres qui y restent. */
    data class Left(
        val fellBackId: String?,
        val fellBackName: String?,
        val devicesRevoked: Int,
        val remaining: List<Remaining>,
    )

    data class TotpSetup(val secret: String, val grouped: String, val uri: String)



    data class Avatar(val initials: String, val color: String?)



    data class LinksSent(val sent: Boolean, val email: String?, val message: String?)

    object Json {

        /**
         * Trims primitives, so a number comes back as its text; absent keys, JSON null, arrays,
         * objects and blank strings all give null, which lets callers chain ?: defaults.
         */
        private fun str(o: JsonObject, key: String): String? =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

        /**
         * Missing keys and non-primitives give false; Gson parses a string primitive, so "true"
         * gives true, while a number gives false.
         */
        private fun bool(o: JsonObject, key: String): Boolean =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

        /**
         * A non-array value gives an empty list, and elements that are not objects are skipped
         * silently.
         */
        private fun objects(o: JsonObject, key: String): List<JsonObject> =
            o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?: emptyList()

        /**
         * Drops blank entries but, unlike str, does not trim the ones it keeps.
         */
        private fun strings(o: JsonObject, key: String): List<String> =
            o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.map { it.asString }?.filter { it.isNotBlank() }
                ?: emptyList()

        private fun integer(o: JsonObject, key: String): Int =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

        /**
         * The member fallen back to comes from the nested "left" object, and both of its fields
         * are null when that object is absent.
         */
        fun left(o: JsonObject): Left {
            val fellBack = o.getAsJsonObject("left")
            return Left(
                fellBackId = fellBack?.let { str(it, "id") },
                fellBackName = fellBack?.let { str(it, "name") },
                devicesRevoked = o.get("devices_revoked")
                    ?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
                // Un membre restant sans id est ignoré.
                remaining = o.getAsJsonArray("remaining")?.mapNotNull { el ->
                    val m = el.takeIf { it.isJsonObject }?.asJsonObject
                        ?: return@mapNotNull null
                    // A missing name becomes an empty string here, whereas member() falls back to
                    // the id.
                    Remaining(id = str(m, "id") ?: return@mapNotNull null, name = str(m, "name") ?: "")
                } ?: emptyList(),
            )
        }

        fun security(o: JsonObject): Security {
            val totp = o.getAsJsonObject("totp")
            val sf = o.get("second_factor")?.takeIf { it.isJsonObject }?.asJsonObject
            val codes = o.get("recovery_codes")?.takeIf { it.isJsonObject }?.asJsonObject
            val stepUp = o.get("step_up")?.takeIf { it.isJsonObject }?.asJsonObject
            fun n(k: String): Int = o.get(k)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
            // Keys without an id are dropped. A missing label becomes the localized passkey label
            // and a missing kind becomes "passkey". For example, {"totp":{"enabled":true}} yields
            // totpEnabled and removable true and everything else false, 0 or empty.
            return Security(
                passkeys = n("passkeys"),
                identities = n("identities"),
                secondFactorRequired = sf?.let { bool(it, "required") } ?: false,
                enrol = sf?.let { bool(it, "enrol") } ?: false,
                totp = totp?.let { bool(it, "enabled") } ?: false,
                enrolledAt = totp?.let { str(it, "enrolled_at") },
                protected = bool(o, "protected"),
                recoveryRemaining = codes?.let { integer(it, "remaining") } ?: 0,
                recoveryTotal = codes?.let { integer(it, "total") } ?: 0,
                recoveryShown = strings(o, "recovery_codes_shown"),
                keys = objects(o, "keys").mapNotNull { k ->
                    Key(
                        id = str(k, "id") ?: return@mapNotNull null,
                        label = str(k, "label") ?: L.t(R.string.second_factor_activity_cle_acces),
                        kind = str(k, "kind") ?: "passkey",
                        createdAt = str(k, "created_at"),
                        lastUsed = str(k, "last_used"),
                        removable = bool(k, "removable"),
                        why = str(k, "why"),
                        last = bool(k, "last"),
                    )
                },
                accounts = objects(o, "accounts").mapNotNull { a ->
                    val provider = str(a, "provider") ?: return@mapNotNull null
                    // The label falls back to the provider string, so {"provider":"google"} is
                    // shown as "google"; entries without a provider were skipped just above.
                    LinkedAccount(
                        provider = provider,
                        label = str(a, "label") ?: provider,
                        email = str(a, "email"),
                    )
                },
                linkable = strings(o, "linkable"),
                // Retirable seulement si le TOTP est actif et que le serveur ne
                // l'interdit pas explicitement.
                totpRemovable = totp?.let { bool(it, "enabled") && (!it.has("removable") || bool(it, "removable")) } ?: false,
                totpWhy = totp?.let { str(it, "why") },
                required = str(o, "required"),
                totpLast = totp?.let { bool(it, "last") } ?: false,
                stepUpRequired = stepUp?.let { bool(it, "required") } ?: false,
                stepUpMethods = stepUp?.let { strings(it, "methods") } ?: emptyList(),
                lastWarning = str(o, "last_warning"),
            )
        }

        /** Décode le corps d'un refus ; un corps illisible donne un refus vide. */
        fun refusal(body: String?): Refusal {
            // A null body is parsed as an empty string. runCatching catches every parse failure,
            // empty input and non-object top level, and each of these returns the empty refusal.
            val o = runCatching { JsonParser.parseString(body ?: "").asJsonObject }
                .getOrNull() ?: return Refusal(false, emptyList(), false)
            return Refusal(
                stepUp = bool(o, "step_up_required"),
                methods = strings(o, "methods"),
                confirmLast = bool(o, "confirm_last"),
            )
        }

        /**
         * A missing or blank url throws IllegalStateException with the message "url"; signedIn
         * defaults to false.
         */
        fun accountLink(o: JsonObject): AccountLink =
            AccountLink(
                url = str(o, "url") ?: throw IllegalStateException("url"),
                signedIn = bool(o, "signed_in"),
            )

        /**
         * Arguments are evaluated in written order, so secret has already thrown if absent; the !!
         * on the grouped fallback therefore reuses a value known to exist.
         */
        fun totpSetup(o: JsonObject): TotpSetup =
            TotpSetup(
                secret = str(o, "secret") ?: throw IllegalStateException("secret"),
                grouped = str(o, "grouped") ?: str(o, "secret")!!,
                uri = str(o, "uri") ?: throw IllegalStateException("uri"),
            )

        /**
         * Splits on spaces, hyphens, straight and typographic apostrophes and periods, then keeps
         * only pieces that start with a letter. "Jean-Luc d'Arcy" gives Jean, Luc, d and Arcy, so
         * the result is "JA". "Marie" gives "M", and a name such as "42" gives "?".
         */
        fun initials(name: String): String {
            val words = name.split(' ', '-', '\'', '’', '.').filter { it.isNotEmpty() && it[0].isLetter() }
            if (words.isEmpty()) return "?"
            val a = words.first().take(1)
            val b = if (words.size > 1) words.last().take(1) else ""
            // Uses Locale.ROOT so the uppercasing does not change with the device's language.
            return (a + b).uppercase(Locale.ROOT)
        }

        /**
         * Initials sent by the server take precedence over those computed from the name, and the
         * color stays null unless the server sends one.
         */
        private fun avatar(o: JsonObject, name: String): Avatar {
            val av = o.get("avatar")?.takeIf { it.isJsonObject }?.asJsonObject
            return Avatar(
                initials = av?.let { str(it, "initials") } ?: initials(name),
                color = av?.let { str(it, "color") },
            )
        }

        /** La fiche telle que le serveur la rend après l'enregistrement, et son
         *  message. */
        fun edited(o: JsonObject): Edited = Edited(
            member = o.get("member")?.takeIf { it.isJsonObject }?.asJsonObject?.let { member(it) },
            message = str(o, "message"),
        )

        /**
         * Returns null when the id is missing, so callers must handle a fiche that could not be
         * used.
         */
        fun member(o: JsonObject): Member? {
            val id = str(o, "id") ?: return null
            // The name falls back to the id, and role and status default to "membre" and "actif".
            val name = str(o, "name") ?: id
            val inv = o.get("invitation")?.takeIf { it.isJsonObject }?.asJsonObject
            return Member(
                id = id,
                name = name,
                email = str(o, "email"),
                role = str(o, "role") ?: "membre",
                status = str(o, "status") ?: "actif",
                avatar = avatar(o, name),
                joinedAt = str(o, "joined_at"),
                invitationState = inv?.let { str(it, "state") },
                invitationExpires = inv?.let { str(it, "expires_at") },
                devices = o.get("devices")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt,
                keyUsed = inv?.get("key_used")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                    ?.asBoolean,
                emailEditable = bool(o, "email_editable"),
            )
        }

        /**
         * The arguments are positional, in the order sent, email, message; a missing sent flag
         * reads as false.
         */
        fun linksSent(o: JsonObject): LinksSent =
            LinksSent(bool(o, "sent"), str(o, "email"), str(o, "message"))
        // ── Json parsers from MembresApi.6.kt ──




    /**
     * A key is dropped unless it has both "id" and "public". A policy is dropped unless it has
     * "id".
     */
    fun accessKeys(o: JsonObject) = AccessKeys(
        objects(o, "cles").mapNotNull { k ->
            val ouvre = k.get("ouvre")?.takeIf { it.isJsonObject }?.asJsonObject?.let { ou ->
                listOf("complete", "filtree", "pseudonymise", "anonymise")
                    .associateWith { s -> ou.get(s)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0 }
            } ?: emptyMap()
            /**
             * A journal line joins the first ten characters of "at" with "what", "recording" and
             * "detail" using " · ", and missing parts are skipped. The personal policy becomes
             * "nom : texte" through L.colon when both are present, the single value when only one
             * is, and "" when the object holds neither.
             */
            AccessKey(
                id = str(k, "id") ?: return@mapNotNull null,
                nom = str(k, "nom") ?: L.t(R.string.membres_api_cle_dacces),
                public = str(k, "public") ?: return@mapNotNull null,
                fingerprint = str(k, "fingerprint") ?: "",
                status = str(k, "status") ?: "",
                porteeScellee = k.get("portee_scellee")?.takeIf { it.isJsonObject }
                    ?.asJsonObject,
                ouvre = ouvre,
                journal = objects(k, "journal").map { j ->
                    listOfNotNull(
                        str(j, "at")?.take(10),
                        str(j, "what"),
                        str(j, "recording"),
                        str(j, "detail"),
                    ).joinToString(" · ")
                },
                superApp = bool(k, "super_app"),
                politiquePerso = k.get("politique_perso")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { p ->
                        listOfNotNull(str(p, "nom"), str(p, "texte"))
                            .let { if (it.size == 2) L.colon(it[0], it[1]) else it.joinToString("") }
                    },
                // Les thèmes du wording : la liste de noms.
                askThemes = ReadRequests.askThemes(k),
                askKnown = ReadRequests.askKnown(k),
            )
        },
        objects(o, "politiques").mapNotNull { p ->
            Politique(
                id = str(p, "id") ?: return@mapNotNull null,
                nom = str(p, "nom") ?: "",
                prompt = str(p, "prompt") ?: "",
                themes = strings(p, "themes"),
                version = p.get("version")?.takeIf { it.isJsonPrimitive }?.asInt ?: 1,
                setBy = str(p, "set_by"),
                since = str(p, "since"),
            )
        },
    )

    /** Les ouvertures par portée, en mots. */
    fun ouvreTexte(ouvre: Map<String, Int>): String {
        // Maps the four scope ids sent in "ouvre" to their localized labels.
        val labels = mapOf(
            "complete" to L.t(R.string.access_keys_complete), "filtree" to L.t(R.string.membres_api_filtree_par_politique),
            "pseudonymise" to L.t(R.string.access_keys_pseudonymisee), "anonymise" to L.t(R.string.access_keys_anonymisee)
        )
        // Only scopes with a positive count are listed, in the map's order. For example,
        // {complete=2, filtree=0, anonymise=1} gives "2 <complete label>, 1 <anonymised label>".
        // An empty or all-zero map yields the "nothing opened yet" string.
        return ouvre.filterValues { it > 0 }
            .map { (s, n) -> "$n ${labels[s]}" }
            .let { if (it.isEmpty()) L.t(R.string.membres_api_nouvre_encore_rien) else it.joinToString(", ") }
    }

    /** Les clés publiques des membres, avec ou sans texte. */
    fun cles(o: JsonObject) = objects(o, "cles").mapNotNull { k ->
        Cle(
            member = str(k, "member") ?: return@mapNotNull null,
            name = str(k, "name") ?: return@mapNotNull null,
            kid = str(k, "kid") ?: return@mapNotNull null,
            public = str(k, "public") ?: return@mapNotNull null,
            fingerprint = str(k, "fingerprint"),
            texte = bool(k, "texte"),
        )
    }


    /**
     * An event needs both "id" and "kind"; at and name default to "". now is the server's clock,
     * taken from the top level.
     */
    fun events(o: JsonObject) = Events(
        objects(o, "events").mapNotNull { e ->
            InvitationEvent(
                id = str(e, "id") ?: return@mapNotNull null,
                kind = str(e, "kind") ?: return@mapNotNull null,
                at = str(e, "at") ?: "",
                name = str(e, "name") ?: "",
                email = str(e, "email"),
                byName = str(e, "by_name"),
                again = bool(e, "again"),
            )
        },
        now = str(o, "now"),
    )


    /**
     * A null payload gives a count of 0 and a total of "0.00". A primitive total_ttc is kept as
     * Gson's string form, so a numeric 12.5 becomes "12.5" with no padding.
     */
    fun facturation(payload: JsonObject?): MembresActivity.Facturation {
        if (payload == null) return MembresActivity.Facturation(0, "0.00")
        val raw = payload.get("total_ttc")
        return MembresActivity.Facturation(
            // Sans champ, le compte vaut zéro.
            count = payload.get("count")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            // Le total reste une chaîne.
            total = raw?.takeIf { it.isJsonPrimitive }?.asString ?: payload.get("total_ttc")
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
                ?.let { "%.2f".format(it) } ?: "0.00",
        )
    }

    fun members(o: JsonObject) = Members(
        me = str(o, "me"),
        admin = bool(o, "admin"),
        members = objects(o, "members").mapNotNull(::member),
    )


    /**
     * A response without an "invitation" object throws IllegalArgumentException, so callers must
     * expect a failure here as well as from invitation's check.
     */
    fun invited(o: JsonObject) = Invited(
        member = o.getAsJsonObject("member")?.let(::member),
        invitation = invitation(o.getAsJsonObject("invitation") ?: throw IllegalArgumentException("invitation")),
    )

    /**
     * qr defaults to "". The require call throws IllegalArgumentException with a localized message
     * when scanTarget is blank. Because scanTarget uses ?:, only a null scan falls through: scan
     * "" with a link gives a blank target and throws.
     */
    fun invitation(o: JsonObject) = Invitation(
        code = str(o, "code"),
        qr = str(o, "qr") ?: "",
        expiresAt = str(o, "expires_at"),
        link = str(o, "link"),
        appLink = str(o, "app_link"),
        scan = str(o, "scan"),
        text = str(o, "text"),
        mail = o.get("mail")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            // A missing "sent" comes back from bool as whatever that helper yields for an absent
            // field.
            Mail(sent = bool(it, "sent"), error = str(it, "error"))
        },
    ).also { require(it.scanTarget.isNotBlank()) { L.t(R.string.membres_api_invitation_sans_lien) } }

    // ── le partage d'un enregistrement ──
    fun sharing(o: JsonObject) = Sharing(
        recordingId = str(o, "recording_id") ?: "",
        owner = o.get("owner")?.takeIf { it.isJsonObject }?.asJsonObject?.let { w ->
            str(w, "id")?.let { ServerApi.Owner(it, str(w, "name") ?: it) }
        },
        mine = bool(o, "mine"),
        canShare = bool(o, "can_share"),
        conclave = bool(o, "conclave"),
        members = objects(o, "members").mapNotNull { s ->
            val id = str(s, "id") ?: return@mapNotNull null
            // The name falls back to the id. version defaults to "complete", the richest level.
            val name = str(s, "name") ?: id
            Shared(
                id = id,
                name = name,
                avatar = avatar(s, name),
                at = str(s, "at"),
                version = str(s, "version") ?: "complete",
                edit = bool(s, "edit"),
            )
        },
        suggestions = objects(o, "suggestions").mapNotNull { s ->
            val id = str(s, "id") ?: return@mapNotNull null
            val name = str(s, "name") ?: id
            // reason defaults to "membre" when the server gives none.
            Suggestion(id, name, avatar(s, name), str(s, "reason") ?: "membre")
        }.let { sugg ->
            val deja = objects(o, "members").mapNotNull { str(it, "id") }.toSet()
            // Drops suggestions already shared with. For example, members [a, b] and suggestions
            // [b, c] give [c]. A member entry without an id adds nothing to the set.
            sugg.filter { it.id !in deja }
        },
        links = integer(o, "links"),
        conclaveVersion = str(o, "conclave_version"),
        versions = objects(o, "versions").mapNotNull { v ->
            val id = str(v, "id") ?: return@mapNotNull null
            // A missing label comes from versionLabel. If no usable version remains, either
            // because "versions" is absent or because every entry lacks an id, DEFAULT_VERSIONS is
            // used.
            Version(id, str(v, "label") ?: versionLabel(id))
        }.ifEmpty { DEFAULT_VERSIONS },
        sealed = bool(o, "sealed"),
        groups = objects(o, "groups").mapNotNull { g ->
            Group(
                id = str(g, "id") ?: return@mapNotNull null,
                name = str(g, "name") ?: (str(g, "id") ?: ""),
                members = strings(g, "members"),
                onRecording = bool(g, "on_recording"),
            )
        },
    )

    fun contenu(o: JsonObject) = Contenu(
        title = str(o, "title"),
        summary = str(o, "summary"),
        todos = objects(o, "todos").mapNotNull {
            ServerApi.Todo(str(it, "text") ?: return@mapNotNull null, str(it, "owner"), str(it, "due"))
        },
        segments = objects(o, "segments").mapIndexedNotNull { i, s ->
            ServerApi.Segment(s.get("start")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0, str(s, "speaker"), str(s, "text") ?: return@mapIndexedNotNull null, i)
        },
    )

    /** L'inverse de [contenu]. */
    fun contenuJson(c: Contenu) = JsonObject().apply {
        // A null title or summary is left out rather than written as JSON null, which contenu
        // reads back as null.
        c.title?.let { addProperty("title", it) }
        c.summary?.let { addProperty("summary", it) }
        add("todos", JsonArray().apply {
            c.todos.forEach { t ->
                add(JsonObject().apply {
                    addProperty("text", t.text)
                    t.owner?.let { addProperty("owner", it) }
                    t.due?.let { addProperty("due", it) }
                })
            }
        })
        add("segments", JsonArray().apply {
            c.segments.forEach { s ->
                add(JsonObject().apply {
                    // The segment's index is not written, so reading the result back through
                    // contenu numbers segments by their array order.
                    addProperty("start", s.start)
                    s.speaker?.let { addProperty("speaker", it) }
                    addProperty("text", s.text)
                })
            }
        })
    }
        // ── Json parsers from MembresApi.7.kt ──
        // La carte d'un droit : `edit` seulement pour la version "complete",
        // `consigne` seulement si elle n'est pas vide.
        private fun grantJson(g: Grant, id: String? = null): JsonObject =
            JsonObject().apply {
                if (id != null) addProperty("id", id)
                addProperty("version", g.version)
                // For example, `edit` true with version "pseudonymise" writes no `edit` key at
                // all.
                if (g.edit && g.version == "complete") addProperty("edit", true)
                // A consigne of only spaces is dropped like a null one.
                g.consigne?.takeIf { it.isNotBlank() }?.let { addProperty("consigne", it) }
                // Null fields are left out rather than written as JSON null.
                g.contenu?.let { add("contenu", contenuJson(it)) }
                g.comments?.let { addProperty("comments", it) }
            }

        // `conclave` : false pour retirer la part du conclave, sinon son droit ;
        // `add`/`remove` : les droits des membres à ajouter ou à retirer.
        fun updateBody(
            toConclave: Grant?,
            conclaveOff: Boolean,
            toMembers: Map<String, Grant>,
            remove: List<String>,
        ): JsonObject = JsonObject().apply {
            // `conclaveOff` wins: if it is true and `toConclave` is also given, only false is
            // sent. If neither is set, the `conclave` key is absent.
            when {
                conclaveOff -> addProperty("conclave", false)
                toConclave != null -> add("conclave", grantJson(toConclave))
            }
            // Empty inputs leave out the `add` and `remove` keys.
            if (toMembers.isNotEmpty()) add("add", JsonArray().apply {
                // Each member card carries its map key as `id`.
                for ((id, g) in toMembers) add(grantJson(g, id))
            })
            if (remove.isNotEmpty()) add("remove", JsonArray().apply { for (h in remove) add(h) })
        }

        /**
         * {"doc":{}} gives opened true. {"available":false,"doc":{}} gives opened false, and its
         * doc is not parsed.
         */
        fun apercu(o: JsonObject): Apercu {
            // sans `available`, un `doc` présent vaut ouvert
            val opened = o.get("available")?.takeIf { it.isJsonPrimitive }?.asBoolean
                ?: (o.get("doc") != null)
            // The version defaults to "pseudonymise", and the doc is read only when it is an
            // object and the apercu is opened.
            return Apercu(
                opened,
                str(o, "version") ?: "pseudonymise",
                str(o, "reason"),
                systems.belvivio.app.partage.Json.counts(o),
                o.get("doc")?.takeIf { it.isJsonObject && opened }?.asJsonObject?.let { contenu(it) },
            )
        }

        /**
         * Returns null without an `id`, so `mcp` drops such entries and `mcpCreated` leaves
         * `device` null. A missing name shows the id instead.
         */
        private fun mcpToken(o: JsonObject): McpToken? {
            val id = str(o, "id") ?: return null
            return McpToken(id, str(o, "name") ?: id, str(o, "created_at"), str(o, "revoked_at"))
        }

        /**
         * A missing `url` becomes an empty string.
         */
        fun mcp(o: JsonObject): Mcp = Mcp(
            url = str(o, "url").orEmpty(),
            steps = strings(o, "steps"),
            tokens = objects(o, "tokens").mapNotNull(::mcpToken),
        )

        // `token` est obligatoire.
        fun mcpCreated(o: JsonObject): McpCreated = McpCreated(
            str(o, "url").orEmpty(),
            strings(o, "steps"),
            str(o, "token") ?: throw IllegalArgumentException("token"),
            str(o, "command"),
            o.get("device")?.takeIf { it.isJsonObject }?.asJsonObject?.let(::mcpToken),
        )
    }
    // ── from MembresApi.6.kt ── header: class MembresApi internal constructor(private val api: ServerApi) {
    /*
     * Turns the server's JSON objects into Kotlin values for members, invitations, access keys and
     * policies, invitation events, billing, a recording's sharing state and its content, and turns
     * content back into JSON. All the parsers live in MembresApi.Json and read fields through the str,
     * bool, int, strings, objects and avatar helpers. Inside lists, an entry that lacks a required
     * field is dropped by returning null from mapNotNull, and optional fields fall back to defaults.
     * The companion supplies the four sharing versions and their labels, which L.t resolves from
     * string resources.
     */
    // (top-level in MembresApi.6.kt)


/**
 * The parsers in Json and the companion's version data are reached statically; neither reads the
 * api field.
 */
  /**
   * Stateless: each function reads one JsonObject and builds new values, so calls can be made in
   * any order.
   */

  /**
   * DEFAULT_VERSIONS resolves its labels once, when the companion is initialized, whereas
   * versionLabel calls L.t on every use.
   */


    // ── from MembresApi.7.kt ── header: class MembresApi {
    /*
     * Defines the member-related values exchanged with the server and, in `Json`, converts them to and
     * from Gson trees. `updateBody` builds a request body from grants, adding only the keys that carry
     * something. `apercu`, `mcp` and `mcpCreated` read response objects. Missing or wrongly typed
     * fields fall back to null, empty or default values, except the required token in `mcpCreated`.
     */



    /** Une clé : qui l'a, quand elle a servi, et si l'on peut l'enlever. */
    data class Key(
        val id: String,
        val label: String,
        val kind: String,
        val createdAt: String?,
        val lastUsed: String?,
        val removable: Boolean,
        val why: String?,
        val last: Boolean = false,
    )

    /** Son intégration MCP : l'URL, les étapes et ses tokens. */
    data class Mcp(val url: String, val steps: List<String>, val tokens: List<McpToken>)


    /** Un envoi de mail qui a pu échouer. */
    data class Mail(val sent: Boolean, val error: String?)

    /**
     * Stateless helpers, so their calls may come in any order.
     */
    // ── from MembresApi.8.kt ── header: object MembresApi {
    /*
     * Plain data classes for a member list, access tokens and policies, where each member's admin,
     * active, invited and revoked flags are derived from its role and status strings.
     */

    data class Member(val id: String, val name: String, val email: String?, val role: String, val status: String, val avatar: Avatar, val joinedAt: String?, val invitationState: String? = null, val invitationExpires: String? = null, val devices: Int? = null, val keyUsed: Boolean? = null, val emailEditable: Boolean = false) {
        /**
         * True only when the role is exactly the lowercase string "admin", whatever the status.
         */
        val admin get() = role == "admin"
        /**
         * Status flags use exact string equality, so a status that differs in accents or case
         * leaves all three false.
         */
        val active get() = status == "actif"
        val invited get() = status == "invité"
        val revoked get() = status == "révoqué"
        val isLead: Boolean get() = role == Roles.LEAD
        val canInvite: Boolean get() = Roles.canInvite(role)
        val gateSummary: String? get() {
            if (invitationState != "pending") return null
            if (invitationExpires == null) return L.t(R.string.membres_invitee_en_attente)
            return if (invitationExpires.contains(' ')) L.t(R.string.membres_invitation_attente_expire_format, invitationExpires) else L.t(R.string.membres_invitee_attente_expire_format, invitationExpires)
        }
    }
    data class Members(val me: String?, val admin: Boolean, val members: List<Member>)
    data class McpToken(val id: String, val name: String, val createdAt: String?, val revokedAt: String?)
    data class McpCreated(val url: String, val steps: List<String>, val token: String, val command: String?, val device: McpToken?)
    data class Politique(val id: String, val nom: String, val prompt: String, val themes: List<String>, val version: Int, val setBy: String?, val since: String?)
    data class PolitiqueAdmin(val p: Politique, val active: Boolean, val filtrees: Int)
    // ── from MembresApi.9.kt ── header: class MembresApi {
    /*
     * Defines plain data carriers for member-account replies: a generic result that holds either a
     * value or an error with its HTTP status, a refusal describing step-up demands, a remaining entry,
     * and a security snapshot. Result derives availability from its status code alone, so Result(code
     * = 403).unavailable is true, while the default code 0 gives false.
     */

    /**
     * A refusal: whether a step-up re-proof is asked for, the methods that
     * may clear it, and the confirmLast flag.
     */
    data class Refusal(
        val stepUp: Boolean,
        val methods: List<String>,
        val confirmLast: Boolean,
    )

    /**
     * A remaining entry: its id and name.
     */
    data class Remaining(val id: String, val name: String)

    /**
     * A reply's result: its [value], or its [error], status [code] and
     * [errorBody].
     */
    data class Result<T>(
        val value: T? = null,
        val error: String? = null,
        val code: Int = 0,
        val errorBody: String? = null,
    ) {
        /**
         * Whether the reply came back as a 404 or a 403.
         */
        val unavailable: Boolean get() = code == 404 || code == 403
    }

    /**
     * The security state: passkey and identity counts, the TOTP state, the
     * attached [keys] and linked [accounts], the [linkable] providers, the
     * recovery-code facts and the step-up flags.
     *
     * [totpRemovable] defaults to [totp].
     */
    data class Security(
        val passkeys: Int,
        val identities: Int,
        val totp: Boolean,
        val enrolledAt: String?,
        val protected: Boolean,
        val keys: List<Key> = listOf(),
        val accounts: List<LinkedAccount> = listOf(),
        val linkable: List<String> = listOf(),
        val totpRemovable: Boolean = totp,
        val totpWhy: String? = null,
        val required: String? = null,
        val totpLast: Boolean = false,
        val secondFactorRequired: Boolean = false,
        val enrol: Boolean = false,
        val recoveryRemaining: Int = 0,
        val recoveryTotal: Int = 0,
        val recoveryShown: List<String> = listOf(),
        val stepUpRequired: Boolean = false,
        val stepUpMethods: List<String> = listOf(),
        val lastWarning: String? = null,
    )

    // ── from MembresApi.10.kt ── header: class MembresApi() {
    /*
     * Data models describing the sharing state of one recording. Sharing holds the owner, the members,
     * suggested people, a link count and the available versions. Sharing.label looks a version id up
     * in its own list first and only then falls back to versionLabel.
     */

  // ===== Modèles Partage =====

  data class Sharing(
    val recordingId: String,
    val owner: ServerApi.Owner?,
    val mine: Boolean,
    val canShare: Boolean,
    val conclave: Boolean,
    val members: List<MembresApi.Shared>,
    val suggestions: List<MembresApi.Suggestion>,
    val links: Int,
    val conclaveVersion: String? = null,
    val versions: List<MembresApi.Version> = MembresApi.DEFAULT_VERSIONS,
    val sealed: Boolean = false,
    val groups: List<MembresApi.Group> = emptyList(),
  ) {

    // Libellé d'une version par son id (liste connue du serveur, repli sur versionLabel).
    fun label(version: String): String = versions.firstOrNull { it.id == version }?.label ?: MembresApi.versionLabel(version)
  }

  /**
   * Unless the constructor says otherwise, each member gets the "complete" version and no edit
   * right.
   */
  data class Shared(
    val id: String,
    val name: String,
    val avatar: MembresApi.Avatar,
    val at: String?,
    val version: String = "complete",
    val edit: Boolean = false,
  )

  data class Suggestion(val id: String, val name: String, val avatar: MembresApi.Avatar, val reason: String)


  /**
   * Sharing.label matches these ids against a member's version string.
   */
  data class Version(val id: String, val label: String)
}
