/*
 * Runs the phone's half of a pairing hand-over, with state passed only through arguments and the
 * shared HTTP client. A scanned link is parsed into a relay box and the computer's key, and the
 * phone's own request is sealed to that key and put into its own box on the relay. The relay is
 * then read until an answer appears, and that answer is opened into a linked bundle, a refusal or
 * a malformed result. A six-digit code derived from both public keys lets the user compare the two
 * screens.
 */
package systems.belvivio.app.pairing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.audio.AudioEnvelope

/**
 * The phone side of the hand-over: reads the scanned link, seals the request to the
 * computer's key, opens the computer's answer and talks to the relay.
 */
object PhoneHandover {

    /** Default relay. */
    const val RELAY = "https://relay.handover.example"

    /** Where the relay calls go: the default relay, unless a setting points them elsewhere (a stand-in). */
    @Volatile var relayUrl: String = RELAY

    /** Envelope refs of the request and of the two possible answers. */
    const val REF_REQUEST = "phone:request"
    /**
     * open accepts only these two refs; any other ref is treated as malformed before any
     * decryption.
     */
    const val REF_LINK = "phone:link"
    const val REF_REFUSED = "phone:refused"

    /** 10 minutes. */
    const val TTL_MS = 600_000L

    /** Poll interval. */
    const val POLL_MS = 2_000L

    const val HOST = "phone"
    /**
     * Sent as the "platform" field of every request.
     */
    const val PLATFORM = "android"

    /** Length caps for names and refusal messages. */
    private const val NAME_MAX = 60
    /**
     * Refusal messages are cut to this many characters after control characters are removed.
     */
    private const val MESSAGE_MAX = 200

    private val BOX = Regex("^[A-Za-z0-9_-]{22,43}$")
    /**
     * Exactly 43 base64url characters, the unpadded length of 32 bytes; the same pattern checks
     * the computer key, the signing key and the audio key.
     */
    private val KEY = Regex("^[A-Za-z0-9_-]{43}$")

