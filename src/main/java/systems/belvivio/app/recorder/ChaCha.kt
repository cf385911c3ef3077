/*
 * Implements the ChaCha20 stream cipher and the AEAD_CHACHA20_POLY1305 construction built on it.
 * xorInto fills a 16-word state from the constants, key, block counter and nonce, then runs block
 * once per 64 bytes and XORs that keystream into the output. xor wraps it with a fresh output
 * array. sealAead encrypts from counter 1 and appends a tag from aeadTag, which takes a one-time
 * Poly1305 key from the counter-0 block of the same key and nonce. openAead recomputes that tag
 * and decrypts only when it matches.
 */
package systems.belvivio.app.recorder

import java.security.MessageDigest

/**
 * ChaCha20-Poly1305 (RFC 8439).
 */
object ChaCha {
    private val CONSTANTS = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)

    /** ChaCha20 stream XOR with [counter]. Symmetric: encrypt == decrypt. */
    fun xor(key: ByteArray, counter: Long, nonce: ByteArray, input: ByteArray): ByteArray {
        val out = ByteArray(input.size)
        xorInto(key, counter, nonce, input, 0, input.size, out, 0)
        return out
    }

    /**
     * ChaCha20 stream XOR of [len] bytes at [inOff] of [input] into [out] at [outOff]
     * ([xor] passes 0 for both offsets).
     */
    fun xorInto(
        key: ByteArray,
        counter: Long,
        nonce: ByteArray,
        input: ByteArray,
        inOff: Int,
        len: Int,
        out: ByteArray,
        outOff: Int,
    ) {
        require(key.size == 32) { "ChaCha20 key must be 32 bytes" }
        require(nonce.size == 12) { "ChaCha20 nonce must be 12 bytes" }
        // The block counter is a 32-bit word (RFC 8439). Reject a counter outside
        // [0, 2^32-1] and any stream that would WRAP the counter mid-encryption — that
        // reuses keystream across blocks.
        require(counter in 0L..0xFFFF_FFFFL) { "ChaCha20 counter out of range" }
        // Ceiling division: a len of 100 gives (100+63)/64 = 2 blocks, and a len of 0 gives 0
        // blocks, so the loop below never runs.
        val blocks = (len + 63) / 64                          // keystream blocks this call consumes
        // With counter 0xFFFFFFFF only one block fits, because 0xFFFFFFFF + 1 equals 2^32. A
        // 65-byte input (2 blocks) at that counter is rejected.
        require(counter + blocks <= (1L shl 32)) { "Exceeded the 32-bit ChaCha20 block counter for this nonce" }

        val state = IntArray(16)
        System.arraycopy(CONSTANTS, 0, state, 0, 4)
        for (i in 0 until 8) state[4 + i] = le32(key, i * 4)
        // The range check keeps all 32 bits intact; counters above 2^31-1 become negative ints
        // with the same bit pattern.
        state[12] = counter.toInt()
        for (i in 0 until 3) state[13 + i] = le32(nonce, i * 4)

        val work = IntArray(16)
        val keystream = IntArray(16)
        var pos = 0
        while (pos < len) {
            block(state, work, keystream)
            // The last block may be partial, and its leftover keystream bytes are dropped.
            val take = minOf(64, len - pos)
            for (j in 0 until take) {
                // Keystream words are read out little-endian: byte j comes from word j/4, shifted
                // by 8*(j mod 4). For example, j=6 reads word 1 shifted right by 16.
                val word = keystream[j ushr 2]
                val byte = (word ushr (8 * (j and 3))).toByte()
                out[outOff + pos + j] = (input[inOff + pos + j].toInt() xor byte.toInt()).toByte()
            }
            pos += take
            state[12] += 1                                     // counter increments per block
        }
    }

    /** RFC 8439 §2.8: AEAD_CHACHA20_POLY1305. Returns ciphertext || 16-byte tag. */
    fun sealAead(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val ciphertext = xor(key, counter = 1L, nonce, plaintext)
        val tag = aeadTag(key, nonce, ciphertext, aad)
        return ciphertext + tag
    }

    /** Constant-time tag check; returns plaintext or null on auth failure (no oracle). */
    fun openAead(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
        // Fewer than 16 bytes cannot hold a tag, so the input is treated as failing
        // authentication.
        if (sealed.size < 16) return null
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val presented = sealed.copyOfRange(sealed.size - 16, sealed.size)
        val expected = aeadTag(key, nonce, ciphertext, aad)
        // The tag is checked before any decryption, so a mismatch returns no plaintext at all.
        if (!MessageDigest.isEqual(presented, expected)) return null
        return xor(key, counter = 1L, nonce, ciphertext)
    }

    private fun aeadTag(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray {
        // Poly1305 one-time key = first 32 bytes of the ChaCha20 block at counter 0.
        val keyBlock = xor(key, counter = 0L, nonce, ByteArray(32))
        val poly = Poly1305(keyBlock)
        poly.update(aad)
        // Zero padding brings the data to a 16-byte boundary: 20 bytes get 12, and thanks to the
        // outer modulo, 32 bytes get 0 rather than 16.
        poly.update(ByteArray((16 - aad.size % 16) % 16))
        poly.update(ciphertext)
        poly.update(ByteArray((16 - ciphertext.size % 16) % 16))
        // The lengths go last, as 8-byte little-endian values, aad before ciphertext.
        poly.update(le64(aad.size.toLong()))
        poly.update(le64(ciphertext.size.toLong()))
        return poly.finish()
    }

    /**
     * Computes one 64-byte keystream block into out, leaving state untouched so the caller can
     * advance the counter.
     */
    private fun block(state: IntArray, work: IntArray, out: IntArray) {
        System.arraycopy(state, 0, work, 0, 16)
        repeat(10) {                                           // 10 double-rounds = 20 rounds
            // The first four quarter-rounds mix columns, and the next four mix diagonals.
            quarter(work, 0, 4, 8, 12); quarter(work, 1, 5, 9, 13)
            quarter(work, 2, 6, 10, 14); quarter(work, 3, 7, 11, 15)
            quarter(work, 0, 5, 10, 15); quarter(work, 1, 6, 11, 12)
            quarter(work, 2, 7, 8, 13); quarter(work, 3, 4, 9, 14)
        }
        for (i in 0 until 16) out[i] = work[i] + state[i]      // wrapping add, no mask needed
    }

    private fun quarter(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 16)
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 12)
        x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] xor x[a], 8)
        x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] xor x[c], 7)
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending over the higher bits.
     */
    internal fun le32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
                ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    /**
     * Byte i holds bits 8i through 8i+7, so 300 becomes 2C 01 00 00 00 00 00 00.
     */
    private fun le64(v: Long): ByteArray = ByteArray(8) { i -> (v ushr (8 * i)).toByte() }
}
