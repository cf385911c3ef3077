/*
 * Turns a share refusal into one sentence for the user. Error bodies are parsed as JSON and
 * checked in a fixed order: the confidential flag, then the reduced-conclave signals, then
 * handover failure, then the needs_text, fast_only and stale flags, then known prefixes of the
 * server's wording, before falling back. local builds a body in the same shape, so hand-overs that
 * failed locally also pass through of. Each message property looks up its localized string on
 * every access.
 */
package systems.belvivio.app.partage

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.vault.ConfidentialMark

/**
 * What the share sheet says when it will not, or cannot, share.
 */
object ShareRefusal {

    /** The whole sheet is empty. */
    val NOTHING: String get() = L.t(R.string.share_sheet_rien_na_ete_partage)

    /** The server flagged the version `conclave_reduced`, or refused encrypted text member by member. */
    val CONCLAVE_REDUCED: String
        get() = L.t(R.string.share_refusal_pour_partager_tout_conclave_mettez) +
        L.t(R.string.share_refusal_dici_choisissez_personnes)

    /** The server needs the full text (`needs_text`); opening the transcript provides it. */
    val NEEDS_TEXT: String
        get() = L.t(R.string.share_refusal_ouvrez_transcription_fois_sur_ce)

    /**
     * Returned when the body carries the fast_only flag.
     */
    val FAST_ONLY: String
        get() = L.t(R.string.share_refusal_version_reduite_nest_pas_encore)

    /** The text changed since it was prepared. */
    val STALE: String
        get() = L.t(R.string.share_refusal_texte_vient_changer_reessayez)

    /**
     * Returned when the server's error text begins with either of the two reader-key wordings.
     */
    val NO_READER_KEY: String
        get() = L.t(R.string.share_refusal_personne_choisie_doit_dabord_ouvrir)

    /** The conclave has no audio key. */
    val NO_BOX_KEY: String
        get() = L.t(R.string.share_refusal_version_reduite_nest_pas_disponible)

    /**
     * Used for handover_failed, with the server's error text appended through L.colon when there
     * is any.
     */
    val NEEDS_TEXT_SHORT: String
        get() = L.t(R.string.share_refusal_version_reduite_impossible_pour_linstant)

    /**
     * Map an error body to one sentence for the user.
     *
     * Leans on the structured flags first, then on the prefixes of the server's own wording.
     */
    fun of(code: Int, errorBody: String?, fallback: String?): String {
        // An empty body, text that is not JSON, and JSON that is not an object all give null here.
        val json = runCatching { JsonParser.parseString(errorBody ?: "").asJsonObject }.getOrNull()
        val brainSays = json?.let { str(it, "error") }.orEmpty()

        // A body that is not an object skips every flag check, and a blank fallback is treated
        // like a missing one.
        if (json == null) return fallback?.ifBlank { null } ?: ErrorText.server(code, errorBody)

        // The confidential flag is checked before any other.
        if (flag(json, "confidential")) return ConfidentialMark.SHARE_REFUSED

        // texte_chiffre alone is not enough; the error text must also contain "membre par membre".
        if (flag(json, "conclave_reduced") || (flag(json, "texte_chiffre") && brainSays.contains("membre par membre"))) {
            return CONCLAVE_REDUCED
        }

        // Checked before needs_text. For example, local("x") yields NEEDS_TEXT_SHORT joined with
        // "x", while a blank reason yields NEEDS_TEXT_SHORT alone.
        if (flag(json, "handover_failed")) {
            return brainSays.ifBlank { null }?.let { L.colon(NEEDS_TEXT_SHORT, it) } ?: NEEDS_TEXT_SHORT
        }
        if (flag(json, "needs_text")) return NEEDS_TEXT
        if (flag(json, "fast_only")) return FAST_ONLY
        if (flag(json, "stale")) return STALE

        // Key refusals recognised by the server's own wording.
        if (brainSays.startsWith("La clé de chiffrement de ce membre") ||
            brainSays.startsWith("La clé d’un lecteur")
        ) {
            return NO_READER_KEY
        }
        // An exact prefix match on the server's wording, so any change to that text would fall
        // through to the fallback.
        if (brainSays.startsWith("Ce Conclave n’a pas de clé audio")) return NO_BOX_KEY

        // Unknown refusal: the caller's fallback unless blank, else a generic server error.
        return fallback?.ifBlank { null } ?: ErrorText.server(code, errorBody)
    }

    /** A handover that failed locally, phrased in the server's refusal shape so [of] maps it
     *  without a second code path. */
    fun local(reason: String): String {
        // Produces a compact JSON string holding the reason under error and handover_failed set to
        // true, meant to be passed to of as errorBody.
        val o = JsonObject()
        o.addProperty("error", reason)
        o.addProperty("handover_failed", true)
        return o.toString()
    }

    /**
     * Returns null for arrays, objects and JSON null, and trims the whitespace from strings and
     * numbers.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()

    /**
     * A missing key gives false. A non-boolean that Gson cannot read as one, such as an array or
     * JSON null, throws and is caught as false. A string is parsed, so "true" counts.
     */
    private fun flag(o: JsonObject, k: String): Boolean =
        runCatching { o.get(k)?.asBoolean ?: false }.getOrDefault(false)
}
