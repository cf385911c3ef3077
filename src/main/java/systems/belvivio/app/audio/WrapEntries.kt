/*
 * Converts the recipient entries of an AudioEnvelope between Gson JSON and
 * AudioEnvelope.Recipient, and builds new entries for a reader's public key. Reading goes through
 * of and list, which dispatch on the "kem" field. Writing goes through json and array. follow must
 * run with the open conversation's key body before wrapFor or jsonFor, because it sets the
 * envelope's write wrap value and the HybridKeys state that supply wrapFor's default mode and
 * keys. readerKids and dropKids work directly on raw JSON arrays, matching readers by kid or by
 * their x25519 pair.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.audio.HybridWrap
import systems.belvivio.audio.PqWrap

/**
 * Entrées de destinataires d'une [AudioEnvelope] : lecture et écriture en JSON,
 * et ajout de l'entrée hybride selon le réglage [HybridKeys].
 *
 * Le format d'écriture suit le KeyBody passé à [follow].
 */
object WrapEntries {

    private const val X25519 = "x25519"

    /**
     * A raw entry is returned re-parsed rather than rebuilt, so unknown suites round-trip
     * unchanged. "wrap" is written only when it differs from 1, which wrapOf reads back as 1 when
     * absent.
     */
    fun json(r: AudioEnvelope.Recipient): JsonObject = when {
        r.raw != null -> JsonParser.parseString(r.raw).asJsonObject
        r.isHybrid -> JsonObject().apply {
            addProperty("name", r.name)
            addProperty("kid", r.kid)
            addProperty("kem", r.kem)
            if (!r.pair.isNullOrEmpty()) addProperty("pair", r.pair)
            addProperty("enc", r.enc)
            addProperty("wrapped", r.wrapped)
        }
        else -> JsonObject().apply {
            addProperty("name", r.name)
            addProperty("kid", r.kid)
            addProperty("epk", r.epk)
            addProperty("nonce", r.nonce)
            addProperty("wrapped", r.wrapped)
            if (r.wrap != 1) addProperty("wrap", r.wrap)
        }
    }

    /**
     * Missing or non-primitive fields become empty strings through str. A hybrid pair is kept only
     * when it starts with "x25519:", and is otherwise passed as null.
     */
    fun of(o: JsonObject): AudioEnvelope.Recipient = when (val kem = kemOf(o)) {
        // Reconnue : la suite X-Wing, ou l'hybride ML-KEM-1024 + P-384.
        "xwing", "mlkem1024-p384" -> AudioEnvelope.Recipient.hybrid(
            str(o, "name"),
            str(o, "kid"),
            str(o, "enc"),
            str(o, "wrapped"),
            str(o, "pair").takeIf { it.startsWith("x25519:") },
            kem,
        )
        // La suite X25519 d’origine : x25519 vrai.
        X25519 -> AudioEnvelope.Recipient(
            str(o, "name"),
            str(o, "kid"),
            str(o, "epk"),
            str(o, "nonce"),
            str(o, "wrapped"),
            wrapOf(o),
        )
        // Une suite inconnue : nom, KID et entrée brute conservés tels quels.
        else -> AudioEnvelope.Recipient.unknown(str(o, "name"), str(o, "kid"), kem, o.toString())
    }

    fun list(envelope: JsonObject): List<AudioEnvelope.Recipient> =
        envelope.getAsJsonArray("recipients").filter { it.isJsonObject }
            .map { of(it.asJsonObject) }

    /** La suite de l’entrée. Absente, elle est x25519 vrai. */
    fun kemOf(o: JsonObject): String = o.get("kem")?.takeIf { it.isJsonPrimitive }?.asString
        ?.takeIf { it.isNotEmpty() } ?: X25519

    /** KID X25519 des lecteurs, sans doublon. */
    fun readerKids(recipients: JsonArray?): List<String> =
        (recipients ?: JsonArray()).filter { it.isJsonObject }
            .mapNotNull { r ->
                val o = r.asJsonObject
                // Hybrid entries name their reader through the x25519 pair, and classic entries
                // through the kid. Unknown suites contribute nothing.
                when (kemOf(o)) {
                    "xwing", "mlkem1024-p384" -> str(o, "pair").takeIf { it.startsWith("x25519:") }
                    X25519 -> str(o, "kid").takeIf { it.isNotEmpty() }
                    else -> null
                }
            }.distinct()

