/*
 * Parses and decrypts the recorder's container files, checks OGG page integrity, and wraps the
 * per-connection AEAD cipher. parseSessionSecret turns an RSA-wrapped blob into a SessionCipher.
 * That cipher seals outgoing packets behind a rising sequence number and opens incoming ones,
 * rejecting stale sequences. decryptRecorderFile runs parseRecorderHeader first, unwraps the
 * content key through the same RsaDecryptor, and XORs the payload with ChaCha keystream. verifyOgg
 * and verifyOggFile apply one page walk to a byte array and to a streamed file, and opusHead reads
 * codec parameters from decrypted audio.
 */
package systems.belvivio.app.recorder

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream

/**
 * RECORDER.AI container parsing + decryption, OGG page checks and the AEAD session cipher.
 *
 *  - session secret: RSA-decrypts to `[key32 | nonce12 | aad12 | sealed magic]`; the sealed
 *    part must open to [RECORDER_MAGIC].
 *  - .AI file: header (magic, version, header size, CRC, user id, counter, nonce, segment size
 *    at 144, RSA-encrypted key blob at 256); payload is ChaCha20, one stream when the segment
 *    size is 0, otherwise restarted per segment. v1 only (v2 = ECDH/P-256, unsupported).
 */
object RecorderCrypto {

    val RECORDER_MAGIC = "PLAUD.AI".toByteArray(Charsets.US_ASCII)

    /**
     * Decrypt the RSA-wrapped session secret and check that its sealed part opens to
     * [RECORDER_MAGIC] (so a wrong key fails loudly). Returns the AEAD session cipher.
     */
    fun parseSessionSecret(secret: ByteArray, rsa: RsaDecryptor): SessionCipher {
        val pt = rsa.decrypt(secret)
        // The key, nonce and AAD take the first 56 bytes; whatever follows byte 56 is treated as
        // the sealed part.
        if (pt.size < 32 + 12 + 12) throw RecorderCryptoException("session secret too short (${pt.size} bytes)")
        val key = pt.copyOfRange(0, 32)
        val seed = pt.copyOfRange(32, 44)
        val aad = pt.copyOfRange(44, 56)
        val ct = pt.copyOfRange(56, pt.size)
        // This opens with the very key, nonce and AAD that SessionCipher reuses for every frame,
        // so this one check vouches for the whole triple before any traffic.
        val session = ChaCha.openAead(key, seed, ct, aad)
        if (session == null || !session.contentEquals(RECORDER_MAGIC)) {
            throw RecorderCryptoException("session check failed")
        }
        return SessionCipher(key, seed, aad)
    }

    /**
     * Fields follow the container order; byte arrays are copies of slices of the input, so later
     * changes to the file buffer do not reach them.
     */
    data class RecorderHeader(
        val version: Int,
        val headerSize: Int,
        val crc: Long,
        val userId: ByteArray,
        val fileType: Int,
        val channel: Int,
        val encryptType: Int,
        val durationSeconds: Long,
        val fileUuid: ByteArray,
        val counter: Long,
        val nonce: ByteArray,
        val segmentSize: Long,
        val keyCipher: ByteArray,
    )

    /**
     * Only the first eight bytes are compared, and input shorter than eight bytes yields false
     * instead of throwing.
     */
    fun isRecorderContainer(data: ByteArray): Boolean =
        data.size >= 8 && data.copyOfRange(0, 8).contentEquals(RECORDER_MAGIC)

    fun parseRecorderHeader(data: ByteArray): RecorderHeader {
        if (!isRecorderContainer(data)) throw RecorderCryptoException("not a RECORDER.AI file")
        val version = RecorderProtocol.readU16(data, 8)
        val headerSize = RecorderProtocol.readU16(data, 10)
        /**
         * Requiring 256 ≤ headerSize ≤ data.size also guarantees data holds at least 256 bytes, so
         * every fixed-offset read below stays in bounds.
         */
        if (headerSize < 256 || headerSize > data.size) throw RecorderCryptoException("bad RECORDER.AI header size $headerSize")
        /**
         * keyCipher is always read from offset 256, whatever headerSize is, and is cut at the end
         * of data; a 300-byte file gives a 44-byte blob. headerSize only decides where the payload
         * starts.
         */
        return RecorderHeader(
            version = version,
            headerSize = headerSize,
            crc = RecorderProtocol.readU32(data, 12),
            userId = data.copyOfRange(16, 48),
            fileType = RecorderProtocol.readU16(data, 48),
            channel = RecorderProtocol.readU16(data, 50),
            encryptType = RecorderProtocol.readU16(data, 52),
            durationSeconds = RecorderProtocol.readU32(data, 54),
            fileUuid = data.copyOfRange(58, 74),
            counter = RecorderProtocol.readU32(data, 128),
            nonce = data.copyOfRange(132, 144),
            segmentSize = RecorderProtocol.readU32(data, 144),
            keyCipher = data.copyOfRange(256, minOf(512, data.size)),
        )
    }

