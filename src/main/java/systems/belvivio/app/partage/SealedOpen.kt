/*
 * Decides which key held on this device can open a sealed version, and returns either its plain
 * text or the reason none could. The recipient list is read once from the envelope. The member key
 * is tried first, by matching its kid. Then each conclave key whose kid is listed is tried, and
 * each is zeroed after its attempt. Only when nothing opens the version do the recipient names
 * decide between ConclaveKeyMissing and NotHere.
 */
package systems.belvivio.app.partage

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.audio.AudioEnvelope

/**
 * Pull the shared text out of a version, trying the keys this device holds:
 * member first, then any conclave key whose `kid` is among the envelope's recipients.
 * If nothing held opens it, say so rather than failing silently.
 */
object SealedOpen {

    /** The keys this device can try, and whether it has a member identity to try them as. */
    class Keys(
        val member: ByteArray?,
        val conclaveKids: Set<String>,
        /** Looks up a conclave key by its kid; null when it is not available. */
        val conclaveKey: (String) -> ByteArray?,
    )

    /**
     * Every call to open ends in exactly one of these, and only Opened carries text.
     */
    sealed class Outcome {
        class Opened(val plain: ByteArray) : Outcome()

        /**
         * Sealed for the conclave, and none of the conclave keys held here is among the recipients.
         */
        object ConclaveKeyMissing : Outcome()

        /** None of the recipients is something we hold. */
        data class NotHere(val names: List<String>, val memberKeyMissing: Boolean) : Outcome()
    }

    private data class To(val name: String, val kid: String)

    /**
     * Reads envelope.recipients. A missing envelope or array gives an empty list. Entries that are
     * not objects, or have no readable kid, are dropped. A missing or non-primitive name becomes
     * an empty string.
     */
    private fun to(sealed: JsonObject): List<To> {
        val recipients = sealed.getAsJsonObject("envelope")?.getAsJsonArray("recipients")
            ?: return emptyList()
        return recipients.mapNotNull { e ->
            val entry = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // The entry's kid, as WrapEntries reads it.
            val kid = WrapEntries.readerKids(JsonArray().apply { add(entry) })
                .firstOrNull() ?: return@mapNotNull null
            To(
                name = entry.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
                kid = kid,
            )
        }
    }

    fun open(sealed: JsonObject, keys: Keys): Outcome {
        val recipients = to(sealed)

        // Our own member key, matched by kid.
        keys.member?.let { member ->
            val mine = runCatching { AudioEnvelope.kid(AudioEnvelope.publicOf(member)) }.getOrNull()
            // Decryption is attempted only after a kid match, and any exception from
            // SealedText.plain on this path reaches the caller.
            if (mine != null && recipients.any { it.kid == mine }) {
                return Outcome.Opened(SealedText.plain(sealed, member))
            }
        }

        // Any conclave key we hold for one of the recipients.
        val mine = recipients.filter { it.kid in keys.conclaveKids }
        for (to in mine) {
            val key = keys.conclaveKey(to.kid) ?: continue
            try {
                return Outcome.Opened(SealedText.plain(sealed, key))
            } catch (_: GeneralSecurityException) {
                // Not this key; try the next.
            } finally {
                // Runs whether or not the attempt succeeded, so the array returned by conclaveKey
                // is overwritten with zeros, and anyone else holding that same array sees it
                // cleared.
                key.fill(0)
            }
        }

        val conclaveOnly = recipients.any { it.name == "conclave-text" }
        // If some conclave kid matched but every key was unavailable or failed, mine is non-empty
        // and the result falls through to NotHere instead.
        if (conclaveOnly && mine.isEmpty()) return Outcome.ConclaveKeyMissing
        // Lists every recipient name, blank ones included, and flags whether a member key was
        // absent.
        return Outcome.NotHere(recipients.map { it.name }, memberKeyMissing = keys.member == null)
    }
}