    /** Sans les entrées dont le KID ou la paire est dans [kids]. */
    fun dropKids(recipients: JsonArray, kids: Set<String>): JsonArray {
        val out = JsonArray()
        for (r in recipients.filter { it.isJsonObject }) {
            val o = r.asJsonObject
            // Both the kid and the pair are tested, so one set of ids removes a reader's hybrid
            // entries and classic entries alike. Non-object elements are dropped from the result.
            if (str(o, "kid") in kids || str(o, "pair") in kids) continue
            out.add(o)
        }
        return out
    }

    /** Suit le KeyBody de la conversation ouverte. */
    fun follow(keysBody: JsonObject) {
        val wv = keysBody.get("wrap")
        // An absent, non-primitive or non-numeric "wrap" gives 1. runCatching also maps any
        // failure from asInt to 1.
        val n = runCatching {
            if (wv != null && wv.isJsonPrimitive && wv.asJsonPrimitive.isNumber) wv.asInt else 1
        }.getOrDefault(1)
        AudioEnvelope.setWriteWrap(n)
        HybridKeys.follow(keysBody)
    }

    /**
     * Les entrées pour [public] selon [mode] : l'hybride seule (`only`), les deux (`both`),
     * sinon l'X25519 seule. Sans clé hybride, ou si l'encapsulation hybride échoue,
     * l'entrée X25519 est toujours ajoutée.
     */
    fun wrapFor(
        dek: ByteArray,
        `public`: ByteArray,
        ref: String,
        name: String,
        mode: String = HybridKeys.mode,
        xwing: ByteArray? = HybridKeys.xwingFor(`public`),
        pq: ByteArray? = HybridKeys.pqFor(`public`),
    ): List<AudioEnvelope.Recipient> {
        val out = mutableListOf<AudioEnvelope.Recipient>()
        // A hybrid entry is attempted only when some hybrid key exists and the mode is "both" or
        // "only". Any other mode skips straight to X25519.
        if (pq != null || xwing != null) {
            if (mode == "both" || mode == "only") {
                runCatching {
                    // Une clé ML-KEM-1024 + P-384 a priorité.
                    if (pq != null) PqWrap.wrap(dek, pq, ref, name, AudioEnvelope.kid(`public`))
                    else HybridWrap.wrap(dek, xwing!!, ref, name, AudioEnvelope.kid(`public`))
                }.onSuccess { out += it }
                    .onFailure { KeyWords.detail("entrée hybride non faite : ${it.message}") }
            }
        }
        // For example, mode "only" with a successful hybrid wrap gives one entry. Mode "only" with
        // a failed wrap, or with no key, gives just the X25519 entry. Mode "both" gives two,
        // hybrid first.
        if (out.isEmpty() || mode != "only") out += AudioEnvelope.wrap(dek, `public`, ref, name)
        return out
    }

    /** Les entrées de [public], en JSON. */
    fun jsonFor(dek: ByteArray, `public`: ByteArray, ref: String, name: String): List<JsonObject> =
        wrapFor(dek, `public`, ref, name).map { json(it) }

    fun array(recipients: List<AudioEnvelope.Recipient>): JsonArray =
        JsonArray().apply { recipients.forEach { add(json(it)) } }

    /**
     * An absent or JSON-null "wrap" means 1. A present but non-numeric value, such as the string
     * "2" or an object, gives -1, because asJsonPrimitive throws on an object and the failure is
     * caught.
     */
    private fun wrapOf(o: JsonObject): Int {
        val v = o.get("wrap") ?: return 1
        if (v.isJsonNull) return 1
        return runCatching { if (v.asJsonPrimitive.isNumber) v.asInt else -1 }.getOrDefault(-1)
    }

    /**
     * Objects, arrays and JSON null are not primitives, so they yield "" just like a missing key.
     */
    private fun str(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
}