    /** Decrypt the payload of a whole RECORDER.AI file, in memory. */
    fun decryptRecorderFile(data: ByteArray, rsa: RsaDecryptor): ByteArray {
        val header = parseRecorderHeader(data)
        if (header.version == 2) throw RecorderCryptoException("RECORDER.AI v2 uses ECDH/P-256 and is not supported by this build")
        if (header.version != 1) throw RecorderCryptoException("unsupported RECORDER.AI version ${header.version}")
        val keyBlob = rsa.decrypt(header.keyCipher)
        if (keyBlob.size < 32) throw RecorderCryptoException("content key too short")
        // Only the last 32 bytes of the unwrapped blob are used as the key; a 48-byte blob yields
        // its bytes 16..47.
        val key = keyBlob.copyOfRange(keyBlob.size - 32, keyBlob.size)
        // The payload starts at headerSize rather than at a fixed offset, so headers longer than
        // 256 bytes are skipped whole.
        val payload = data.copyOfRange(header.headerSize, data.size)
        val out = ByteArray(payload.size)
        // A zero segment size selects one continuous keystream; any other value splits the payload
        // into independently keyed segments.
        if (header.segmentSize == 0L) {
            // non-segmented: one stream over the whole payload, starting at the header's counter
            ChaCha.xorInto(key, header.counter, header.nonce, payload, 0, payload.size, out, 0)
        } else {
            // segmented: each segment restarts the stream at counter 0
            val seg = header.segmentSize.toInt()
            var off = 0
            while (off < payload.size) {
                // With segmentSize 4096 and a 10000-byte payload, segments start at 0, 4096 and
                // 8192 with lengths 4096, 4096 and 1808.
                val len = minOf(seg, payload.size - off)
                // Every segment starts from counter 0 with the same nonce, and header.counter is
                // not used on this path; output is written at the same offset, so out lines up
                // byte for byte with payload.
                ChaCha.xorInto(key, 0L, header.nonce, payload, off, len, out, off)
                off += len
            }
        }
        return out
    }

    /**
     * Walk every OGG page header + CRC of [file]; true when the file ends cleanly after at
     * least one valid page.
     */
    fun verifyOggFile(file: File): Boolean {
        // The file is streamed so that only one page is held in memory at a time; the 64 KiB
        // buffer keeps the single-byte reads cheap, and use closes the stream on every return.
        DataInputStream(BufferedInputStream(FileInputStream(file), 65536)).use { stream ->
            val header = ByteArray(27)
            var sawPage = false
            while (true) {
                // Reading one byte first tells a clean end of file, which returns sawPage, apart
                // from a page cut short, which breaks out to false.
                val first = stream.read()
                if (first < 0) return sawPage
                header[0] = first.toByte()
                try {
                    stream.readFully(header, 1, 26)
                } catch (e: EOFException) {
                    break
                }
                if (header[0] != 'O'.code.toByte() || header[1] != 'g'.code.toByte() ||
                    header[2] != 'g'.code.toByte() || header[3] != 'S'.code.toByte()
                ) break
                // segCount is unsigned, 0..255, so a body can be at most 255 × 255 = 65025 bytes.
                val segCount = header[26].toInt() and 0xFF
                val lacing = ByteArray(segCount)
                try {
                    stream.readFully(lacing)
                } catch (e: EOFException) {
                    break
                }
                var bodyLen = 0
                for (i in 0 until segCount) bodyLen += lacing[i].toInt() and 0xFF
                val bodyStart = 27 + segCount
                // The whole page (header, lacing and body) is rebuilt because the checksum covers
                // all of it.
                val page = ByteArray(bodyStart + bodyLen)
                System.arraycopy(header, 0, page, 0, 27)
                System.arraycopy(lacing, 0, page, 27, segCount)
                try {
                    stream.readFully(page, bodyStart, bodyLen)
                } catch (e: EOFException) {
                    break
                }
                // The stored CRC at bytes 22..25 must be read before those bytes are zeroed.
                val crc = RecorderProtocol.readU32(page, 22)
                // the CRC is computed with its own field zeroed
                for (i in 22 until 26) page[i] = 0
                // The Int from oggCrc is masked to unsigned so it compares correctly with the Long
                // from readU32; a mismatch ends the walk with false.
                if ((RecorderProtocol.oggCrc(page).toLong() and 0xFFFFFFFFL) != crc) break
                sawPage = true
            }
        }
        // Reached only through break: a bad capture pattern, a truncated header, lacing or body,
        // or a CRC mismatch.
        return false
    }

