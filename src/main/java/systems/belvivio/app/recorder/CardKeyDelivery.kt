/*
 * Turns a conclave's reply to a card-key request into either an opened key bundle or a message to
 * show. Both entry points reject a missing device key or reply, then pass the reply through
 * refusal. They then read the entries with cardEntries, open each `sealed` object with the device
 * private key, and check the opened bundle against the requested card. openBundle returns the
 * first entry's plaintext to the caller, while receive hands a checked bundle to the caller's
 * store function and reports the outcome. Plaintext that is not returned is zeroed.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.SealedText

/**
 * Retrieval and opening of the sealed card-key delivery queued for this device.
 * Every failure maps to its own displayable message instead of a generic one.
 */
object CardKeyDelivery {
    const val PATH = "/api/conclave/card-keys/me"

    /**
     * A null body is parsed as an empty string, which cardEntries cannot read as an object, so the
     * callers report UNREADABLE.
     */
    data class Reply(val body: String?, val error: String?, val code: Int)

    sealed interface Result {
        /** Imported. [serial] and [keyId] are those of the stored bundle. */
        data class Imported(val serial: String, val keyId: String) : Result

        /** A failure and the message to show for it. */
        data class Failed(val message: String) : Result
    }

    /**
     * Error text of a 404 from a conclave that does not know this route, as opposed
     * to a 404 for a card with no delivery queued.
     */
    internal val NOT_BUILT_MARK: String
        get() = L.t(R.string.card_key_delivery_route_inconnue)

    /** The `sealed` objects of the owner's card entries in [body]. */
    fun sealedCards(body: String): List<JsonObject> =
        CardKeyDelivery.cardEntries(body).map { it.getAsJsonObject("sealed") }

    /** The `cards` array as parsed objects. Tolerates a bare delivery object too. */
    fun cardEntries(body: String, serial: String? = null): List<JsonObject> {
        // A body whose root is not a JSON object throws here, and both callers map that to
        // UNREADABLE.
        val root = JsonParser.parseString(body).asJsonObject
        val cards = root.getAsJsonArray("cards")
            ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        // An empty or missing `cards` array falls back to the root, so a bare delivery `{"sealed":
        // {...}}` becomes a one-entry list. When a serial is given, it is compared ignoring case,
        // and an entry without a primitive `serial` never matches.
        val entries = if (cards.isNullOrEmpty()) listOf(root) else cards
        // Only entries carrying a `sealed` object can be opened.
        val v2 = entries.filter { it.get("sealed")?.isJsonObject == true }
        // Without a serial, only the owner's entries; with one, only the entries naming that card.
        return v2.filter { entry ->
            if (serial == null) CardShares.roleOf(entry) == CardShares.Role.OWNER
            else entry.get("serial")?.takeIf { it.isJsonPrimitive }?.asString
                .equals(serial, ignoreCase = true)
        }
    }

    /**
     * Open the first card-key bundle for [serial] addressed to [privateKey] without
     * storing it. Returns the plaintext, or the message to show.
     */
    fun openBundle(
        reply: Reply?,
        privateKey: ByteArray?,
        serial: String,
    ): Pair<ByteArray?, String?> {
        if (privateKey == null)
            return null to NO_AUDIO_KEY
        if (reply == null)
            return null to UNREACHABLE
        // Same refusal gate as receive().
        refusal(reply)?.let { return null to it.message }
        // Any parse failure inside cardEntries becomes UNREADABLE rather than an exception.
        val cards = runCatching { cardEntries(reply.body ?: "", serial) }.getOrElse {
            return null to UNREADABLE
        }
        // Only the first matching entry is tried here, unlike receive, which tries every entry.
        val entry = cards.firstOrNull() ?: return null to NONE
        val plaintext = try {
            // Any exception from opening is reported as the card not being addressed to this key.
            SealedText.plain(entry.getAsJsonObject("sealed"), privateKey)
        } catch (e: Exception) {
            return null to NOT_FOR_THIS_KEY
        }
        // The opened bundle must name the requested card.
        val sameSerial = runCatching {
            // A bundle that fails to parse counts as a mismatch through getOrDefault(false).
            RecorderKeyBundle.parse(String(plaintext, Charsets.UTF_8)).serial
                .equals(serial, ignoreCase = true)
        }.getOrDefault(false)
        if (!sameSerial) {
            // The opened bytes are cleared before being discarded, so no rejected key material is
            // left in memory.
            plaintext.fill(0)
            return null to UNREADABLE
        }
        // The returned buffer is not cleared here, so the caller owns it.
        return plaintext to null
    }

    /**
     * Order matters: the two special 404 error texts must be checked before the generic 404. For
     * example, a reply with code 500 and error "x" yields Failed("x"), and a reply with code 200
     * and no error yields null, so parsing continues.
     */
    private fun refusal(reply: Reply): Result.Failed? = when {
        reply.code == 404 && (reply.error == NOT_BUILT_MARK || reply.error == ServerApi.UPDATE_NEEDED) -> Result.Failed(NOT_BUILT)
        reply.code == 404 -> Result.Failed(NONE)
        reply.code == 403 -> Result.Failed(NOT_FOR_THIS_DEVICE)
        reply.error != null -> Result.Failed(reply.error)
        else -> null
    }

