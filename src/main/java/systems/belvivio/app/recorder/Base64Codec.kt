/*
 * Converts bytes to and from the standard 64-character base64 alphabet. encode takes three bytes
 * at a time and writes four characters, using '=' for positions past the end of the data. decode
 * strips whitespace and trailing '=', looks each character up in INDEX and packs the six-bit
 * values into bytes. A bad length or a bad character raises IllegalArgumentException.
 */
package systems.belvivio.app.recorder

import java.io.IOException
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Standard base64 encoding and decoding.
 */
object Base64Codec {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Maps a character code to its six-bit value, or -1 if it is not in the alphabet. The table
     * has 128 entries because decode checks that a code is below 128 before indexing.
     */
    private val INDEX = IntArray(128) { -1 }.also { t -> ALPHABET.forEachIndexed { i, c -> t[c.code] = i } }

    /** Standard base64, `=`-padded, no line breaks. */
    fun encode(data: ByteArray): String {
        // Each started group of three bytes becomes four characters, so 4 bytes give 2 groups and
        // 8 characters.
        val out = StringBuilder(((data.size + 2) / 3) * 4)
        var i = 0
        while (i < data.size) {
            val b0 = data[i].toInt() and 0xFF
            val b1 = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < data.size) data[i + 2].toInt() and 0xFF else 0
            out.append(ALPHABET[b0 ushr 2])
            out.append(ALPHABET[((b0 and 0x03) shl 4) or (b1 ushr 4)])
            // With one byte left in the final group, the last two characters are '='. With two
            // bytes left, only the last character is '='.
            out.append(if (i + 1 < data.size) ALPHABET[((b1 and 0x0F) shl 2) or (b2 ushr 6)] else '=')
            out.append(if (i + 2 < data.size) ALPHABET[b2 and 0x3F] else '=')
            i += 3
        }
        return out.toString()
    }

    /**
     * Ignores whitespace and trailing `=`, so unpadded input decodes as well.
     */
    @Throws(IOException::class)
    fun decode(text: String): ByteArray {
        val clean = text.filterNot { it.isWhitespace() }.trimEnd('=')
        // 4k + 1 characters cannot encode a whole number of bytes.
        if (clean.length % 4 == 1) throw IllegalArgumentException(L.t(R.string.base64_codec_bad_base64_length))
        // Every 4 characters give 3 bytes, and 2 or 3 extra characters give 1 or 2 bytes. For
        // example, 3 characters carry 18 bits and give 2 bytes.
        val out = ByteArray(clean.length * 3 / 4)
        var written = 0
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val value = if (ch.code < 128) INDEX[ch.code] else -1
            if (value < 0) throw IllegalArgumentException(L.t(R.string.base64_codec_bad_base64_character))
            // Shift the 6-bit value into the accumulator and emit a byte once 8 bits are available.
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // After this, bits holds the leftover count of 0, 2 or 4. The older high bits of
                // buffer shift off the top of the Int, and toByte keeps only the low eight bits,
                // so they never reach the output.
                out[written++] = (buffer ushr bits).toByte()
            }
        }
        // Leftover bits of a partial final group are dropped.
        return out
    }
}
