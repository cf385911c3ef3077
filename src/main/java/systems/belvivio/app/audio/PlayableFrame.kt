/*
 * Checks the four-byte tag, decodes a big-endian length, and reads and parses that many envelope
 * bytes, which leaves the stream at the start of the body. readFully loops because
 * InputStream.read may return fewer bytes than asked.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStream

/**
 * Parser of the playable-audio frame — `CPL1` | u32be(len) | UTF-8 JSON envelope | body.
 * The envelope may be at most 1 MiB.
 */
object PlayableFrame {
    const val QUERY = "playable=1"

    private const val MAX_ENVELOPE = 1024 * 1024

    /**
     * One parsed frame. [headerBytes] is the 8-byte lead plus the envelope.
     */
    class Frame(val envelope: JsonObject?, val headerBytes: Long)

    /**
     * Reads the lead and the envelope. Null when the stream does not carry the frame, ends
     * early, or the envelope is too large or not a JSON object.
     */
    fun read(input: InputStream): Frame? {
        val lead = readFully(input, 8) ?: return null
        if (String(lead, 0, 4, Charsets.ISO_8859_1) != "CPL1") return null
        /**
         * Each byte is masked to 0..255 before shifting, so length bytes 00 00 01 00 give 256.
         */
        val len = ((lead[4].toInt() and 0xff) shl 24) or ((lead[5].toInt() and 0xff) shl 16) or
                  ((lead[6].toInt() and 0xff) shl 8) or (lead[7].toInt() and 0xff)
        /**
         * A set top bit makes len negative, and that is rejected here too.
         */
        if (len !in 0..MAX_ENVELOPE) return null
        if (len == 0) return Frame(null, 8)
        val envBytes = readFully(input, len) ?: return null
        val env = runCatching { JsonParser.parseString(String(envBytes, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: return null
        /**
         * A 256-byte envelope gives 264, the offset where the body starts.
         */
        return Frame(env, len + 8L)
    }

    /** Fills [n] bytes — null when the stream ends first. */
    private fun readFully(input: InputStream, n: Int): ByteArray? {
        val buf = ByteArray(n)
        var got = 0
        while (got < n) {
            val k = input.read(buf, got, n - got)
            if (k < 0) return null
            got += k
        }
        return buf
    }
}
