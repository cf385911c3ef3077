/*
 * Builds and parses the recorder's Wi-Fi transfer traffic. Command packets that open and close the
 * hotspot are built with RecorderProtocol.command, and parseOpenReply turns the device's answer
 * into an OpenReply with a status and optional credentials. Frames are written by encodeFrame as a
 * 3-byte length, a version byte, a type, a JSON length, the JSON text and a binary tail.
 * isPlainFrame checks that a received buffer holds exactly one frame, decodeFrame splits it into
 * type, JSON and tail, and parseFileList reads a file-list tail as 10-byte records. The object
 * holds only constants and pure functions, so no state is shared between calls.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The recorder's Wi-Fi transfer protocol: open/close command packets,
 * then little-endian frames shaped
 * [total:3LE][version:u8][type:u16le][json length:u16le][json][tail].
 */
object RecorderWifi {
    const val PORT = 8081

    /**
     * Command ids are passed to RecorderProtocol.command, while the T_ values are frame type ids
     * written and read at byte offset 4.
     */
    const val CMD_OPEN_WIFI = 10
    const val CMD_CLOSE_WIFI = 13
    const val T_ERROR = 0
    const val T_HANDSHAKE = 1
    const val T_HELLO = 2
    const val T_HEARTBEAT = 3
    const val T_WIFI_CLOSE = 4
    const val T_FILE_LIST = 11
    const val T_FILE_SYNC = 12
    const val T_FILE_CONTENT = 13
    const val T_DELETE = 14

    /**
     * The mode becomes one payload byte, so only its low 8 bits are sent; a mode of 256 goes out
     * as 0.
     */
    fun openWifiPacket(mode: Int = 0): ByteArray =
        RecorderProtocol.command(CMD_OPEN_WIFI, byteArrayOf(mode.toByte()))

    fun closeWifiPacket(): ByteArray = RecorderProtocol.command(CMD_CLOSE_WIFI)

    /** The SSID the device's hotspot broadcasts. */
    fun hotspotSsid(serial: String): String = "Plaud" + serial.takeLast(4)

    /** The Wi-Fi password fallback (used when the reply does not carry one). */
    fun defaultPassword(serial: String): String = serial.takeLast(8)

    data class OpenReply(
        val status: Int,
        val ssid: String?,
        val password: String?,
    ) {
        // Only status 0 counts as success, and the -1 that a too-short reply produces falls
        // through to "status -1" in error.
        val ok: Boolean get() = status == 0
        val error: String? get() = when (status) {
            0 -> null
            1 -> "no Wi-Fi module"
            2 -> "Wi-Fi already open"
            3 -> "device busy"
            4 -> "battery too low"
            else -> "status $status"
        }
    }

    /** Whether bytes [from, to) of [b] are all printable, non-space ASCII. */
    private fun printable(b: ByteArray, from: Int, to: Int): Boolean =
        to > from && to <= b.size && (from until to).all {
            val v = b[it].toInt() and 0xff
            v in 0x21..0x7e
        }

    /**
     * An open-Wi-Fi reply: the status byte at offset 3, then either a
     * bare 8-byte password or `[len ssid][ssid][len pass][pass]`
     * (an empty password reads as none).
     */
    fun parseOpenReply(pkt: ByteArray): OpenReply {
        // A reply under four bytes has no status byte, so -1 marks it; a real status is read
        // unsigned and is always 0..255.
        if (pkt.size < 4) return OpenReply(-1, null, null)
        val status = pkt[3].toInt() and 0xff
        // A nonzero status is returned without credentials, even when more bytes follow.
        if (status != 0) return OpenReply(status, null, null)
        val rest = pkt.size - 4
        // Bare 8-byte password: eight printable bytes, either the whole
        // remainder or not followed by a ninth printable byte.
        if (rest >= 8 && printable(pkt, 4, 12) &&
            (rest == 8 || !printable(pkt, 4, 13))
        ) {
            // Example: a 12-byte reply with eight printable bytes after the status gives those
            // eight as the password. If a ninth printable byte follows, the reply is tried as
            // length-prefixed instead.
            return OpenReply(0, null, String(pkt, 4, 8, Charsets.US_ASCII))
        }
        if (rest > 0) {
            val nameLen = pkt[4].toInt() and 0xff
            // The strict < keeps the password length byte inside the packet. With nameLen 4, the
            // SSID is bytes 5..8, the password length is byte 9 and the password starts at 10.
            if (nameLen > 0 && 5 + nameLen < pkt.size && printable(pkt, 5, 5 + nameLen)) {
                val passPos = 5 + nameLen
                val passLen = pkt[passPos].toInt() and 0xff
                if (passPos + 1 + passLen <= pkt.size) {
                    val pass = String(pkt, passPos + 1, passLen, Charsets.US_ASCII)
                    val ssid = String(pkt, 5, nameLen, Charsets.US_ASCII)
                    // An empty password is reported as null rather than "".
                    return OpenReply(0, ssid, pass.ifEmpty { null })
                }
            }
        }
        // A status-0 reply that matches neither shape is still success, but without an SSID or
        // password.
        return OpenReply(0, null, null)
    }

