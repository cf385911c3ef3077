package systems.belvivio.app.recorder

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The recorder's BLE wire protocol: request builders, reply parsers and the
 * Ogg/Opus helpers used to wrap downloaded audio.
 */
object RecorderProtocol {

    // Lazy: the literals are blank in this checkout, so only the BLE leg fails on them, not every
    // parser of this object.
    // ── GATT ─────────────────────────────────────────────────────────────
    val SERVICE_UUID: UUID by lazy { UUID.fromString("") }
    val NOTIFY_UUID: UUID by lazy { UUID.fromString("") }
    val WRITE_UUID: UUID by lazy { UUID.fromString("") }
    val CCCD_UUID: UUID by lazy { UUID.fromString("") }

    // Device Information Service characteristics.
    val DIS_SERVICE_UUID: UUID by lazy { UUID.fromString("") }
    val DIS_MODEL_UUID: UUID by lazy { UUID.fromString("") }
    val DIS_SERIAL_UUID: UUID by lazy { UUID.fromString("") }
    val DIS_FIRMWARE_UUID: UUID by lazy { UUID.fromString("") }

    // ── commands ─────────────────────────────────────────────────────────
    const val CMD_HANDSHAKE = 0x01
    const val CMD_GET_SSN = 0x02
    const val CMD_GET_STATE = 0x03
    const val CMD_TIME_SYNC = 0x04
    const val CMD_GET_STORAGE = 0x06
    const val CMD_SETTING = 0x08
    const val CMD_GET_BATTERY = 0x09
    const val CMD_GET_REC_SESSIONS = 0x1A
    const val CMD_SYNC_FILE_START = 0x1C
    const val CMD_SYNC_FILE_STOP = 0x1D
    const val CMD_SYNC_FILE_TAIL = 0x1D // device may send the tail as cmd 0x1D data
    const val CMD_SYNC_FILE_STOP_RSP = 0x1E

    const val SETTING_AUTO_SYNC = 0x1A

    // FE chunk commands — (cmd, total, index) + payload
    const val FE10 = 0xFE10
    const val FE11 = 0xFE11
    const val FE12 = 0xFE12
    const val FE30 = 0xFE30

    const val COMPANY_ID = 0x5D

    /** First parameter byte of the handshake request. */
    const val HANDSHAKE_RECORDING = 2

    // ── framing ──────────────────────────────────────────────────────────
    fun u16le(value: Int): ByteArray =
        byteArrayOf((value and 0xFF).toByte(), ((value ushr 8) and 0xFF).toByte())

    fun u32le(value: Long): ByteArray = ByteArray(4) { i -> ((value ushr (8 * i)) and 0xFF).toByte() }

    fun readU16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    fun readU32(b: ByteArray, o: Int): Long = ChaCha.le32(b, o).toLong() and 0xFFFFFFFFL

