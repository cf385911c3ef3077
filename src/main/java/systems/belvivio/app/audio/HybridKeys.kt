/*
 * Tracks the hybrid mode named in a keys body and caches, per device public key, the extra xwing
 * and mlkem1024-p384 public keys that may be encrypted to. learn drives the flow: it sets the mode
 * through follow, then keeps only bound keys whose signature comes from a signing key that chains
 * to the member's root. It then adds the box and owner keys held by the vault and replaces both
 * caches at once. xwingFor and pqFor answer lookups by the base64url form of a device public key.
 * Each volatile field is swapped as a whole map, so a reader sees either the old directory or the
 * new one, and reset returns everything to off and empty.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.audio.AudioEnvelope

object HybridKeys {
    const val OFF = "off"
    const val BOX = "boite"
    const val BOTH = "both"
    const val ONLY = "only"

    @Volatile
    var mode: String = OFF
        private set

    @Volatile private var known: Map<String, ByteArray> = emptyMap()
    @Volatile private var knownPq: Map<String, ByteArray> = emptyMap()

    fun follow(keysBody: JsonObject) {
        val value = keysBody.get("hybrid")?.takeIf { it.isJsonPrimitive }
            ?.asString?.trim()?.lowercase()
        // Only both and only survive, so " Both " trims and lowercases to both, while a missing,
        // non-primitive or unknown value gives OFF.
        mode = value.takeIf { it == BOTH || it == ONLY } ?: OFF
    }

    fun conclaveReads(keysBody: JsonObject): Boolean {
        // A missing or non-array kems gives false, and non-primitive elements are skipped.
        val kems = keysBody.get("kems")?.takeIf { it.isJsonArray }?.asJsonArray ?: return false
        for (suite in kems) {
            if (suite.isJsonPrimitive && suite.asString == "xwing") return true
        }
        return false
    }

    fun conclaveReadsPq(keysBody: JsonObject): Boolean {
        val kems = keysBody.get("kems")?.takeIf { it.isJsonArray }?.asJsonArray ?: return false
        for (suite in kems) {
            if (suite.isJsonPrimitive && suite.asString == "mlkem1024-p384") return true
        }
        return false
    }

    /**
     * Map keys are strings, so the raw key is encoded with AudioEnvelope.b64u before lookup, and
     * an unknown key returns null.
     */
    fun pqFor(public: ByteArray): ByteArray? = knownPq[AudioEnvelope.b64u(public)]

    /**
     * toMap copies the map, so later changes the caller makes to its own map do not reach the
     * cache.
     */
    fun rememberPq(directory: Map<String, ByteArray>) { knownPq = directory.toMap() }

    fun pqOf(entry: JsonObject): ByteArray? {
        // The entry must declare this exact suite, and any decode exception becomes null through
        // runCatching.
        if (str(entry, "pq_kem") != "mlkem1024-p384") return null
        val wire = str(entry, "pq") ?: return null
        val bytes = runCatching { AudioEnvelope.unb64u(wire) }.getOrNull() ?: return null
        // Only accept a key of the expected length whose encoding round-trips exactly.
        return bytes.takeIf { it.size == 1665 && AudioEnvelope.b64u(it) == wire }
    }

    fun xwingFor(public: ByteArray): ByteArray? = known[AudioEnvelope.b64u(public)]

    fun remember(directory: Map<String, ByteArray>) { known = directory.toMap() }

    fun reset() {
        mode = OFF
        known = emptyMap()
        knownPq = emptyMap()
    }

    fun bindingMessage(member: String, public: String, xwing: String): ByteArray =
        Approvals.hybridBindingMessage(member, public, xwing)

    fun xwingOf(entry: JsonObject): ByteArray? {
        val wire = str(entry, "xwing") ?: return null
        val bytes = runCatching { AudioEnvelope.unb64u(wire) }.getOrNull() ?: return null
        // Any decodable value of exactly 1216 bytes is accepted.
        return bytes.takeIf { it.size == 1216 }
    }

    fun chained(
        member: String,
        keys: JsonArray,
        rootPublic: String,
    ): Map<String, ByteArray> = chainedBy(member, keys, rootPublic) { entry, key ->
        val xwing = xwingOf(entry) ?: return@chainedBy null
        val binding = str(entry, "xwing_binding") ?: return@chainedBy null
        val message = bindingMessage(member, key.public, AudioEnvelope.b64u(xwing))
        // The !! depends on chainedBy skipping keys with a null signPublic before it calls this
        // lambda.
        if (!Approvals.verify(key.signPublic!!, message, binding)) return@chainedBy null
        xwing
    }

    fun chainedPq(
        member: String,
        keys: JsonArray,
        rootPublic: String,
    ): Map<String, ByteArray> = chainedBy(member, keys, rootPublic) { entry, key ->
        val pq = pqOf(entry) ?: return@chainedBy null
        val binding = str(entry, "pq_binding") ?: return@chainedBy null
        val message = Approvals.pqBindingMessage(member, key.public, AudioEnvelope.b64u(pq))
        if (!Approvals.verify(key.signPublic!!, message, binding)) return@chainedBy null
        pq
    }

    // Collects the bound keys of entries whose signing key chains to the trusted root.
    private fun chainedBy(
        member: String,
        keys: JsonArray,
        rootPublic: String,
        bound: (JsonObject, Approvals.Key) -> ByteArray?,
    ): Map<String, ByteArray> {
        val directory = DeviceApprovals.keysOf(keys)
        val trusted = Approvals.trusted(member, directory, rootPublic)
        val confirmed = LinkedHashMap<String, ByteArray>()
        for (entry in keys.filter { it.isJsonObject }.map { it.asJsonObject }) {
            // An entry counts only if both its name and its public key match a directory key, and
            // entries with no match are skipped.
            val key = directory.find {
                it.name == str(entry, "name") && it.public == str(entry, "public")
            } ?: continue
            if (key.name !in trusted || key.revoked || key.signPublic == null) continue
            val value = bound(entry, key) ?: continue
            // Results are keyed by the device public key, so a repeated key keeps the later
            // entry's value.
            confirmed[key.public] = value
        }
        return confirmed
    }

    fun learn(vault: AudioKeyVault, body: JsonObject) {
        follow(body)
        // Failures from ensurePq are ignored.
        if (vault.hasKey) runCatching { vault.ensurePq() }
        val learned = LinkedHashMap<String, ByteArray>()
        val learnedPq = LinkedHashMap<String, ByteArray>()
        val keys = body.get("keys")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val member = str(body, "member")
        val ownerPublic = vault.ownerPublic
        // An exception during chaining is swallowed and keeps whatever was added before it. A null
        // root leaves both maps empty, but the box and owner keys below are still added.
        runCatching {
            if (member != null) {
                val directory = DeviceApprovals.keysOf(keys)
                val root = PeerKey.rootOf(
                    member, directory, ownerPublic, PeerKey.pinned(vault.appContext),
                ) ?: return@runCatching
                learned += chained(member, keys, root.public)
                learnedPq += chainedPq(member, keys, root.public)
            }
        }
        // Only the first entry named boite is used.
        val boxKey = keys.filter { it.isJsonObject }.map { it.asJsonObject }
            .find { str(it, "name") == "boite" }
        if (boxKey != null) {
            vault.observeBoxXwing(str(boxKey, "public"), str(boxKey, "xwing"))
            vault.observeBoxPq(str(boxKey, "public"), str(boxKey, "pq_kem"), str(boxKey, "pq"))
        }
        // Box and owner keys are written after the chained ones, so they override a chained value
        // for the same public key.
        vault.boxXwing()?.let { (public, xwing) -> learned[public] = xwing }
        vault.boxPq()?.let { (public, pq) -> learnedPq[public] = pq }
        if (ownerPublic != null) {
            vault.xwingPublic()?.let { learned[ownerPublic] = it }
            vault.pqPublic()?.let { learnedPq[ownerPublic] = it }
        }
        // Both caches are replaced even when the new maps are empty, so a failed chain drops
        // previously known keys.
        remember(learned)
        rememberPq(learnedPq)
    }

    private fun str(obj: JsonObject, k: String): String? =
        obj.get(k)?.takeIf { it.isJsonPrimitive }?.asString
}
