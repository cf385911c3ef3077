/*
 * Reads, merges and republishes the vault's encrypted lexicon through the Conclave server API. The
 * lexicon has a sealed current block plus separately sealed parts, and both are opened with this
 * phone's private key. Reading merges any readable parts into the current text. Writing seals the
 * text for every vault reader and sends the version it started from, so a conflicting edit comes
 * back as 409. The private key is zeroed after each read, even when opening fails.
 */
package systems.belvivio.app.notes

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.audio.AudioEnvelope

/**
 * Workflow mobile du lexique chiffré du coffre.
 */
class CoffreLexiqueFlow(context: Context) {
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    /**
     * Builds a fresh client on every call, so changes to the base URL or device token apply to the
     * next request.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * Prefers the server's error body, then the transport error, then the generic "unreachable"
     * message.
     */
    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) } ?: raw.error ?: L.t(R.string.direct_mode_conclave_injoignable)

    /**
     * Returns null for any non-200 code, an empty body, or a body that does not parse as a JSON
     * object.
     */
    private fun obj(raw: ServerApi.Raw): JsonObject? =
        if (raw.code == 200) raw.body?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } else null

    /**
     * Returns null when the vault fetch fails or its response has no "keys" array; otherwise the
     * reader list comes from CoffreFlow.
     */
    private fun readers(): List<Pair<String, ByteArray>>? {
        val resp = obj(api().call("GET", "/api/conclave/vault")) ?: return null
        resp.getAsJsonArray("keys") ?: return null
        return CoffreFlow(app).readers(resp)
    }

    /**
     * Read-only preview that never republishes. Any exception, or a merged text that is blank,
     * gives null.
     */
    fun peek(): String? = runCatching {
        if (!settings.isConfigured) return null
        val resp = obj(api().call("GET", "/api/conclave/vault/lexicon")) ?: return null
        val key = vault.privateKey() ?: return null
        try {
            val currentJson = resp.get("current")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            val version = currentJson?.get("version")?.takeIf(JsonElement::isJsonPrimitive)?.asString
            val text = currentJson?.getAsJsonObject("sealed")
                ?.let { CoffreLexique.openCurrent(it, key, version) }
                ?.text ?: ""
            // Parts that fail to open are dropped silently here, unlike in load, which counts
            // them.
            val parts = resp.getAsJsonArray("parts")?.mapNotNull { element ->
                val item = element.asJsonObject
                CoffreLexique.openPart(item.get("id").asString, item.getAsJsonObject("sealed"), key)
            } ?: emptyList()
            CoffreLexique.merge(text, parts).ifBlank { null }
        } finally {
            key.fill(0)
        }
    }.getOrNull()

    /** Charge, replie les parts lisibles, puis republie si la fusion avait quelque chose à ajouter (deux essais en cas de conflit). */
    fun load(): State {
        if (!settings.isConfigured) return State("", null, 0, 0, L.t(R.string.coffre_lexique_flow_application_mobile_pas_encore_reliee), false)
        // Each pass fetches the lexicon again, so a 409 from put is retried against the newer
        // version. At most two passes are made.
        repeat(2) {
            val raw = api().call("GET", "/api/conclave/vault/lexicon")
            // Only a 404 sets missing, so the caller can tell an absent lexicon from other
            // failures.
            val resp = obj(raw) ?: return State("", null, 0, 0, readable(raw), raw.code == 404)
            val key = vault.privateKey()
                ?: return State("", null, 0, 0, L.t(R.string.coffre_file_flow_ce_telephone_na_pas_votre), false)
            val (current, parts, unreadable) = try {
                val currentJson = resp.get("current")?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                val currentVersion = currentJson?.get("version")?.takeIf(JsonElement::isJsonPrimitive)?.asString
                val sealedCurrent = currentJson?.getAsJsonObject("sealed")
                val opened = if (currentJson != null && sealedCurrent != null) {
                    CoffreLexique.openCurrent(sealedCurrent, key, currentVersion)
                } else null
                // Un bloc courant présent mais illisible compte comme une part illisible.
                var unreadableCount = if (currentJson != null && opened == null) 1 else 0
                val openedParts = resp.getAsJsonArray("parts")?.mapNotNull { element ->
                    val item = element.asJsonObject
                    val part = CoffreLexique.openPart(item.get("id").asString, item.getAsJsonObject("sealed"), key)
                    if (part == null) unreadableCount++
                    part
                } ?: emptyList()
                // An absent or unreadable current block becomes empty text but keeps its version,
                // so put still sends the version it read.
                Triple(opened ?: CoffreLexique.Current("", null, currentVersion), openedParts, unreadableCount)
            } finally {
                key.fill(0)
            }
            // With no readable parts there is nothing to fold, so nothing is written.
            if (parts.isEmpty()) {
                return State(current.text, current.version, unreadable, 0, null, false)
            }
            val merged = CoffreLexique.merge(current.text, parts)
            // The ids of the folded parts are sent along with the merged text.
            val (code, version, error) = put(merged, current.version, parts.map { it.id })
            if (code == 200) return State(merged, version, unreadable, parts.size, null, false)
            // On any failure other than 409, the merged text is returned with the old version and
            // a folded count of 0.
            if (code != 409) return State(merged, current.version, unreadable, 0, error, false)
        }
        // Reached only after both attempts ended in a 409 conflict.
        return State("", null, 0, 0, L.t(R.string.coffre_lexique_flow_lexique_change_sur_autre_appareil), false)
    }

    /** Scelle le lexique pour les lecteurs du coffre et le republie ; renvoie (code, nouvelle version, erreur). */
    fun put(
        text: String,
        version: String?,
        folded: List<String> = emptyList(),
    ): Triple<Int, String?, String?> {
        // Code 0 marks a failure that happened before any request was sent.
        val owner = vault.ownerPublic
            ?: return Triple(0, null, L.t(R.string.coffre_file_flow_ce_telephone_na_pas_cle))
        val recipients = readers()
            ?: return Triple(0, null, L.t(R.string.coffre_file_flow_cle_que_rend_conclave_nest_2))
        // Sealing errors are reported with their own message, or the "too heavy" text when they
        // have none.
        val sealed = runCatching { CoffreLexique.seal(text, recipients, Instant.now().toString()) }
            .getOrElse { return Triple(0, null, it.message ?: L.t(R.string.coffre_lexique_flow_lexique_trop_lourd)) }
        val resp = api().call("PUT", "/api/conclave/vault/lexicon", CoffreLexique.putBody(sealed, folded, version).toString())
        val body = obj(resp)
        // The new version is read only from a 200 response whose body is a JSON object.
        val newVersion = body?.get("version")?.takeIf(JsonElement::isJsonPrimitive)?.asString
        val error = when (resp.code) {
            200 -> null
            409 -> L.t(R.string.coffre_lexique_flow_lexique_change_sur_autre_appareil_2)
            else -> readable(resp)
        }
        return Triple(resp.code, newVersion, error)
    }

    /**
     * Remet le lexique courant chiffré avec le secret épinglé du coffre ; null si rien à remettre.
     */
    fun handOver(): JsonObject? = runCatching {
        // Uses load, so handing over can first republish pending parts. A missing pinned secret, a
        // blank lexicon or any exception gives null.
        val pinned = vault.pinned("rivoli") ?: return null
        val state = load()
        if (state.text.isBlank()) return null
        CoffreLexique.handOver(state.text, AudioEnvelope.unb64u(pinned))
    }.getOrNull()

    /**
     * unreadable counts blocks that could not be opened. folded counts parts merged in a
     * successful republish.
     */
    data class State(
        val text: String,
        val version: String?,
        val unreadable: Int = 0,
        val folded: Int = 0,
        val error: String? = null,
        val missing: Boolean = false,
    )
}
