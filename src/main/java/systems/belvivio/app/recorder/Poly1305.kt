/*
 * Computes a Poly1305 tag over bytes streamed through update, with the clamped r and the pad taken
 * from the key at construction. The accumulator h lives in five 26-bit limbs. block adds one
 * 16-byte block and multiplies by r modulo 2^130 − 5, and buffer holds a tail shorter than 16
 * bytes between update calls. finish absorbs that tail, fully reduces h and adds the pad to
 * produce the 16-byte tag.
 */
package systems.belvivio.app.recorder

/**
 * Poly1305. Accumulation en base 2^26 dans des Long : toutes les
 * multiplications tiennent dans 64 bits non signés sans dépasser.
 */
class Poly1305(key: ByteArray) {
    private val r0: Long
    private val r1: Long
    private val r2: Long
    private val r3: Long
    private val r4: Long
    private val pad = LongArray(4)

    private var h0 = 0L
    private var h1 = 0L
    private var h2 = 0L
    private var h3 = 0L
    private var h4 = 0L

    private val buffer = ByteArray(16)
    private var buffered = 0

    init {
        require(key.size == 32) { "Poly1305 key must be 32 bytes" }
        // r, bridé, puis découpé en 5×26 bits.
        r0 = u32(key, 0) and 0x3FFFFFF
        // Each limb reads 4 bytes at an offset whose shift lands on bit 26·i. Offset 3 shifted by
        // 2 starts at bit 26, and offset 6 shifted by 4 starts at bit 52. The masks also clear the
        // bits that Poly1305 clamps in r.
        r1 = (u32(key, 3) ushr 2) and 0x3FFFF03
        r2 = (u32(key, 6) ushr 4) and 0x3FFC0FF
        r3 = (u32(key, 9) ushr 6) and 0x3F03FFF
        r4 = (u32(key, 12) ushr 8) and 0x00FFFFF
        for (i in 0 until 4) pad[i] = u32(key, 16 + i * 4)
    }

    fun update(data: ByteArray) {
        var off = 0
        // Bytes left from the previous call are topped up to a full block first. If the new data
        // cannot fill that block, the bytes simply wait in buffer.
        if (buffered > 0) {
            val take = minOf(16 - buffered, data.size)
            System.arraycopy(data, 0, buffer, buffered, take)
            buffered += take; off += take
            if (buffered < 16) return
            block(buffer, 0, FULL)
            buffered = 0
        }
        while (data.size - off >= 16) {
            block(data, off, FULL)
            off += 16
        }
        if (off < data.size) {
            System.arraycopy(data, off, buffer, 0, data.size - off)
            buffered = data.size - off
        }
    }

    fun finish(): ByteArray {
        if (buffered > 0) {
            val last = ByteArray(16)
            System.arraycopy(buffer, 0, last, 0, buffered)
            // A short tail gets a 1 byte right after its data, zeros after that, and no extra high
            // bit. With 5 leftover bytes, the 1 goes at index 5.
            last[buffered] = 1
            block(last, 0, 0L)
        }

        // Propagation des retenues.
        var c: Long
        // After block, each limb may slightly exceed 26 bits. Carries run up the limbs, and the
        // top carry wraps into h0 multiplied by 5, because 2^130 ≡ 5 modulo p.
        c = h1 ushr 26; h1 = h1 and MASK; h2 += c
        c = h2 ushr 26; h2 = h2 and MASK; h3 += c
        c = h3 ushr 26; h3 = h3 and MASK; h4 += c
        c = h4 ushr 26; h4 = h4 and MASK; h0 += c * 5
        c = h0 ushr 26; h0 = h0 and MASK; h1 += c

        // Réduction modulo 2^130 - 5 : on calcule h + 5 et, s'il dépasse, on le garde.
        var g0 = h0 + 5
        c = g0 ushr 26; g0 = g0 and MASK
        var g1 = h1 + c
        c = g1 ushr 26; g1 = g1 and MASK
        var g2 = h2 + c
        c = g2 ushr 26; g2 = g2 and MASK
        var g3 = h3 + c
        c = g3 ushr 26; g3 = g3 and MASK
        // Subtracting 2^26 from the top limb removes 2^130. So g holds h + 5 − 2^130, which is h −
        // p.
        val g4 = h4 + c - (1L shl 26)

        // g4 négatif ⇔ h < p : on garde h ; sinon h ≥ p : on garde g.
        if (g4 >= 0) { h0 = g0; h1 = g1; h2 = g2; h3 = g3; h4 = g4 }

        // h recollé sur 4 × 32 bits, plus le pad, modulo 2^128.
        val w0 = (h0 or (h1 shl 26)) and 0xFFFFFFFFL
        val w1 = ((h1 ushr 6) or (h2 shl 20)) and 0xFFFFFFFFL
        val w2 = ((h2 ushr 12) or (h3 shl 14)) and 0xFFFFFFFFL
        val w3 = ((h3 ushr 18) or (h4 shl 8)) and 0xFFFFFFFFL

        val tag = ByteArray(16)
        var f = w0 + pad[0];             put32(tag, 0, f)
        f = w1 + pad[1] + (f ushr 32);   put32(tag, 4, f)
        f = w2 + pad[2] + (f ushr 32);   put32(tag, 8, f)
        f = w3 + pad[3] + (f ushr 32);   put32(tag, 12, f)
        return tag
    }

    private fun block(m: ByteArray, o: Int, hibit: Long) {
        // Ajout du bloc à h, puis multiplication par r modulo 2^130 - 5
        // par "repliage" (5 × les mots hauts).
        val s1 = r1 * 5
        val s2 = r2 * 5
        val s3 = r3 * 5
        val s4 = r4 * 5

        h0 += u32(m, o) and MASK;                       h1 += (u32(m, o + 3) ushr 2) and MASK
        h2 += (u32(m, o + 6) ushr 4) and MASK;          h3 += (u32(m, o + 9) ushr 6) and MASK
        // hibit adds 2^128 to each full block, since FULL is bit 24 of the top limb and 104 + 24 =
        // 128. This matches the 1 byte appended to short tails.
        h4 += (u32(m, o + 12) ushr 8) or hibit

        val d0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
        var d1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2
        var d2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3
        var d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4
        var d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0

        var c = d0 ushr 26; h0 = d0 and MASK; d1 += c
        c = d1 ushr 26; h1 = d1 and MASK; d2 += c
        c = d2 ushr 26; h2 = d2 and MASK; d3 += c
        c = d3 ushr 26; h3 = d3 and MASK; d4 += c
        c = d4 ushr 26; h4 = d4 and MASK; h0 += c * 5
        c = h0 ushr 26; h0 = h0 and MASK; h1 += c
    }

    private companion object {
        const val MASK = 0x3FFFFFFL      // 26 bits
        const val FULL = 0x1000000L      // le bit de poids fort du bloc

        fun u32(b: ByteArray, o: Int): Long = ChaCha.le32(b, o).toLong() and 0xFFFFFFFFL
        fun put32(out: ByteArray, o: Int, v: Long) {
            out[o] = v.toByte(); out[o + 1] = (v ushr 8).toByte()
            out[o + 2] = (v ushr 16).toByte(); out[o + 3] = (v ushr 24).toByte()
        }
    }
}
