/*
 * Wraps the member endpoints of the shared ServerApi: each method builds a path, and a JSON body
 * where needed, then sends it through `api.call`. Most methods pass the returned Raw to `read`
 * together with a parser, either from Json, ReadRequests, Assistants or AssistantActivity, or the
 * identity `{ it }` that keeps the JsonObject as is. A few methods instead return the Raw itself
 * or read its fields directly, so the caller decides how to handle the response. No state is kept
 * between calls apart from the `api` instance, and each id placed in a path goes through `enc`
 * first.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import java.net.URLEncoder
import systems.belvivio.app.ServerApi

/**
 * L'API membre, sur le [ServerApi] commun.
 */
class MembresApi(private val api: ServerApi) {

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
        read(api.call("GET", "/api/conclave/members/me/access/requests"), ReadRequests::parse)


    /** L'accord, ou le refus, d'une demande de lecture. */
    fun answerReadRequest(id: String, decision: ReadRequests.Decision): Result<JsonObject> =
        read(
            api.call("POST", "/api/conclave/members/me/access/requests/${enc(id)}",
                JsonObject().apply { addProperty("decision", decision.wire) }.toString()),
        ) { it }

    /** Les demandes d'écriture dans ton espace. */
    fun writeRequests(): Result<List<WriteRequests.Batch>> =
        read(api.call("GET", "/api/conclave/members/me/access/writes"), WriteRequests::parse)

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

    fun keys(): Result<List<Cle>> = read(api.call("GET", "/api/conclave/members/keys"), Json::keys)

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
        return read(raw, Assistants::screen) to raw.body
    }

    fun pendingLogins(): Result<List<Assistants.Pending>> =
        read(api.call("GET", "/api/conclave/members/me/assistants/logins"), Assistants::pendings)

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
        read(api.call("GET", "/api/conclave/members/me/access/${enc(id)}/reads"), AssistantActivity::parse)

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
    /**
     * Encodes each value before it is placed into a path, so a '/', '?' or '#' inside an id cannot
     * change the route. For example, "a/b" becomes "a%2Fb".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