    /**
     * @param reply the parsed HTTP response, or null if the request itself failed.
     * @param privateKey the device key, or null if there is none.
     * @param serial only decrypt/store the bundle addressed to this card.
     * @param onBundle persists the imported bundle.
     */
    fun receive(
        reply: Reply?,
        privateKey: ByteArray?,
        serial: String? = null,
        onBundle: (RecorderKeyBundle) -> Unit,
    ): Result {
        if (privateKey == null) return Result.Failed(NO_AUDIO_KEY)
        if (reply == null) return Result.Failed(UNREACHABLE)
        refusal(reply)?.let { return it }
        val cards = runCatching { cardEntries(reply.body ?: "", serial) }.getOrElse {
            return Result.Failed(UNREADABLE)
        }
        // With a serial, this means no entry names that card. Without one, it means there are no
        // owner entries.
        if (cards.isEmpty())
            return Result.Failed(NONE)
        // Each failing entry overwrites result, so after the loop it holds the last entry's
        // failure. For example, entries failing with NOT_FOR_THIS_KEY and then MISMATCH report
        // MISMATCH.
        var result: Result = Result.Failed(UNREADABLE)
        for (entry in cards) {
            val sealed = entry.getAsJsonObject("sealed")
            val plaintext = try {
                SealedText.plain(sealed, privateKey)
            } catch (e: Exception) {
                result = Result.Failed(NOT_FOR_THIS_KEY)
                continue
            }
            try {
                val bundle = try {
                    RecorderKeyBundle.parse(String(plaintext, Charsets.UTF_8))
                } catch (e: Exception) {
                    result = Result.Failed(UNREADABLE)
                    continue
                }
                // Refuse a bundle the entry does not bind to before storing it.
                if (!matches(entry, bundle, serial != null)) {
                    // When a serial was requested, matches requires both `serial` and `key_id` on
                    // the entry.
                    result = Result.Failed(MISMATCH)
                    continue
                }
                try {
                    // The first successful store ends the search. A throwing store also ends it at
                    // once, without trying later entries.
                    onBundle(bundle)
                    return Result.Imported(bundle.serial, bundle.keyId)
                } catch (e: Exception) {
                    // A key already imported from another card is reported as such.
                    return Result.Failed(
                        if (e.message?.contains("already imported") == true)
                            OTHER_CARD_BOUND else UNREADABLE
                    )
                }
            } finally {
                // The bytes are cleared on every path, including continue and return. The bundle
                // was parsed from a separate String, so clearing them does not affect it.
                plaintext.fill(0)
            }
        }
        return result
    }

    /**
     * True if the entry's `serial` and `key_id`, where present, match [bundle].
     * With [shared], both fields must be present.
     */
    fun matches(entry: JsonObject, bundle: RecorderKeyBundle, shared: Boolean): Boolean {
        val serial = entry.get("serial")?.takeIf { it.isJsonPrimitive }?.asString
        val keyId = entry.get("key_id")?.takeIf { it.isJsonPrimitive }?.asString
        // For example, an entry with only `"serial":"ab12"` passes when shared is false and the
        // bundle serial is "AB12", but fails when shared is true because `key_id` is missing.
        if (shared && (serial == null || keyId == null)) return false
        if (serial != null && !serial.equals(bundle.serial, ignoreCase = true)) return false
        // The key id is compared case-sensitively, unlike the serial.
        return keyId == null || keyId == bundle.keyId
    }

    /**
     * Each message is a getter, so L.t runs again on every read.
     */
    val UNREADABLE: String get() = L.t(R.string.card_key_delivery_carte_n_pas_pu_etre)
    val NO_AUDIO_KEY: String get() = L.t(R.string.card_key_delivery_terminez_abord_etape_cet_appareil)
    val NOT_FOR_THIS_KEY: String get() = L.t(R.string.card_key_delivery_cette_carte_n_est_pas)
    val NONE: String get() = L.t(R.string.card_key_delivery_aucune_carte_n_attend_sur)
    val OTHER_CARD_BOUND: String get() = L.t(R.string.card_key_delivery_autre_carte_est_deja_liee)
    val UNREACHABLE: String get() = L.t(R.string.direct_mode_conclave_injoignable)
    val MISMATCH: String get() = L.t(R.string.card_key_delivery_cle_pas_celle_de_la_carte)
    val NOT_FOR_THIS_DEVICE: String get() = L.t(R.string.card_key_delivery_votre_conclave_ne_remet_pas)
    val NOT_BUILT: String get() = L.t(R.string.card_key_delivery_votre_conclave_ne_sait_pas)
}
