/*
 * Turns the private keys of a key kit into a Base32 recovery code with a truncated SHA-256
 * checksum, and reads such codes back. Encoding builds a byte payload, converts it to Base32 and
 * splits it into hyphenated groups of four. A v1 payload is the key plus 2 check bytes. A v2
 * payload is a version byte, a tag byte, the keys and 4 check bytes. Reading strips hyphens and
 * whitespace, decodes the Base32 and tells v1 from v2 by length and then by the version byte. read
 * also accepts and checks an optional QR prefix. Buffers holding key bytes are zeroed in finally
 * blocks, and callers are left to wipe the kits they get back.
 */
package systems.belvivio.app.audio

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * The printed recovery code of a key kit: the private keys in Base32, followed by
 * a truncated SHA-256 checksum, grouped by four characters. A v1 code carries only
 * the X25519 key; a v2 code carries a part tag, the X25519 and PQ keys, and
 * optionally the ML-DSA key.
 */
object RecoveryCode {

    /**
     * A v1 kit leaves pq and mldsa null. Every key array is a fresh copy that the receiver must
     * wipe.
     */
    class Kit(
        val version: Int,
        val x25519: ByteArray,
        val pq: ByteArray? = null,
        val mldsa: ByteArray? = null,
    ) {
        /** Zeroes the keys of the kit. */
        fun wipe() {
            x25519.fill(0)
            pq?.fill(0)
            mldsa?.fill(0)
        }
    }

    /** The result of a read: [Bad] for a code that is not a valid kit, [Newer] for a
     * kit in a format this reader does not handle. */
    sealed class Read {
        class Ok(val value: Kit) : Read()
        object Bad : Read()
        object Newer : Read()

        /** The decoded kit, or `null` when the read did not succeed. */
        val kit: Kit? get() = (this as? Ok)?.value
    }

    /**
     * The alphabet has no 0, 1, 8 or 9, so a code containing those characters fails to decode.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    const val PREFIX = "conclave-secours:"

    /**
     * A v2 payload's second byte is the OR of these bits: 3 without ML-DSA, 7 with it.
     */
    const val PART_X25519 = 1 shl 0
    const val PART_PQ = 1 shl 1
    const val PART_MLDSA = 1 shl 2

    const val VERSION_2 = 2

    /**
     * A v1 code is 34 bytes, which is 272 bits or 55 characters. A v2 code is 70 bytes (112
     * characters), or 102 bytes (164 characters) with ML-DSA.
     */
    private const val CHECK_V1 = 2    // checksum bytes (truncated SHA-256) of a v1 code
    private const val CHECK_V2 = 4    // ditto, for a v2 code

    /** Prefixes of the QR text, by version. */
    const val QR_V1 = "conclave-secours:1:"
    const val QR_V2 = "conclave-secours:2:"

    private const val KEY = 32

    /** The v1 code of an X25519 private key. */
    fun encode(privateKey: ByteArray): String {
        require(privateKey.size == KEY) { "an X25519 private key is $KEY bytes" }
        // A 32-byte key plus 2 check bytes gives 55 characters, which make 14 groups, the last one
        // 3 characters long.
        return grouped(base32(privateKey + sha256(privateKey).copyOf(CHECK_V1)))
    }

    /** [payloadV2] in grouped Base32: the v2 code to write down. */
    fun encodeV2(x25519: ByteArray, pq: ByteArray): String {
        val payload = payloadV2(x25519, pq)
        // The payload is zeroed even when encoding throws.
        return try { grouped(base32(payload)) } finally { payload.fill(0) }
    }

    fun payloadV2(
        x25519: ByteArray, pq: ByteArray, mldsa: ByteArray? = null,
    ): ByteArray {
        require(x25519.size == KEY && pq.size == KEY &&
                (mldsa == null || mldsa.size == KEY)) { "each key of the kit is $KEY bytes" }
        val tag = (PART_X25519 or PART_PQ or
            (if (mldsa != null) PART_MLDSA else 0)).toByte()
        // Layout: [version][tag][x25519][pq][mldsa?]. The checksum covers the version and tag
        // bytes too.
        val body = byteArrayOf(VERSION_2.toByte(), tag) + x25519 + pq + (mldsa ?: ByteArray(0))
        try {
            val check = sha256(body).copyOf(CHECK_V2)
            return body + check
        } finally {
            // `body` holds copies of the private keys: zero it once the result is built.
            body.fill(0)
        }
    }

    /** The X25519 key of a v1 code; `null` for any other code. To read a v2 kit:
     * [decodeKit] / [read]. */
    fun decode(code: String): ByteArray? {
        val kit = decodeKit(code).kit ?: return null
        if (kit.version != 1) {
            kit.wipe()
            return null
        }
        return kit.x25519
    }

