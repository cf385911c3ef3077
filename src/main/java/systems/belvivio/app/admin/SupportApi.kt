/*
 * Talks to the server's support endpoints and turns each raw reply into a Result holding the
 * parsed support state, an error text and the HTTP code. Unsigned actions post straight to their
 * path. Ask, accept and extend go through signed, which first fetches a draft, signs its message
 * with the seed supplied to the constructor, then posts the action with the signature. The call
 * and seed functions are injected so the transport and key source can be swapped; the Context
 * constructor builds them from app settings and the audio key vault.
 */
package systems.belvivio.app.admin

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.audio.AudioKeyVault

/**
 * Pont vers le soutien du serveur Conclave : les erreurs du serveur reviennent
 * dans un `Result` porteur d'état.
 *
 * La signature se fait ICI, sur l'appareil, avec la graine de signature du
 * coffre audio : le serveur ne reçoit que le brouillon signé.
 */
class SupportApi(private val call: (method: String, path: String, body: String?) -> ServerApi.Raw,
                  private val seed: () -> ByteArray?) {
    constructor(api: ServerApi, seed: () -> ByteArray?) : this(
        { method, path, body -> api.call(method, path, body) }, seed
    )
    constructor(context: Context) : this(
        AppSettings(context).let { ServerApi(it.baseUrl, it.deviceToken) },
        { AudioKeyVault(context).signingSeed() }
    )

    data class Result(
        val state: Support.State? = null,
        val error: String? = null,
        /** Code HTTP de la réponse ; 404 ou 403 rendent [unavailable] vrai. */
        val code: Int = 0,
    ) {
        val unavailable: Boolean get() = code == 404 || code == 403
    }

    private fun read(r: ServerApi.Raw): Result {
        val parsed = Support.parse(r.body)
        // On a server error the state is still parsed from the body when possible, and the message
        // prefers the server's own error text from body or errorBody over the generic transport
        // error.
        if (r.error != null) return Result(parsed, Support.error(r.body ?: r.errorBody) ?: r.error, r.code)
        return if (parsed != null) Result(parsed, code = r.code)
        else Result(error = L.t(R.string.server_api_reponse_conclave_illisible), code = r.code)
    }

    fun state(): Result = read(call("GET", "/api/conclave/support", null))

    /**
     * Arme une demande de soutien. [level] est signé avec la note et les
     * heures.
     */
    fun ask(note: String, hours: Int, level: String = "service"): Result =
        signed("ask", "note" to note, "hours" to Support.hoursFor(level, hours),
            "level" to level)

    fun accept(id: String, hours: Int, level: String = "service"): Result =
        signed("accept", "request" to id,
            "hours" to Support.hoursFor(level, hours), "level" to level)

    fun decline(id: String): Result =
        read(call("POST", "/api/conclave/support/decline",
            JsonObject().apply { addProperty("request", id) }.toString()))

    /** Ferme le soutien en cours ; cette action n'est pas signée. */
    fun close(): Result = read(call("POST", "/api/conclave/support/close", "{}"))

    fun extend(hours: Int): Result = signed("extend", "hours" to hours)

    /**
     * Demande un brouillon au serveur, signe son message avec la graine de
     * l'appareil puis envoie l'action accompagnée du brouillon et de la signature.
     */
    private fun signed(action: String, vararg params: Pair<String, Any>): Result {
        val draft = call("POST", "/api/conclave/support/draft",
            JsonObject().apply {
                addProperty("action", action)
                // Only Number and String values are written; a value of any other type is skipped
                // without error.
                params.forEach { (k, v) -> when (v) {
                    is Number -> addProperty(k, v)
                    is String -> addProperty(k, v)
                } }
            }.toString())
        if (draft.error != null) return read(draft)
        val d = runCatching { JsonParser.parseString(draft.body ?: "").asJsonObject }.getOrNull()
        val manifest = d?.str("draft")
        // The message comes base64url encoded; if decoding throws, msg becomes null and the reply
        // is treated as unreadable.
        val msg = d?.str("message")?.let { runCatching { Approvals.unb64u(it) }.getOrNull() }
        if (manifest == null || msg == null)
            return Result(error = L.t(R.string.server_api_reponse_conclave_illisible), code = draft.code)
        // A missing seed yields code 0, so unavailable stays false for this error.
        val sk = seed() ?: return Result(error = L.t(R.string.support_cle_absente))
        val (sigPub, sig) = try {
            Approvals.signingPublic(sk) to Approvals.sign(sk, msg)
        } finally { sk.fill(0) }
        return read(call("POST", "/api/conclave/support/$action", JsonObject().apply {
            params.forEach { (k, v) -> when (v) {
                is Number -> addProperty(k, v); is String -> addProperty(k, v)
            } }
            // The same params sent for the draft are sent again, plus the draft text, the signer's
            // public key and the signature.
            addProperty("draft", manifest); addProperty("signer", sigPub); addProperty("sig", sig)
        }.toString()))
    }

    /**
     * Returns null when the key is absent or holds an object, an array or JSON null rather than a
     * primitive.
     */
    private fun JsonObject.str(k: String) = (get(k) as? JsonElement)?.takeIf { it.isJsonPrimitive }?.asString
}