    fun readI64(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 7 downTo 0) v = (v shl 8) or (b[o + i].toLong() and 0xFF)
        return v
    }

    fun leadingU16(packet: ByteArray): Int? = if (packet.size >= 2) readU16(packet, 0) else null

    /** `01 cmd …` packet → cmd. Else null. */
    fun commandOf(packet: ByteArray): Int? {
        if (packet.size < 3 || packet[0] != 0x01.toByte()) return null
        return readU16(packet, 1)
    }

    fun command(cmd: Int, params: ByteArray = ByteArray(0)): ByteArray =
        byteArrayOf(0x01) + u16le(cmd) + params

    /**
     * Pads the token with ASCII '0' (0x30) to 16 bytes (32 bytes for port version >= 9)
     * and truncates it to that length.
     */
    fun padBindToken(token: String, portVersion: Int = 20): ByteArray {
        val length = if (portVersion >= 9) 32 else 16
        var bytes = token.toByteArray(Charsets.US_ASCII)
        if (bytes.size < length) bytes = bytes + ByteArray(length - bytes.size) { '0'.code.toByte() }
        return bytes.copyOf(length)
    }

    /** Handshake request: `01 01 00 02 00` + padded token. `second` has no effect on the packet. */
    fun handshakePacket(token: String, portVersion: Int = 20, second: Boolean = false): ByteArray {
        val head = byteArrayOf(HANDSHAKE_RECORDING.toByte(), 0x00)
        return command(CMD_HANDSHAKE, (if (portVersion >= 3) head + byteArrayOf() else head) + padBindToken(token, portVersion))
    }

    /** Recording-session list request: `01 1A 00` + now + startSession + flag. */
    fun sessionListPacket(startSession: Long = 0, flag: Int = 0, now: Long = System.currentTimeMillis() / 1000): ByteArray =
        command(CMD_GET_REC_SESSIONS, u32le(now) + u32le(startSession) + byteArrayOf(flag.toByte()))

    /** Start-File sync request: `01 1C 00 | sessionId:u32 | start:u32 | end:u32`. */
    fun syncStartPacket(sessionId: Long, start: Long, end: Long): ByteArray =
        command(CMD_SYNC_FILE_START, u32le(sessionId) + u32le(start) + u32le(end))

    /** Setting read: `01 08 00` + 0x01 + id:u16le. */
    fun readSettingPacket(settingId: Int): ByteArray =
        command(CMD_SETTING, byteArrayOf(0x01) + u16le(settingId))

    /** Time-sync: `01 04 00 |unix:u32le| hours minutes`; minutes are always 0..59. */
    fun timeSyncPacket(unixSeconds: Long, offsetMinutes: Int): ByteArray {
        val minutes = ((offsetMinutes % 60) + 60) % 60
        val hours = (offsetMinutes - minutes) / 60
        return command(CMD_TIME_SYNC, u32le(unixSeconds) + byteArrayOf(hours.toByte(), minutes.toByte()))
    }

    /** FE chunk: cmd:u16le + total + index + up-to-100-byte payload. */
    fun feChunk(cmd: Int, total: Int, index: Int, payload: ByteArray): ByteArray {
        require(payload.size <= 100) { "FE chunk payload must be <=100 bytes" }
        return u16le(cmd) + byteArrayOf(total.toByte(), index.toByte()) + payload
    }

    fun chunkBlob(cmd: Int, blob: ByteArray, size: Int = 100): List<ByteArray> {
        val total = (blob.size + size - 1) / size
        require(total <= 255) { "blob too large for FE chunking" }
        return List(total) { index ->
            val start = index * size
            val end = minOf(blob.size, start + size)
            feChunk(cmd, total, index, blob.copyOfRange(start, end))
        }
    }

    // ── identity / discovery ─────────────────────────────────────────────
    data class DeviceAdv(
        val address: String,
        val name: String,
        val serial: String?,
        val model: String?,
        val protocolVersion: Int?,
        val manufacturerHex: String,
        val rssi: Int? = null,
    )

    /**
     * Reads the serial from the manufacturer payload: `[2]` gives a length to skip, the byte
     * after that gives a second length to skip, then comes an 8..10-byte id. The id counts
     * only if its first three hex digits are a known model code; otherwise the whole payload
     * is scanned for a 16-hex-digit window starting with a model code.
     */
    private fun serialFromManufacturer(b: ByteArray): String? {
        if (b.size > 4) {
            val skip = b[2].toInt() and 0xFF
            val lenPos = skip + 3
            if (lenPos < b.size) {
                val idLenPos = skip + 4 + (b[lenPos].toInt() and 0xFF)
                if (idLenPos < b.size) {
                    val idLen = b[idLenPos].toInt() and 0xFF
                    if (idLen in 8..10) {
                        val start = idLenPos + 1
                        val end = start + idLen
                        if (end <= b.size) {
                            val id = hex(b.copyOfRange(start, end)).uppercase()
                            if (id.take(3) in MODEL_CODES) return id
                        }
                    }
                }
            }
        }
        val s = hex(b).uppercase()
        for (i in 0 until (s.length - 15).coerceAtLeast(0) step 2) {
            val candidate = s.substring(i, minOf(s.length, i + 16))
            if (candidate.take(3) in MODEL_CODES) return candidate
        }
        return null
    }

    /**
     * Decodes a manufacturer-data advertisement: serial and model from the payload, and the
     * protocol version as a u16le at `[18]` when it lies in 1..255.
     */
    fun parseManufacturerData(
        data: ByteArray,
        address: String = "",
        name: String = "",
        rssi: Int? = null,
    ): DeviceAdv {
        var bytes = data
        // company id 0x005D in either byte order at the start
        if (bytes.size < 2 ||
            !((bytes[0] == 0x5D.toByte() && bytes[1] == 0x00.toByte()) ||
                (bytes[0] == 0x00.toByte() && bytes[1] == 0x5D.toByte()))
        ) {
            bytes = byteArrayOf() + bytes
        }
        val serial = serialFromManufacturer(bytes)
        val protocolVersion = if (bytes.size >= 20) {
            readU16(bytes, 18).takeIf { it in 1..255 }
        } else {
            null
        }
        val model = serial?.let { MODEL_CODES[it.take(3)] }
        return DeviceAdv(address, name, serial, model, protocolVersion, hex(bytes).uppercase(), rssi)
    }

    // ── response parsers ─────────────────────────────────────────────────
    data class HandshakeInfo(
        val status: Int,
        val protocolVersion: Int,
        val timezoneHours: Int,
        val timezoneMinutes: Int,
        val channels: Int,
        val wifiSupported: Boolean,
        val oggAudio: Boolean,
    )

    /**
     * Status at `[3]`, u16le version at `[4]`, timezone hours/minutes at `[6]`/`[7]`, channels at `[8]`,
     * wifi flag at `[9]`, ogg flag at `[11]`. Missing bytes read as 0 (channels as 1).
     */
    fun parseHandshake(pkt: ByteArray): HandshakeInfo {
        require(pkt.size >= 4) { "handshake response too short: ${hex(pkt)}" }
        return HandshakeInfo(
            status = pkt[3].toInt() and 0xFF,
            protocolVersion = if (pkt.size >= 6) readU16(pkt, 4) else 0,
            timezoneHours = if (pkt.size >= 7) pkt[6].toInt() and 0xFF else 0,
            timezoneMinutes = if (pkt.size >= 8) pkt[7].toInt() and 0xFF else 0,
            channels = if (pkt.size >= 9) pkt[8].toInt() and 0xFF else 1,
            wifiSupported = pkt.size > 9 && (pkt[9].toInt() and 0xFF) != 0,
            oggAudio = pkt.size > 11 && (pkt[11].toInt() and 0xFF) != 0,
        )
    }

    data class SessionInfo(
        val sessionId: Long,
        val size: Long,
        /** Bytes of the entry that follow the session id and size. */
        val attributes: ByteArray = ByteArray(0),
    ) {
        /** ISO-UTC start time derived from the session id. */
        val startUtc: String get() = isoUtc(sessionId)
    }

    data class SessionPage(val total: Int, val first: Int, val entries: List<SessionInfo>)

    /**
     * `total:u16` at `[7]`, `first:u16` at `[9]`, then entries from `[11]`: `sessionId:u32 size:u32`
     * plus attribute bytes. Entry size is 8 for port version 1, 9 for 2..6 and 10 otherwise.
     */
    fun parseSessionList(pkt: ByteArray, portVersion: Int): SessionPage {
        if (pkt.size < 11) return SessionPage(0, 0, emptyList())
        val total = readU16(pkt, 7)
        val first = readU16(pkt, 9)
        val stride = when {
            portVersion == 1 -> 8
            portVersion in 2..6 -> 9
            else -> 10
        }
        val entries = ArrayList<SessionInfo>()
        var i = 11
        while (i + stride <= pkt.size) {
            entries.add(
                SessionInfo(
                    sessionId = readU32(pkt, i),
                    size = readU32(pkt, i + 4),
                    attributes = pkt.copyOfRange(i + 8, i + stride),
                ),
            )
            i += stride
        }
        return SessionPage(total, first, entries)
    }

    data class BatteryInfo(val charging: Boolean, val level: Int)

    /** Charging flag (1 = charging) at `[3]`, level at `[4]`. */
    fun parseBattery(pkt: ByteArray): BatteryInfo = BatteryInfo(
        charging = pkt.size > 3 && pkt[3] == 1.toByte(),
        level = if (pkt.size > 4) pkt[4].toInt() and 0xFF else 0,
    )

    data class StorageInfo(val free: Long, val total: Long, val durationSeconds: Long)

    /** free + total + duration as u64le from `[3]`; duration is optional. */
    fun parseStorage(pkt: ByteArray): StorageInfo {
        require(pkt.size >= 19) { "short storage reply" }
        return StorageInfo(
            free = readI64(pkt, 3),
            total = readI64(pkt, 11),
            durationSeconds = if (pkt.size >= 27) readI64(pkt, 19) else 0,
        )
    }

    data class RecordingState(val kind: String, val sessionId: Long, val rawCode: Long, val rawKey: Int)

    /**
     * Raw code u32le at `[3]`, state key at `[8]`, session id u32le at `[11]`.
     * Raw code 0x1003 always means recording; otherwise the key is looked up (unknown → idle).
     */
    fun parseState(pkt: ByteArray): RecordingState {
        val rawCode = if (pkt.size >= 7) readU32(pkt, 3) else 0L
        val rawKey = if (pkt.size > 8) pkt[8].toInt() and 0xFF else 0
        val sessionId = if (pkt.size >= 15) readU32(pkt, 11) else 0L
        val kind = if (rawCode == 4099L) "recording" else RECORDING_STATE_CODES[rawKey] ?: "idle"
        return RecordingState(kind, sessionId, rawCode, rawKey)
    }

    fun isoUtc(unixSeconds: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(unixSeconds * 1000))
    }

    // ── data frames ──────────────────────────────────────────────────────
    sealed class DataPacket {
        data class Data(val offset: Long, val chunk: ByteArray) : DataPacket()
        data class End(val code: Int) : DataPacket()
        data class Tail(val crc: Int?) : DataPacket()
    }

    /**
     * `02` data frame: u32le offset, then a length byte and the chunk. The header before the
     * offset is 1 byte, or 5 for port version >= 7. Offset 0xFFFFFFFF marks the end.
     */
    fun parseDataPacket(pkt: ByteArray, portVersion: Int): DataPacket? {
        if (pkt.isEmpty()) return null
        // Tail may arrive as `01 1D 00 …` (a command packet inside the data stream).
        if (pkt[0] == 0x01.toByte() && pkt.size >= 3 && readU16(pkt, 1) == CMD_SYNC_FILE_TAIL) {
            val crc = if (pkt.size >= 9) readU16(pkt, 7) else null
            return DataPacket.Tail(crc)
        }
        if (pkt[0] != 0x02.toByte()) return null
        val hdr = if (portVersion >= 7) 5 else 1
        if (pkt.size < hdr + 5) return null
        val readSize = readU32(pkt, hdr)
        if (readSize == 0xFFFFFFFFL) return DataPacket.End(if (pkt.size > hdr + 4) pkt[hdr + 4].toInt() and 0xFF else 0)
        val pos = hdr + 4
        val len = pkt[pos].toInt() and 0xFF
        val start = pos + 1
        val end = minOf(pkt.size, start + len)
        return DataPacket.Data(readSize, pkt.copyOfRange(start, end))
    }

    // ── CRC (for the Ogg pages we synthesize) ────────────────────────────
    private val OGG_CRC_TABLE: IntArray = IntArray(256) { idx ->
        var r = idx shl 24
        repeat(8) { r = if (r and Int.MIN_VALUE != 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
        r
    }

    /** Ogg page CRC (poly 0x04C11DB7, non-reflected, init 0, xorout 0). */
    fun oggCrc(data: ByteArray, from: Int = 0, to: Int = data.size): Int {
        var crc = 0
        for (i in from until to) {
            val byte = data[i].toInt() and 0xFF
            crc = (crc shl 8) xor OGG_CRC_TABLE[((crc ushr 24) xor byte) and 0xFF]
        }
        return crc
    }

    private fun oggPage(serial: Int, seq: Int, granule: Long, packets: List<ByteArray>, headerType: Int): ByteArray {
        val table = ByteArrayOutputStream()
        for (p in packets) {
            repeat(p.size / 255) { table.write(255) }
            table.write(p.size % 255)
        }
        val segTable = table.toByteArray()
        val body = ByteArrayOutputStream()
        body.write("OggS".toByteArray(Charsets.US_ASCII))
        body.write(0)
        body.write(headerType)
        body.write(ByteArray(8) { (granule ushr (8 * it)).toByte() })
        body.write(u32le(serial.toLong()))
        body.write(u32le(seq.toLong()))
        body.write(ByteArray(4)) // CRC placeholder
        body.write(segTable.size)
        body.write(segTable)
        packets.forEach { body.write(it) }
        val page = body.toByteArray()
        val crc = oggCrc(page)
        System.arraycopy(u32le(crc.toLong() and 0xFFFFFFFFL), 0, page, 22, 4)
        return page
    }

    /** Synthesize a valid Ogg/Opus byte stream: OpusHead + OpusTags + audio packets. */
    fun writeOggOpus(frames: List<ByteArray>, rate: Int = 16_000): ByteArray {
        val out = ByteArrayOutputStream()
        writeOggOpusTo(out, frames.size, rate) { lo, hiExcl -> frames.subList(lo, hiExcl) }
        return out.toByteArray()
    }

    /**
     * Stream-write `plain`, cut into consecutive `frameSize`-byte frames (a trailing partial frame
     * is dropped), into an Ogg/Opus container without materialising the whole frame list.
     */
    fun writeOggOpusFrom(out: java.io.OutputStream, plain: ByteArray, frameSize: Int = 80, rate: Int = 16_000) {
        val total = if (plain.size >= frameSize) (plain.size - frameSize) / frameSize + 1 else 0
        writeOggOpusTo(out, total, rate) { lo, hiExcl ->
            buildList(hiExcl - lo) {
                for (i in lo until hiExcl) {
                    val s = i * frameSize
                    add(plain.copyOfRange(s, s + frameSize))
                }
            }
        }
    }

    /** Shared Ogg/Opus page writer — pulls each page's frames (up to 50, 960 samples each) via [groupOf]. */
    private fun writeOggOpusTo(out: java.io.OutputStream, total: Int, sampleRate: Int, groupOf: (lo: Int, hiExcl: Int) -> List<ByteArray>) {
        val serial = 0x504C4144
        var page = 0
        var head = "OpusHead".toByteArray(Charsets.US_ASCII)
        head += byteArrayOf(1, 1) + u16le(0x0138) + u32le(sampleRate.toLong()) + u16le(0) + byteArrayOf(0)
        var tags = "OpusTags".toByteArray(Charsets.US_ASCII)
        val vendor = "plud".toByteArray(Charsets.US_ASCII)
        tags += u32le(vendor.size.toLong()) + vendor + u32le(0)
        out.write(oggPage(serial, page++, 0, listOf(head), headerType = 0x02))
        out.write(oggPage(serial, page++, 0, listOf(tags), headerType = 0x00))
        var granule = 0L
        val perPage = 50
        var i = 0
        while (i < total) {
            val group = groupOf(i, minOf(total, i + perPage))
            granule += 960L * group.size
            out.write(oggPage(serial, page++, granule, group, headerType = if (i + perPage >= total) 0x04 else 0x00))
            i += perPage
        }
    }

    /**
     * Duration in seconds (granule / 48000) from the granule-position field of the last Ogg page
     * found in the final [tailBytes] of the stream. Returns null when no page with a positive
     * granule is found.
     */
    fun oggOpusDurationSeconds(data: ByteArray, tailBytes: Int = 65_536): Double? {
        if (data.size < 27) return null
        val start = maxOf(0, data.size - tailBytes)
        var i = -1
        // rfind of the "OggS" capture pattern in the bounded tail window.
        var k = data.size - 4
        while (k >= start) {
            if (data[k] == 0x4F.toByte() && data[k + 1] == 0x67.toByte() && data[k + 2] == 0x67.toByte() && data[k + 3] == 0x53.toByte()) {
                i = k
                break
            }
            k--
        }
        if (i < 0 || i + 14 > data.size) return null
        val granule = readI64(data, i + 6)
        return if (granule > 0) granule / 48000.0 else null
    }

    // ── CRC16-CCITT (FALSE) ──────────────────────────────────────────────
    fun crc16Ccitt(data: ByteArray, init: Int = 0xFFFF): Int {
        var crc = init
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF }
        }
        return crc
    }

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "".format(it.toInt() and 0xFF) }

    /** Model code (first three hex digits of the serial) → model name. */
    val MODEL_CODES = mapOf("881" to "Enregistreur 881", "888" to "Enregistreur 888", "880" to "Enregistreur 880", "882" to "Enregistreur 882", "860" to "Enregistreur 860")

    private val RECORDING_STATE_CODES = mapOf(0x00 to "idle", 0x01 to "recording", 0x02 to "transfer", 0x03 to "switching_on", 0x04 to "switching_off")
}
