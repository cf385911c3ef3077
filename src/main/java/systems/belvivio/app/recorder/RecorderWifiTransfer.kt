package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import java.io.IOException

/**
 * Lists, deletes and downloads recordings over any [WifiPipe].
 *
 * Downloads are assembled by byte offset and, on a stall, restart from the
 * last contiguously received byte, so resume never re-requests a byte it
 * already holds.
 *
 * Synchronous: the callbacks (progress, log) run on the calling thread and
 * should be cheap.
 */
class RecorderWifiTransfer(
    private val pipe: WifiPipe,
    private val cipher: RecorderCrypto.SessionCipher?,
    bindToken: String,
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val token: String = RecorderWifi.handshakeToken(bindToken)

    /** The recorder's HELLO advertisement, captured once any wait saw it. */
    var hello: JsonObject? = null
        private set

    /** True once any inbound frame arrived sealed. */
    var sealedSeen: Boolean = false
        private set

    fun send(type: Int, json: JsonObject) {
        var frame = RecorderWifi.encodeFrame(type, json)
        cipher?.seal(frame)?.let { frame = it }
        pipe.send(frame)
    }

    /** Unseal-if-needed + decode; null for noise (foreign traffic). */
    private fun open(raw: ByteArray): RecorderWifi.Frame? {
        var bytes = raw
        if (!RecorderWifi.isPlainFrame(raw)) {
            val opened = cipher?.openAnySeq(raw)
            if (opened != null) {
                bytes = opened
                sealedSeen = true
            } else if (cipher != null && RecorderWifi.frameType(raw) > 200) {
                // Failed to unseal and the type byte is out of range: noise.
                return null
            }
            // else: decode the frame as it arrived.
        }
        return runCatching { RecorderWifi.decodeFrame(bytes) }.getOrNull()
    }

    /**
     * Wait for a frame of one of [anyOf]. Keepalive pings are answered in
     * place and HELLO frames are captured into [hello]. ERROR/CLOSE fail fast
     * with the recorder's reason. Nothing wanted within [idleMs] throws
     * [RecorderTimeout].
     */
    private fun next(anyOf: IntArray, idleMs: Long): RecorderWifi.Frame {
        val deadline = clock() + idleMs
        while (true) {
            val remaining = deadline - clock()
            if (remaining <= 0L) break
            val frame = try {
                pipe.receive(remaining)
            } catch (e: IOException) {
                throw RecorderTransferError("Wi-Fi link lost: ${e.message}")
            } ?: continue
            val f = open(frame) ?: continue // noise: foreign traffic — skip, not an error
            when (f.type) {
                // error
                0 ->
                    throw RecorderTransferError("Recorder Wi-Fi error ${f.json["code"]}: ${f.json["msg"]}")
                // close
                4 ->
                    throw RecorderTransferError("the recorder closed its Wi-Fi: ${f.json["reason"]?.asString ?: "no reason"}")
                // keepalive: answer with our clock
                3 -> send(3, RecorderWifi.json("stamp" to clock() / 1000))
            }
            // HELLO
            if (f.type == 2) hello = f.json
            if (f.type in anyOf) return f
        }
        throw RecorderTimeout("Wi-Fi: timed out waiting for type(s) ${anyOf.toList()}")
    }

    // A peer can send a field of any JSON type; asLong throws for a
    // non-primitive value (an array, an object), so only primitives are read.
    private fun RecorderWifi.Frame.intField(key: String, default: Long = 0): Long =
        json[key]?.takeIf { it.isJsonPrimitive }?.asLong ?: default

    /**
     * The challenge-response before any data request. Waits for the
     * recorder's HELLO first (unless already seen), then authenticates with
     * the token and fails unless the reply's status is 0.
     */
    fun handshake(timeoutMs: Long = 20_000) {
        if (hello == null) next(intArrayOf(2), timeoutMs)
        send(
            1, RecorderWifi.json(
                "token" to token, "stamp" to clock() / 1000,
            )
        )
        val ack = next(intArrayOf(1), timeoutMs)
        val status = ack.intField("status", -1)
        if (status != 0L) {
            throw RecorderHandshakeError("Wi-Fi handshake refused (status $status)")
        }
    }

    /** The recorder's file inventory. */
    fun listFiles(timeoutMs: Long = 15_000): List<RecorderWifi.FileEntry> {
        send(11, RecorderWifi.json("uid" to 0, "start" to 0, "single" to 0))
        val reply = next(intArrayOf(11), timeoutMs)
        if (reply.intField("status") != 0L) {
            throw RecorderTransferError("Wi-Fi file list refused: status ${reply.intField("status")}")
        }
        return RecorderWifi.parseFileList(reply.tail)
    }

    /**
     * Deletes a file on the recorder. True on a confirmed delete, false when
     * refused, null on timeout.
     */
    fun delete(sessionId: Long, scene: Int, timeoutMs: Long = 5_000): Boolean? {
        send(14, RecorderWifi.json("session" to sessionId, "scene" to scene))
        return try {
            val reply = next(intArrayOf(14), timeoutMs)
            reply.intField("status", -1) == 0L
        } catch (_: RecorderTimeout) {
            null
        }
    }

    /**
     * Pull one recording: a sync request, then DATA frames until the last
     * one. On a stall or drop, restarts from the last contiguously-received
     * byte (up to [maxRestarts] consecutive times without progress).
     *
     * @param size the requested extent, also used as the buffer size when
     *   the recorder's reply gives no positive total; a reply total beyond
     *   it is refused.
     */
    fun pull(
        sessionId: Long,
        size: Long,
        scene: Int,
        idleMs: Long = 30_000,
        maxRestarts: Int = 5,
        progress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): ByteArray {
        var buffer: ByteArray? = null
        var received = 0
        var stalls = 0
        var lastProgress = 0
        while (true) {
            send(
                12, RecorderWifi.json(
                    "session" to sessionId, "scene" to scene,
                    "start" to received, "end" to size,
                )
            )
            // The recorder answers the sync request with a status before any DATA.
            val status = next(intArrayOf(12), 15_000)
            if (status.intField("status") != 0L) {
                throw RecorderTransferError("Recorder refused Wi-Fi sync for $sessionId: status ${status.intField("status")}")
            }
            val buf = buffer ?: run {
                val total = status.intField("total", size).takeIf { it > 0 } ?: size
                if (total > size || total > Int.MAX_VALUE) {
                    throw RecorderTransferError("recording too large: $total")
                }
                ByteArray(total.toInt())
            }.also { buffer = it }
            var last = false
            while (!last) {
                val f = try {
                    next(intArrayOf(13), idleMs)
                } catch (_: RecorderTimeout) {
                    break // stalled: restart from the contiguous prefix below
                }
                // Skip DATA tagged with another recording's session.
                if (f.intField("session", sessionId) != sessionId) continue
                val offset = f.intField("offset", received.toLong())
                val length = f.intField("length", f.tail.size.toLong()).toInt()
                last = f.intField("last") == 1L
                if (f.tail.size < length) break // torn frame: resend from contiguous
                if (offset + length <= received) continue // duplicate of what we hold
                if (offset > received) break // hole: restart from contiguous
                val skip = (received - offset).toInt()
                val take = length - skip
                val end = received + take
                if (end > buf.size) {
                    throw RecorderTransferError("Wi-Fi download overran: $end > ${buf.size}")
                }
                System.arraycopy(f.tail, skip, buf, received, take)
                received = end
                progress(received.toLong(), buf.size.toLong())
            }
            if (received == buf.size) return buf
            if (received > lastProgress) {
                lastProgress = received
                stalls = 0
            }
            stalls++
            if (stalls > maxRestarts) {
                throw RecorderTransferError("incomplete Wi-Fi download for $sessionId: $received of ${buf.size}${if (last) "" else " (stalled)"}")
            }
            log("Wi-Fi: resuming $sessionId at $received of ${buf.size}")
        }
    }
}
