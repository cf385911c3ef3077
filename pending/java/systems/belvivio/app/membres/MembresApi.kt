/*
 * Wraps the server's member, sharing, access-key and token endpoints in one client that builds a
 * JSON request body, sends it through the ServerApi it holds, and turns the reply into a typed
 * Result. Most methods pass the raw reply to read together with a parse function. read either
 * forwards the server's error or parses the body, so callers only ever inspect a Result. The few
 * methods that return ServerApi.Raw skip read and leave status and body handling to the caller.
 * The methods share no state beyond the ServerApi instance, so they can be called in any order.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Client de l'API de gestion des membres d'un espace. Une réponse illisible ou en erreur est rendue
 * sous forme de [Result] portant le message d'erreur.
 */
class MembresApi(
    private val api: ServerApi,
) {
    /** Établi depuis les paramètres (adresse + jeton de l'appareil). */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /**
     * read fills either value or error, never both. code and errorBody carry the server's values
     * only when the server reported an error. A parse failure leaves code at 0, which tells it
     * apart from an HTTP failure.
     */
    data class Result<T>(val value: T? = null, val error: String? = null, val code: Int = 0, val errorBody: String? = null)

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
        // For example, the id "m 1" gives "/api/conclave/members/m+1/invitation" after enc.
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
     * enc uses form encoding, so a space becomes "+" and a slash becomes "%2F": "a b/c" gives
     * "a+b%2Fc".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /**
     * Members, Events and the other reply types hold only what their parse functions fill in; they
     * have no behaviour of their own.
     */
    class Members(val members: List<Member>, val self: String)
    class Member(
        val id: String,
        val name: String,
        val email: String,
        val role: String,
        val status: String,
        val invitedAt: String,
        val pendingToken: String,
    )
    /**
     * warning is the only nullable field of an invitation reply.
     */
    class Invited(val id: String, val pendingToken: String, val attachment: String, val warning: String?)
    class Edited(val member: Member, val pendingToken: String, val attachment: String?)
    class LinksSent(val sentAt: String, val archiveUrl: String, val pinUrl: String)
    /**
     * auto is nullable, while conclave, policies and members are always present in a parsed
     * sharing.
     */
    class Sharing(
        val auto: String?,
        val conclave: Boolean,
        val policies: List<String>,
        val members: List<SharedMember>,
    )
    /**
     * cles lists the keys held for this member within the sharing.
     */
    class SharedMember(val id: String, val name: String, val active: Boolean, val cles: List<String>)
    /**
     * last is returned alongside the events, so a caller can pass it back as since on the next
     * events call.
     */
    class Events(val events: List<PendingEvent>, val last: String)
    class PendingEvent(
        val id: String,
        val at: String,
        val kind: String,
        val name: String,
        val email: String,
        val role: String,
        val pendingToken: String,
    )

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

        /** Les versions proposées par défaut, avec leur libellé traduit. */
        private val DEFAULT_VERSIONS = listOf(
            Version("complete", L.t(R.string.access_keys_complete)),
            Version("pseudonymise", L.t(R.string.access_keys_pseudonymisee)),
            Version("anonymise", L.t(R.string.access_keys_anonymisee)),
            Version("personnalisee", L.t(R.string.membres_api_personnalisee)),
        )
    }
}
