/*
 * One command session with the recorder over its control link (BLE in the app): the handshake with
 * the bind token, clock, state, storage, battery and setting reads, the paged session list, the
 * pull of one session from its data frames (offset-placed, resumed from the contiguous prefix on a
 * stall, checked against the tail CRC when the card sends one) and the Wi-Fi hotspot commands.
 * Every request is one `01 cmd` packet and its reply is the next packet carrying the same command;
 * other packets that arrive meanwhile are dropped.
 */
package systems.belvivio.app.recorder

import java.util.TimeZone

class RecorderSession(
    private val link: RecorderLink,
    private val keys: RecorderDeviceKeys,
    /** The protocol version the advertisement gave, used until the handshake says otherwise. */
    private var portVersion: Int = 20,
    private val log: (String) -> Unit = {},
) {
    /** Result of one pulled session. */
    class Pulled(val payload: ByteArray, val restarts: Int)

    var handshake: RecorderProtocol.HandshakeInfo? = null
        private set

    /**
     * Per-connection cipher for the Wi-Fi frames. The card hands its RSA-wrapped session secret
     * after the twelve handshake bytes when it wants sealing (inferred: no other reply carries a
     * blob of that size); without one the traffic stays plain.
     */
    var sessionCipher: RecorderCrypto.SessionCipher? = null
        private set

    val channels: Int get() = handshake?.channels ?: 1
    val oggAudio: Boolean get() = handshake?.oggAudio ?: false

    /** Sends [packet] and returns the next reply to its command, or throws [RecorderTimeout]. */
    private fun ask(packet: ByteArray, timeoutMs: Long = 8_000): ByteArray {
        val cmd = RecorderProtocol.commandOf(packet)
        link.write(packet)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw RecorderTimeout("no reply to command 0x%04x".format(cmd))
            val reply = link.read(remaining) ?: continue
            if (RecorderProtocol.commandOf(reply) == cmd) return reply
        }
    }

    /** Authenticates with the bind token, then sets the card's clock to the phone's. */
    fun start(): RecorderProtocol.HandshakeInfo {
        val reply = ask(RecorderProtocol.handshakePacket(keys.bindToken, portVersion))
        val info = RecorderProtocol.parseHandshake(reply)
        if (info.status != 0) {
            throw RecorderHandshakeError("the recorder refused the handshake (status ${info.status}): wrong key or not paired")
        }
        handshake = info
        if (info.protocolVersion in 1..255) portVersion = info.protocolVersion
        if (reply.size >= 12 + 256) {
            sessionCipher = RecorderCrypto.parseSessionSecret(reply.copyOfRange(12, 12 + 256), keys.rsa)
        }
        val now = System.currentTimeMillis()
        link.write(RecorderProtocol.timeSyncPacket(now / 1000, TimeZone.getDefault().getOffset(now) / 60_000))
        return info
    }

    fun state(): RecorderProtocol.RecordingState =
        RecorderProtocol.parseState(ask(RecorderProtocol.command(RecorderProtocol.CMD_GET_STATE)))

    fun battery(): RecorderProtocol.BatteryInfo =
        RecorderProtocol.parseBattery(ask(RecorderProtocol.command(RecorderProtocol.CMD_GET_BATTERY)))

    fun storage(): RecorderProtocol.StorageInfo =
        RecorderProtocol.parseStorage(ask(RecorderProtocol.command(RecorderProtocol.CMD_GET_STORAGE)))

    /** A setting's value (u32le after the echoed id), or null when the reply carries none. */
    fun setting(id: Int): Long? {
        val reply = ask(RecorderProtocol.readSettingPacket(id))
        return if (reply.size >= 10) RecorderProtocol.readU32(reply, 6) else null
    }

    /** Every session the card holds, page after page, oldest first. */
    fun sessions(): List<RecorderProtocol.SessionInfo> {
        val all = LinkedHashMap<Long, RecorderProtocol.SessionInfo>()
        var start = 0L
        while (true) {
            val page = RecorderProtocol.parseSessionList(ask(RecorderProtocol.sessionListPacket(start)), portVersion)
            val fresh = page.entries.filter { it.sessionId !in all }
            fresh.forEach { all[it.sessionId] = it }
            if (fresh.isEmpty() || all.size >= page.total) break
            start = fresh.maxOf { it.sessionId } + 1
        }
        return all.values.sortedBy { it.sessionId }
    }

    /**
     * Pulls [sessionId] ([size] bytes). Data frames land at their offset; when nothing comes for
     * [idleMs] the request is sent again from the contiguous prefix, at most [maxRestarts] times
     * without progress.
     */
    fun pullSession(
        sessionId: Long,
        size: Long,
        idleMs: Long = 10_000,
        maxRestarts: Int = 5,
        progress: (done: Long, total: Long) -> Unit,
    ): Pulled {
        if (size > Int.MAX_VALUE) throw RecorderTransferError("recording too large: $size")
        val buf = ByteArray(size.toInt())
        var received = 0
        var restarts = 0
        var stalls = 0
        while (true) {
            val resumedAt = received
            link.write(RecorderProtocol.syncStartPacket(sessionId, received.toLong(), size))
            var ended = false
            var crc: Int? = null
            while (received < buf.size || !ended) {
                val pkt = link.read(idleMs) ?: break
                when (val p = RecorderProtocol.parseDataPacket(pkt, portVersion)) {
                    is RecorderProtocol.DataPacket.Data -> {
                        if (p.offset > received) break
                        val skip = (received - p.offset).toInt()
                        if (skip >= p.chunk.size) continue
                        val take = minOf(p.chunk.size - skip, buf.size - received)
                        System.arraycopy(p.chunk, skip, buf, received, take)
                        received += take
                        progress(received.toLong(), size)
                    }
                    is RecorderProtocol.DataPacket.End -> ended = true
                    is RecorderProtocol.DataPacket.Tail -> { crc = p.crc; ended = true }
                    null -> {}
                }
                if (ended && received >= buf.size) break
            }
            if (received >= buf.size) {
                link.write(RecorderProtocol.command(RecorderProtocol.CMD_SYNC_FILE_STOP))
                if (crc != null && crc != RecorderProtocol.crc16Ccitt(buf)) {
                    throw RecorderTransferError("session $sessionId: tail CRC does not match")
                }
                return Pulled(buf, restarts)
            }
            if (received > resumedAt) stalls = 0
            if (++stalls > maxRestarts) {
                throw RecorderTransferError("incomplete download for $sessionId: $received of $size")
            }
            restarts++
            log("Bluetooth: resuming $sessionId at $received of $size")
        }
    }

    fun openWifi(): RecorderWifi.OpenReply = RecorderWifi.parseOpenReply(ask(RecorderWifi.openWifiPacket(), 15_000))

    fun closeWifi() = link.write(RecorderWifi.closeWifiPacket())
}