    /**
     * One client serves every call, so drop and pick share its connection and timeouts; a timeout
     * surfaces as an exception that both methods catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // ----- the link -----------------------------------------------------------------

    data class Link(val box: String, val key: String, val machine: String) {
        /** The computer's key, decoded from base64url. */
        val keyBytes: ByteArray get() = AudioEnvelope.unb64u(key)
    }

    /**
     * Turns a scanned `conclave://phone?r=&k=&m=` into its parts, or null. Any other
     * parameter, a repeated one or a value that does not decode rejects the whole link.
     */
    fun parse(raw: String?): Link? {
        // The match ignores case for scheme and host and captures everything after the question
        // mark; a null input becomes an empty string and fails here.
        val match = Regex("^conclave://phone\\?(.*)$", RegexOption.IGNORE_CASE)
            .find(raw?.trim().orEmpty()) ?: return null
        val params = HashMap<String, String>()
        // An empty query or a trailing '&' yields an empty pair with no '=', which rejects the
        // link.
        for (pair in match.groupValues[1].split("&")) {
            val parts = pair.split("=", limit = 2)
            if (parts.size != 2) return null
            // '+' decodes to a space, and a broken percent escape throws, which turns into null.
            val value = runCatching {
                URLDecoder.decode(parts[1], "UTF-8")
            }.getOrNull() ?: return null
            // put returns the previous value, so a second "r=" rejects the link. Parameter names
            // are never decoded, so "%72" is not read as "r".
            if (params.put(parts[0], value) != null) return null
        }
        // Only r and k are required; m may be absent.
        if (params.keys.any { it !in setOf("r", "k", "m") }) return null
        val box = params["r"]?.takeIf { BOX.matches(it) } ?: return null
        val key = params["k"]?.takeIf { KEY.matches(it) } ?: return null
        // A missing m, or one left empty after cleaning, shows as "Mac".
        return Link(box, key, cleanName(params["m"]).ifEmpty { "Mac" })
    }

    /** Drops control characters, trims and caps the length at [NAME_MAX]. */
    fun cleanName(raw: String?): String =
        (raw ?: "").filterNot { it.isISOControl() }.trim().take(NAME_MAX).trim()

    /** 128 random bits, base64url. */
    fun newBox(random: SecureRandom = SecureRandom()): String =
        AudioEnvelope.b64u(ByteArray(16).also(random::nextBytes))

    /** The six-digit comparison code, derived from the two public keys only. */
    fun code(computerPublic: String, phonePublic: String): String {
        // The fixed label comes first, then the computer key, then the phone key. Both sides must
        // use this order, because swapping the keys changes the code.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("conclave code liaison v1\n$computerPublic\n$phonePublic".toByteArray())
        // The first four digest bytes are read big-endian into a Long, so the value stays in
        // 0..4294967295 and is never negative.
        val head = ((digest[0].toLong() and 0xff) shl 24) or
            ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or
            (digest[3].toLong() and 0xff)
        // If the digest starts 00 00 30 39, head is 12345 and the code is "012345".
        return String.format("%06d", head % 1_000_000)
    }

    /** Splits a six-digit code as `123 456`. */
    fun grouped(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    // ----- the parcel: made by the computer, opened here ----------------------------

    /** The relay's verdict on a drop. */
    enum class Drop { SENT, USED, UNREACHABLE }

    fun dropOf(status: Int): Drop = when (status) {
        201 -> Drop.SENT
        409 -> Drop.USED
        else -> Drop.UNREACHABLE
    }

    /** What to tell the user about a drop; nothing when it was sent. */
    fun dropWords(d: Drop): String? = when (d) {
        Drop.SENT -> null
        Drop.USED -> L.t(R.string.phone_handover_deja_servi)
        Drop.UNREACHABLE -> L.t(R.string.phone_handover_relais)
    }

    /** Seals the phone's request to the computer's key from the link. */
    fun request(
        link: Link,
        phonePublic: ByteArray,
        box: String,
        name: String
    ): JsonObject {
        // The phone's chosen name is cleaned like the machine name and falls back to "Android".
        val b = JsonObject()
        b.addProperty("format", 1)
        b.addProperty("public", AudioEnvelope.b64u(phonePublic))
        b.addProperty("box", box)
        b.addProperty("name", cleanName(name).ifEmpty { "Android" })
        b.addProperty("platform", PLATFORM)
        // The UTF-8 JSON goes to AccessKeys.seal with a single recipient, "computer", using the
        // link's key, and is tagged with REF_REQUEST.
        return AccessKeys.seal(
            b.toString().toByteArray(Charsets.UTF_8),
            listOf("computer" to link.keyBytes),
            REF_REQUEST
        )
    }

    sealed class Opened {
        data class Linked(val bundle: Bundle) : Opened()
        /**
         * If a message is present, words embeds it; otherwise a generic refusal text is used.
         */
        data class Refused(val message: String? = null) : Opened() {
            val words: String
                get() = message?.let {
                    L.t(R.string.phone_handover_refuse_message, it)
                } ?: L.t(R.string.phone_handover_refuse)
        }
        object Malformed : Opened()
    }

    data class Bundle(
        val host: String,
        val token: String,
        val deviceId: String,
        val member: String,
        val setupKey: String?,
        val pins: List<String>,
        val signKey: String?,
        val pqFp: String?,
        val audioKey: String?,
        val scopes: List<String>
    ) {
        fun pairingLink(): PairingLink =
            PairingLink(host, "", pins, signKey, pqFp = pqFp)

        // Keeps the token and the keys out of logs.
        override fun toString(): String =
            "Bundle($host, clé ${if (setupKey != null) "oui" else "non"})"
    }

    /** Opens the computer's answer; anything unexpected or unreadable is [Opened.Malformed]. */
    fun open(sealed: JsonObject, phonePrivate: ByteArray): Opened = runCatching {
        // A ref that is not a primitive reads as null and ends up malformed.
        val ref = sealed.getAsJsonObject("envelope")?.get("ref")
            ?.takeIf { it.isJsonPrimitive }?.asString
        if (ref != REF_LINK && ref != REF_REFUSED) return Opened.Malformed
        // A wrong key, text that is not JSON, or JSON that is not an object throws, and the outer
        // runCatching turns that into Malformed.
        val parcel = JsonParser.parseString(
            String(SealedText.plain(sealed, phonePrivate), Charsets.UTF_8)
        ).asJsonObject
        if (ref == REF_REFUSED) {
            // A refusal counts only when it has format 1 and refused set to true.
            if (parcel.jsonInt("format") != 1 ||
                parcel.get("refused")?.takeIf { it.isJsonPrimitive }?.asBoolean != true
            ) return Opened.Malformed
            // The message is cleaned the same way as cleanName but capped at MESSAGE_MAX. An empty
            // result becomes null, so words falls back to the generic text.
            return Opened.Refused(parcel.str("message")?.filterNot { it.isISOControl() }?.trim()
                ?.take(MESSAGE_MAX)?.trim()?.takeIf(String::isNotEmpty))
        }
        bundle(parcel)?.let(Opened::Linked) ?: Opened.Malformed
    }.getOrElse { Opened.Malformed }

    fun bundle(b: JsonObject): Bundle? {
        // Only format 1 is accepted.
        if (b.jsonInt("format") != 1) return null
        // Lower-casing and stripping trailing dots happen before the allow check, so
        // "Example.COM." is checked as "example.com".
        val host = b.str("h")?.lowercase()?.trimEnd('.') ?: return null
        if (!PairingLink.isAllowedHost(host)) return null

        val token = b.str("token") ?: return null
        // A valid token is "cv_" followed by at least one character, with no whitespace anywhere.
        if (!token.startsWith("cv_") || token.length <= 3 || token.any { it.isWhitespace() }) {
            return null
        }
        val deviceId = b.str("device_id")?.takeIf(String::isNotBlank) ?: return null
        val key = b.str("n")
        // The setup key is optional, but a key that is present and fails SETUP_KEY rejects the
        // whole bundle.
        if (key != null && !PairingLink.SETUP_KEY.matches(key)) return null

        // Pins are read only when v is the string "1". Blank entries are dropped, so "a,,b" gives
        // two pins.
        val pins = if (b.str("v") == "1") {
            (b.str("p") ?: "").split(',').filter(String::isNotBlank)
        } else {
            emptyList()
        }
        // Five pins, or a single invalid one, empties the list instead of failing the bundle, and
        // this also discards the signing key.
        val validPins = pins.takeIf { it.isNotEmpty() && it.size <= 4 && it.all(ConclavePins::validPin) }
            ?: emptyList()
        // The signing key only counts alongside valid pins.
        val signKey = b.str("k")?.takeIf { validPins.isNotEmpty() && KEY.matches(it) }
        // Unlike the signing key, an audio key that fails KEY rejects the whole bundle.
        val audioKey = b.str("a")
        if (audioKey != null && !KEY.matches(audioKey)) return null
        // A null fingerprint result rejects the bundle; otherwise only its value is kept.
        val q = PairingLink.pqFingerprint(b.str("q"), signKey) ?: return null
        // Non-primitive entries are skipped. If "scopes" is not an array, getAsJsonArray throws
        // and the list is empty.
        val scopes = runCatching {
            b.getAsJsonArray("scopes")?.mapNotNull {
                if (it.isJsonPrimitive) it.asString else null
            }
        }.getOrNull().orEmpty()
        // A missing member becomes an empty string.
        return Bundle(host, token, deviceId, b.str("member").orEmpty(), key, validPins,
            signKey, q.value, audioKey, scopes)
    }

    // ----- the relay ----------------------------------------------------------------

    /** 201 → sent; 409 → box already used; anything else or a failure → unreachable. */
    fun drop(box: String, sealed: JsonObject, base: String = relayUrl): Drop = try {
        // Uses the same path as pick, so the computer reads from the box the phone writes to.
        val request = Request.Builder().url("$base/api/handover/$box")
            .put(sealed.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response; only the status code matters.
        client.newCall(request).execute().use { dropOf(it.code) }
    } catch (_: Throwable) {
        // This also covers a malformed base URL, which fails while the request is being built.
        Drop.UNREACHABLE
    }

    /** The parcel in the box, or null for anything but a 200 carrying a JSON object, and on any failure. */
    fun pick(box: String, base: String = relayUrl): JsonObject? = try {
        // A missing body parses as an empty string, which gives JSON null. asJsonObject then
        // throws, so the result is null, the same as for a body that is not an object.
        client.newCall(Request.Builder().url("$base/api/handover/$box").get().build())
            .execute().use { response ->
                if (response.code != 200) null
                else JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
            }
    } catch (_: Throwable) {
        null
    }

    // Narrow primitive reads: `asString` throws on an object or an array, so only
    // primitives are read.
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A non-numeric string such as "one" makes asInt throw, and the read gives null.
     */
    private fun JsonObject.jsonInt(key: String): Int? = runCatching {
        get(key)?.takeIf { it.isJsonPrimitive }?.asInt
    }.getOrNull()
}
