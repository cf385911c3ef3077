/*
 * Turns the sealed voice-print envelope of a server response into validated prints that stay
 * base64url-encoded, then builds the body that sends them back and reads the server's reply. open
 * unwraps and checks the envelope, then passes the plaintext to parse. parse keeps only the voices
 * whose decoded vector is exactly dim float32 values. The resulting Prints feeds both
 * profilePrints and body, which copy the stored strings unchanged into JSON. outcome maps the
 * status code and body of the reply to an Outcome, while floats and sha256 decode a stored print
 * whenever it is needed.
 */
package systems.belvivio.app.voix

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.audio.SealedText
import systems.belvivio.audio.AudioEnvelope
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Voice prints (speaker embedding vectors) kept alongside a recording: opening
 * the sealed `voice_prints` envelope of a server response, reading it, and
 * building the body that sends the prints back.
 *
 * Pure functions only — no side effect, no network.
 */
object VoicePrints {

    /** Route the prints are sent to. */
    const val PATH = "/api/conclave/voices/prints"

    /** Identifier of the embedding model behind the vectors. */
    const val MODEL = "speechbrain/spkrec-ecapa-voxceleb"

    /** Upper bound of voices sent in one body; the rest are left out. */
    const val MAX = 50

    /** Print of one voice, already encoded the way the route carries it. */
    data class Print(
        val voice: String,
        /** base64url of a IEEE-754 float32 little-endian vector. */
        val print: String,
        val seconds: Double
    )

    /** A whole `voice_prints` envelope, deciphered and validated. */
    data class Prints(
        val model: String,
        /** Number of components of each vector. */
        val dim: Int,
        val voices: Map<String, Print>
    ) {
        /**
         * Lookup by voice name gives null for a voice that was skipped during parsing or was never
         * present.
         */
        operator fun get(voice: String): Print? = voices[voice]
    }

    /**
     * Opens the sealed `voice_prints` envelope of a server response, or returns
     * null when it is absent, cannot be opened, or fails its `plain_sha256` check.
     */
    fun open(response: JsonObject?, privateKey: ByteArray): Prints? {
        // A null response, or anything under voice_prints that is not a JSON object, ends here
        // with null.
        val env = response?.get("voice_prints")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Any exception thrown while unsealing becomes null instead of reaching the caller.
        val plain = runCatching { SealedText.plain(env, privateKey) }.getOrNull() ?: return null
        val tag = env.get("plain_sha256")?.takeIf { it.isJsonPrimitive }?.asString
        // The check is optional: without a primitive plain_sha256 the plaintext is accepted as is,
        // and with one it must equal SealedText.sha256 of the plaintext.
        if (tag != null && tag != SealedText.sha256(plain)) return null
        return parse(plain)
    }

    /**
     * Read the JSON envelope of the prints (`{v, model, dim, voices:{…}}`). A
     * malformed envelope — wrong version, missing model, non-positive `dim` —
     * yields null; a voice whose vector size contradicts `dim` is skipped.
     */
    fun parse(plain: ByteArray): Prints? {
        // Gson failures such as invalid JSON, a non-object root or a non-numeric v or dim are
        // caught here and give null, while each explicit return null inside the lambda leaves
        // parse directly.
        return runCatching {
            val root = JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
            val version = root.get("v")
            if (version == null || version.asInt != 1) return null
            val model = root.get("model")?.asString ?: return null
            val dim = root.get("dim")?.asInt ?: return null
            if (dim <= 0) return null
            // A LinkedHashMap keeps the voices in the order they appear in the JSON object.
            val voices = LinkedHashMap<String, Print>()
            val map = root.getAsJsonObject("voices")
            // A missing voices object is not an error, and the result then holds an empty map.
            if (map != null) {
                for ((voice, element) in map.entrySet()) {
                    val v = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val b64 = v.get("print")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                    // A vector whose size does not match `dim` would poison the matching.
                    val bytes = runCatching { AudioEnvelope.unb64u(b64).size }.getOrNull()
                    // Each component is a 4-byte float32, so with a dim of 192 the decoded vector
                    // must be 768 bytes; an undecodable string gives null, which also fails this
                    // test.
                    if (bytes != dim * 4) continue
                    // A missing or non-primitive seconds value defaults to 0.0.
                    val seconds = v.get("seconds")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
                    voices[voice] = Print(voice, b64, seconds)
                }
            }
            Prints(model, dim, voices)
        }.getOrNull()
    }