    /** Encode one frame: JSON first, then an optional raw binary tail. */
    fun encodeFrame(type: Int, json: JsonObject, tail: ByteArray = ByteArray(0)): ByteArray {
        val body = json.toString().toByteArray(Charsets.UTF_8)
        // The total counts the 4-byte header, the 2-byte type, the 2-byte JSON length, the body
        // and the tail. For "{}" with no tail it is 10, giving the header 0A 00 00 01. Only the
        // low 24 bits are written.
        val total = 4 + 4 + body.size + tail.size
        val header = byteArrayOf(
            total.toByte(),
            (total ushr 8).toByte(),
            (total ushr 16).toByte(),
            0x01,
        )
        // This byte order is the one decodeFrame reads: type at offset 4, JSON length at offset 6,
        // JSON from offset 8.
        return header + RecorderProtocol.u16le(type) +
            RecorderProtocol.u16le(body.size) + body + tail
    }

    /** Little-endian u16 at byte offset 4 — the frame's type field. */
    fun frameType(raw: ByteArray): Int =
        if (raw.size >= 6) RecorderProtocol.readU16(raw, 4) else -1

    /** The frame types [isPlainFrame] accepts. */
    private val KNOWN_TYPES = setOf(
        T_ERROR,
        T_HANDSHAKE,
        T_HELLO,
        T_HEARTBEAT,
        T_WIFI_CLOSE,
        T_FILE_LIST,
        T_FILE_SYNC,
        T_FILE_CONTENT,
        T_DELETE,
        15,
    )

    /**
     * Whether [raw] is exactly one frame: version byte 0x01, a length
     * header equal to its size, a known type and a JSON length that fits.
     */
    fun isPlainFrame(raw: ByteArray): Boolean =
        raw.size >= 8 && raw[3] == 0x01.toByte() &&
            (raw[0].toInt() and 0xff) or ((raw[1].toInt() and 0xff) shl 8) or
            ((raw[2].toInt() and 0xff) shl 16) == raw.size &&
            frameType(raw) in KNOWN_TYPES &&
            RecorderProtocol.readU16(raw, 6) + 8 <= raw.size

    /** A decoded frame: the little-endian type id, the JSON (possibly
     *  empty) and the binary tail that follows it. */
    class Frame(val type: Int, val json: JsonObject, val tail: ByteArray)

    @Throws(RecorderTransferError::class)
    fun decodeFrame(raw: ByteArray): Frame {
        /**
         * Only the minimum size is checked here. The length header, the version byte and the type
         * are not checked, which is what isPlainFrame is for.
         */
        if (raw.size < 8) throw RecorderTransferError("Wi-Fi frame too short: ${raw.size}")
        val type = RecorderProtocol.readU16(raw, 4)
        val jsonLength = RecorderProtocol.readU16(raw, 6)
        if (raw.size < 8 + jsonLength) {
            throw RecorderTransferError("Wi-Fi frame shorter than its JSON")
        }
        val text = String(raw, 8, jsonLength, Charsets.UTF_8)
        /**
         * Text that is malformed or is not a JSON object becomes an empty JsonObject instead of an
         * error.
         */
        val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrDefault(JsonObject())
        return Frame(type, json, raw.copyOfRange(8 + jsonLength, raw.size))
    }

    /** A file-list entry: session id, byte length and scene. */
    data class FileEntry(val sessionId: Long, val size: Long, val scene: Int)

    /**
     * Each record is a u32 session id, a u32 size and a u16 scene at offsets 0, 4 and 8. Leftover
     * bytes are ignored, so a 25-byte tail yields two entries and a tail under 10 bytes yields an
     * empty list.
     */
    fun parseFileList(tail: ByteArray): List<FileEntry> =
        (0..tail.size - 10 step 10).map {
            FileEntry(
                sessionId = RecorderProtocol.readU32(tail, it),
                size = RecorderProtocol.readU32(tail, it + 4),
                scene = RecorderProtocol.readU16(tail, it + 8),
            )
        }

    /** The handshake token: [bindToken] right-padded with '0' to 32
     *  characters; tokens of 32 or more characters are used as-is. */
    fun handshakeToken(bindToken: String): String =
        if (bindToken.length < 32) bindToken.padEnd(32, '0') else bindToken

    /** Build a flat JSON object from key/value pairs. */
    fun json(vararg pairs: Pair<String, Any>): JsonObject {
        val out = JsonObject()
        // Values other than numbers, strings and booleans are stored as their toString text. A
        // repeated key replaces the earlier value.
        for ((k, v) in pairs) when (v) {
            is Number -> out.addProperty(k, v)
            is String -> out.addProperty(k, v)
            is Boolean -> out.addProperty(k, v)
            else -> out.addProperty(k, v.toString())
        }
        return out
    }
}
