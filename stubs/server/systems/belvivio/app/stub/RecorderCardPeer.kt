/*
 * Stand-in for the recorder card (a device: not rebuilt, only its protocol as the app's code speaks
 * it). Its control leg is a RecorderLink in memory (standing in for the GATT notify/write pair):
 * handshake with the bind token, state, battery, storage, setting, paged session list, data frames
 * of one session with its tail CRC, open/close Wi-Fi. Its Wi-Fi leg dials the phone's listener
 * (127.0.0.1 and the port given) and answers the length-prefixed JSON frames: HELLO, handshake,
 * heartbeat, file list, file sync with resume, delete. It serves the recordings it is given.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.io.DataInputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import systems.belvivio.app.recorder.RecorderLink
import systems.belvivio.app.recorder.RecorderProtocol
import systems.belvivio.app.recorder.RecorderWifi

class RecorderCardPeer(val serial: String, private val bindToken: String) : RecorderLink {
    /** Session id (start time, Unix seconds) → recording bytes. */
    val recordings = ConcurrentHashMap<Long, ByteArray>()
    /** Where the Wi-Fi leg dials when the phone asks the card to open its hotspot. */
    @Volatile var phonePort: Int = RecorderWifi.PORT
    /** Cut the next Wi-Fi download after this many bytes once (to exercise resume); 0 = never. */
    @Volatile var stallAfter: Int = 0
    @Volatile var wifiOpen = false
    val deleted = mutableListOf<Long>()
    private val notify = LinkedBlockingQueue<ByteArray>()
    private val protocolVersion = 20

    override fun read(timeoutMs: Long): ByteArray? = notify.poll(maxOf(timeoutMs, 0), TimeUnit.MILLISECONDS)

    override fun write(packet: ByteArray) {
        val cmd = RecorderProtocol.commandOf(packet) ?: return
        val p = packet.copyOfRange(3, packet.size)
        fun reply(vararg data: ByteArray) = notify.put(data.fold(RecorderProtocol.command(cmd)) { a, b -> a + b })
        when (cmd) {
            RecorderProtocol.CMD_HANDSHAKE -> {
                val token = String(p.copyOfRange(2, p.size), Charsets.US_ASCII)
                val ok = token == bindToken.padEnd(32, '0')
                // status, version, tz h/m, channels 1, Wi-Fi yes, pad, Ogg audio yes
                reply(byteArrayOf(if (ok) 0 else 1) + RecorderProtocol.u16le(protocolVersion) + byteArrayOf(0, 0, 1, 1, 0, 1))
            }
            RecorderProtocol.CMD_GET_STATE -> reply(ByteArray(12))
            RecorderProtocol.CMD_GET_BATTERY -> reply(byteArrayOf(0, 80))
            RecorderProtocol.CMD_GET_STORAGE -> reply(le64(32L shl 30) + le64(64L shl 30) + le64(0))
            RecorderProtocol.CMD_SETTING -> reply(p.copyOfRange(0, 3) + RecorderProtocol.u32le(0))
            RecorderProtocol.CMD_GET_REC_SESSIONS -> {
                val start = RecorderProtocol.readU32(p, 4)
                val all = recordings.keys.sorted()
                val page = all.filter { it >= start }.take(20)
                val entries = page.fold(ByteArray(0)) { a, sid ->
                    a + RecorderProtocol.u32le(sid) + RecorderProtocol.u32le(recordings.getValue(sid).size.toLong()) + ByteArray(2)
                }
                reply(ByteArray(4), RecorderProtocol.u16le(all.size), RecorderProtocol.u16le(all.indexOf(page.firstOrNull())), entries)
            }
            RecorderProtocol.CMD_SYNC_FILE_START -> {
                val data = recordings[RecorderProtocol.readU32(p, 0)] ?: return
                var at = RecorderProtocol.readU32(p, 4).toInt()
                while (at < data.size) {
                    val n = minOf(200, data.size - at)
                    notify.put(byteArrayOf(2) + ByteArray(4) + RecorderProtocol.u32le(at.toLong()) + byteArrayOf(n.toByte()) + data.copyOfRange(at, at + n))
                    at += n
                }
                notify.put(RecorderProtocol.command(RecorderProtocol.CMD_SYNC_FILE_TAIL) + ByteArray(4) + RecorderProtocol.u16le(RecorderProtocol.crc16Ccitt(data)))
            }
            RecorderWifi.CMD_OPEN_WIFI -> {
                wifiOpen = true
                reply(byteArrayOf(0, 5) + "Plaud".toByteArray() + byteArrayOf(8) + serial.takeLast(8).toByteArray())
                Thread({ runCatching { dial() } }, "card-wifi").apply { isDaemon = true }.start()
            }
            RecorderWifi.CMD_CLOSE_WIFI -> wifiOpen = false
        }
    }

    private fun le64(v: Long) = RecorderProtocol.u32le(v and 0xFFFFFFFFL) + RecorderProtocol.u32le(v ushr 32)

    /** The Wi-Fi leg: dial the phone (retrying while its listener comes up) and serve frames. */
    fun dial() {
        val socket = (0 until 100).firstNotNullOfOrNull {
            runCatching { Socket("127.0.0.1", phonePort) }.getOrElse { Thread.sleep(50); null }
        } ?: return
        socket.use { s ->
            val input = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()
            fun send(type: Int, json: JsonObject, tail: ByteArray = ByteArray(0)) = out.write(RecorderWifi.encodeFrame(type, json, tail))
            send(RecorderWifi.T_HELLO, RecorderWifi.json("version" to "1.0.0-stub"))
            send(RecorderWifi.T_HEARTBEAT, JsonObject())
            var authed = false
            while (true) {
                val head = ByteArray(3)
                if (runCatching { input.readFully(head) }.isFailure) return
                val total = (head[0].toInt() and 0xff) or ((head[1].toInt() and 0xff) shl 8) or ((head[2].toInt() and 0xff) shl 16)
                val frame = head + ByteArray(total - 3).also { input.readFully(it) }
                val f = RecorderWifi.decodeFrame(frame)
                fun int(k: String) = f.json[k]?.asLong ?: 0L
                if (f.type != RecorderWifi.T_HANDSHAKE && f.type != RecorderWifi.T_HEARTBEAT && !authed) {
                    send(RecorderWifi.T_ERROR, RecorderWifi.json("code" to 401, "msg" to "handshake first")); continue
                }
                when (f.type) {
                    RecorderWifi.T_HANDSHAKE -> {
                        authed = f.json["token"]?.asString == RecorderWifi.handshakeToken(bindToken)
                        send(RecorderWifi.T_HANDSHAKE, RecorderWifi.json("status" to if (authed) 0 else 1))
                    }
                    RecorderWifi.T_FILE_LIST -> {
                        val tail = recordings.keys.sorted().fold(ByteArray(0)) { a, sid ->
                            a + RecorderProtocol.u32le(sid) + RecorderProtocol.u32le(recordings.getValue(sid).size.toLong()) + RecorderProtocol.u16le(0)
                        }
                        send(RecorderWifi.T_FILE_LIST, RecorderWifi.json("status" to 0), tail)
                    }
                    RecorderWifi.T_FILE_SYNC -> {
                        val data = recordings[int("session")]
                        if (data == null) { send(RecorderWifi.T_FILE_SYNC, RecorderWifi.json("status" to 2)); continue }
                        send(RecorderWifi.T_FILE_SYNC, RecorderWifi.json("status" to 0, "total" to data.size))
                        var at = int("start").toInt()
                        val cut = stallAfter.also { stallAfter = 0 }
                        while (at < data.size) {
                            // A stall: stop sending mid-file and wait for the phone to ask again.
                            if (cut in 1..at) break
                            val n = minOf(4096, data.size - at)
                            val last = if (at + n == data.size) 1 else 0
                            send(RecorderWifi.T_FILE_CONTENT, RecorderWifi.json("session" to int("session"), "offset" to at, "length" to n, "last" to last),
                                data.copyOfRange(at, at + n))
                            at += n
                        }
                    }
                    RecorderWifi.T_DELETE -> {
                        val gone = recordings.remove(int("session")) != null
                        if (gone) synchronized(deleted) { deleted += int("session") }
                        send(RecorderWifi.T_DELETE, RecorderWifi.json("status" to if (gone) 0 else 1))
                    }
                }
            }
        }
    }
}