    /** Decode a base64url print into the floats it represents. */
    fun floats(print: String): FloatArray {
        val buf = ByteBuffer.wrap(AudioEnvelope.unb64u(print)).order(ByteOrder.LITTLE_ENDIAN)
        // Trailing bytes beyond a multiple of four are ignored, so a 10-byte input gives two
        // floats.
        return FloatArray(buf.remaining() / 4) { buf.float }
    }

    /** SHA-256 of the decoded print bytes. */
    fun sha256(print: String): String =
        SealedText.sha256(AudioEnvelope.unb64u(print))

    /** The known prints of `voices`, keyed by voice, or null when there are none. */
    fun profilePrints(prints: Prints?, voices: Collection<String>): JsonObject? {
        val json = JsonObject()
        for (voice in voices) {
            // Voices without a print are skipped without error, and so is every voice when prints
            // is null.
            val print = prints?.get(voice) ?: continue
            json.add(voice, JsonObject().apply {
                addProperty("print", print.print)
                addProperty("seconds", print.seconds)
            })
        }
        return if (json.size() <= 0) null else json
    }

    /**
     * Body sending the prints of `voices` for a recording, or null when there
     * are none to give.
     */
    fun body(
        recording: String,
        forWho: String,
        prints: Prints?,
        voices: Collection<String>
    ): JsonObject? {
        // Duplicates and unknown voices are dropped before the cap, so the MAX slots hold distinct
        // known voices in the caller's order.
        val picked = voices.distinct().mapNotNull { prints?.get(it) }.take(MAX)
        // A null prints already leaves picked empty, and the explicit test also lets prints be
        // used as non-null below.
        if (prints == null || picked.isEmpty()) return null
        val body = JsonObject()
        body.addProperty("recording", recording)
        body.addProperty("for", forWho)
        body.addProperty("model", prints.model)
        body.add("voices", JsonArray().also { array ->
            picked.forEach { print ->
                array.add(JsonObject().apply {
                    addProperty("voice", print.voice)
                    addProperty("print", print.print)
                    addProperty("seconds", print.seconds)
                })
            }
        })
        return body
    }

    /** What the server's answer to the prints means. */
    enum class Outcome {
        /** Stored. */
        SENT,

        /** No route to receive the prints: an older server, without the feature. */
        OLDER,

        /** The server refused these exact vectors (`print_mismatch`). */
        MISMATCH,

        /** The server could not understand the form of these vectors (`print_format`). */
        FORMAT,

        /** Any other refusal. */
        REFUSED
    }

    /** Outcome of sending the prints, from the status code and response body. */
    fun outcome(code: Int, body: String?): Outcome {
        fun str(json: JsonObject?, key: String): String? =
            json?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

        // Any 2xx status counts as stored, and the body is not read.
        if (code in 200..299) return Outcome.SENT
        // A null, empty or non-object body leaves json null.
        val json = runCatching { JsonParser.parseString(body ?: "").asJsonObject }.getOrNull()
        val reason = str(json, "reason")
        // The reason is mapped for every non-2xx code, even though a 405 ignores it.
        val refusal = when (reason) {
            "print_mismatch" -> Outcome.MISMATCH
            "print_format" -> Outcome.FORMAT
            else -> Outcome.REFUSED
        }
        return when (code) {
            405 -> Outcome.OLDER
            // A 404 counts as a missing route unless its JSON body names another error.
            404 -> {
                val error = str(json, "error")
                // A 404 with the body {"error":"Not found."} gives OLDER, and so does an
                // unparsable body or one without an error field, while {"error":"bad
                // vector","reason":"print_format"} gives FORMAT.
                if (json == null || str(json, "code") == "unknown_route" || error == null ||
                    Regex("^(route inconnue|unknown route|not found)\\.?$", RegexOption.IGNORE_CASE).matches(error)
                ) Outcome.OLDER else refusal
            }
            else -> refusal
        }
    }
}