    /** Decodes a v1 or v2 code. [Read.Bad] when the size or the checksum does not
     * match; [Read.Newer] for unknown part bits, or for an ML-DSA part when [mldsa]
     * is false. */
    fun decodeKit(code: String, mldsa: Boolean = false): Read {
        // For a 55-character code, the 275 bits give 34 bytes, and the 3 spare bits are dropped.
        val bytes = unbase32(clean(code)) ?: return Read.Bad
        // The key at the given index of a v2 payload.
        fun key(index: Int) = bytes.copyOfRange(index * KEY + 2, (index + 1) * KEY + 2)
        try {
            // The shortest v2 payload is 70 bytes, so a 34-byte payload can only be v1.
            if (bytes.size == KEY + CHECK_V1) {
                val key = bytes.copyOf(KEY)
                val sum = sha256(key).copyOf(CHECK_V1)
                if (!sum.contentEquals(bytes.copyOfRange(KEY, bytes.size))) {
                    key.fill(0)
                    return Read.Bad
                }
                return Read.Ok(Kit(1, key))
            }
            if (bytes.size < 2 || bytes[0] != VERSION_2.toByte()) return Read.Bad
            val tag = bytes[1].toInt() and 0xFF
            // Unknown part bits: a newer format.
            if (tag and (PART_X25519 or PART_PQ or PART_MLDSA).inv() != 0) return Read.Newer
            // The X25519 and PQ parts are both required.
            if (tag and PART_X25519 == 0) return Read.Bad
            if (tag and PART_PQ == 0) return Read.Bad
            // An ML-DSA part is accepted only when the caller opts in.
            if (tag and PART_MLDSA != 0 && !mldsa) return Read.Newer
            val keys = listOf(PART_X25519, PART_PQ, PART_MLDSA).count { tag and it != 0 }
            // keys is 2 or 3 here, so the expected size is 70 or 102 bytes.
            if (bytes.size != 2 + KEY * keys + CHECK_V2) return Read.Bad
            val body = bytes.copyOf(bytes.size - CHECK_V2)
            val sum = sha256(body).copyOf(CHECK_V2)
            val intact = sum.contentEquals(bytes.copyOfRange(bytes.size - CHECK_V2, bytes.size))
            body.fill(0)
            if (!intact) return Read.Bad
            return Read.Ok(
                Kit(
                    version = 2,
                    x25519 = key(0),
                    pq = key(1),
                    mldsa = if (keys == 3) key(2) else null,
                )
            )
        } finally {
            // This runs on every return path. The returned kit holds separate copies made by
            // copyOf or key().
            bytes.fill(0)
        }
    }

    /** Reads a typed or scanned code, with or without a QR prefix. A prefix whose
     * version differs from the decoded kit's gives [Read.Bad]. */
    fun read(text: String, mldsa: Boolean = false): Read {
        val trimmed = text.trim()
        // Without a prefix, the code is decoded directly and either version is accepted.
        if (!trimmed.startsWith(PREFIX, ignoreCase = true)) return decodeKit(trimmed, mldsa)
        val rest = when {
            // rest pairs the remaining code with the version named by the prefix. Any other text
            // after PREFIX gives Bad.
            trimmed.startsWith(QR_V1, ignoreCase = true) -> trimmed.substring(QR_V1.length) to 1
            trimmed.startsWith(QR_V2, ignoreCase = true) -> trimmed.substring(QR_V2.length) to 2
            else -> return Read.Bad
        }
        val read = decodeKit(rest.first, mldsa)
        // Bad and Newer results pass through unchanged.
        val kit = read.kit ?: return read
        // The prefix's version must match the kit's.
        if (kit.version != rest.second) {
            kit.wipe()
            return Read.Bad
        }
        return read
    }

    /** The QR text of a code: the prefix of its version (v1 unless it decodes as v2),
     * then the cleaned code. */
    fun qr(code: String): String =
        "${if (versionOf(code) == 2) QR_V2 else QR_V1}${clean(code)}"

    /** The version of a code's kit, or `null` when it does not decode. */
    fun versionOf(code: String): Int? {
        // Only the version is needed, so the decoded keys are wiped at once.
        val decoded = decodeKit(code, mldsa = true).kit ?: return null
        val version = decoded.version
        decoded.wipe()
        return version
    }

    /** Upper case, without hyphens or whitespace. */
    fun clean(code: String): String =
        code.uppercase().filter { it != '-' && !it.isWhitespace() }

    private fun grouped(code: String): String = code.chunked(4).joinToString("-")

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * buffer gains 8 bits per byte. Only its low `bits` bits are read, so high bits shifted out by
     * the Int do no harm. A final partial group is padded with zero bits, and no '=' is added.
     * Example: the single byte 0xFF gives 11111, which is '7', then 111 padded to 11100, which is
     * 28, or '4'. The result is "74".
     */
    private fun base32(input: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in input) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }

    /**
     * At most one byte is completed per character, because 5 bits arrive each time. Leftover bits
     * under 8 are discarded without checking that they are zero. Any character outside the
     * alphabet, including '=', returns null.
     */
    private fun unbase32(code: String): ByteArray? {
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (char in code) {
            val value = ALPHABET.indexOf(char)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        return out.toByteArray()
    }
}