    /** Walk every OGG page header + CRC; true when the data ends cleanly after at least one valid page. */
    fun verifyOgg(data: ByteArray): Boolean {
        var pos = 0
        var sawPage = false
        while (true) {
            val lacingStart = pos + 27
            // When fewer than 27 bytes remain, the walk ends; only at pos == data.size is this
            // the clean end after the last page, which returns sawPage.
            if (lacingStart > data.size) return sawPage && pos == data.size
            if (data[pos] != 'O'.code.toByte() || data[pos + 1] != 'g'.code.toByte() ||
                data[pos + 2] != 'g'.code.toByte() || data[pos + 3] != 'S'.code.toByte()
            ) break
            val segCount = data[pos + 26].toInt() and 0xFF
            val bodyStart = lacingStart + segCount
            // Lacing values or a body that run past the end of data mean a truncated page, which
            // returns false.
            if (bodyStart > data.size) return false
            var bodyLen = 0
            for (i in 0 until segCount) bodyLen += data[lacingStart + i].toInt() and 0xFF
            val pageEnd = bodyStart + bodyLen
            if (pageEnd > data.size) return false
            // The page is copied so that zeroing the CRC field below never modifies the caller's
            // array.
            val page = data.copyOfRange(pos, pageEnd)
            val crc = RecorderProtocol.readU32(page, 22)
            // the CRC is computed with its own field zeroed
            for (i in 22 until 26) page[i] = 0
            if (crc != (RecorderProtocol.oggCrc(page).toLong() and 0xFFFFFFFFL)) return false
            sawPage = true
            pos = pageEnd
        }
        // Reached only when a page does not start with the OggS capture pattern.
        return false
    }

    /** `OpusHead` channel count and input sample rate, searched within the first 512 bytes. */
    fun opusHead(data: ByteArray): Pair<Int, Long>? {
        val sig = "OpusHead".toByteArray(Charsets.US_ASCII)
        // The upper bound keeps start + 19 within data, so the channel byte at +9 and the rate at
        // +12..+15 are readable. start runs 0..512 inclusive, and data shorter than 19 bytes gives
        // an empty range and null.
        for (start in 0..minOf(data.size - 19, 512)) {
            if (data.copyOfRange(start, start + 8).contentEquals(sig)) {
                return (data[start + 9].toInt() and 0xFF) to
                    RecorderProtocol.readU32(data, start + 12)
            }
        }
        return null
    }

    /** AEAD session cipher over one serial connection. */
    class SessionCipher(private val key: ByteArray, private val nonce: ByteArray, private val aad: ByteArray) {
        /**
         * All three arrays are kept by reference, so the caller must not change them afterwards.
         */
        init {
            require(key.size == 32 && nonce.size == 12 && aad.size == 12) { "bad session key/nonce/AAD length" }
        }

        /**
         * txSeq starts at 1 and seal increments it before use, so the first sealed frame carries
         * sequence 2.
         */
        var txSeq = 1L
            private set
        /**
         * Starting at -1 lets the first frame through even with sequence 0.
         */
        var rxSeq = -1L
            private set

        fun seal(packet: ByteArray): ByteArray {
            txSeq += 1
            // The sequence travels inside the sealed plaintext as a four-byte u32le prefix; the
            // nonce and AAD stay fixed for the whole session.
            return ChaCha.sealAead(key, nonce, RecorderProtocol.u32le(txSeq) + packet, aad)
        }

        /** Decrypt one firmware AEAD frame; null on auth failure or replayed/reordered seq. */
        fun open(data: ByteArray): ByteArray? {
            // Authentication is checked before the sequence is looked at, so a forged frame can
            // never move rxSeq.
            val plain = ChaCha.openAead(key, nonce, data, aad) ?: return null
            if (plain.size < 4) return null
            val seq = RecorderProtocol.readU32(plain, 0)
            // Any sequence not strictly greater than the last accepted one is dropped, and rxSeq
            // is left unchanged.
            if (seq <= rxSeq) return null
            rxSeq = seq
            return plain.copyOfRange(4, plain.size)
        }

        /** Like [open], but does NOT enforce a monotonic seq. */
        fun openAnySeq(data: ByteArray): ByteArray? {
            // rxSeq is neither checked nor updated, so frames opened here do not change what open
            // accepts afterwards.
            val plain = ChaCha.openAead(key, nonce, data, aad) ?: return null
            return if (plain.size >= 4) plain.copyOfRange(4, plain.size) else null
        }
    }
}
