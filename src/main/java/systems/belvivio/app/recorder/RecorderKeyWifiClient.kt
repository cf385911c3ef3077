package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPair
import java.security.interfaces.ECPublicKey

/**
 * The phone's end of the over-Wi-Fi key handoff.
 *
 * Speaks the protocol as plain HTTP/1.1 over a TCP socket by hand. One connection per request,
 * closed on every path.
 *
 * Failures are thrown as [Failure].
 */
class RecorderKeyWifiClient(private val link: KeyOfferLink) {

    /** Thrown by [info] and [open]. */
    sealed class Failure(message: String) : Exception(message) {
        class Version : Failure("version")
        class WrongCode : Failure("wrong code")
        class Used : Failure("already used")
        class Expired : Failure("expired")

        /** A transport error; [detail] names the exception and its message. */
        class Network(val detail: String) : Failure("network: $detail")

        /** A malformed or unexpected reply. */
        class Protocol(detail: String) : Failure(detail)
    }

    /** What `GET /key/info` advertises. */
    data class Offer(val serial: String, val expiresIn: Int)

    /** `GET /key/info`, also the admittance check: the fingerprint must match the one in the QR. */
    fun info(): Offer {
        val (status, body) = request("GET", "/key/info", null)
        val reply = json(status, body)
        if (reply["schema"]?.asString != "plaud-key-offer/1") throw Failure.Version()
        val (field, expected) = if (link.fingerprint384 != null) {
            "" to link.fingerprint384
        } else {
            "" to link.fingerprint
        }
        val mac = reply[field]?.asString?.let(Base64Codec::decode)
            ?: throw Failure.Protocol("offer without $field")
        if (RecorderKeySeal.fingerprint(mac) != expected)
            throw Failure.Protocol("the Mac's key does not match the QR")
        return Offer(reply["serial"]?.asString.orEmpty(), reply["expires_in"]?.asInt ?: 0)
    }

    /**
     * Ask the Mac for the key and unseal it with [phone]. Returns the unsealed key bytes.
     *
     * A seal that does not open is reported as [Failure.Protocol].
     */
    fun open(
        code: String,
        phone: KeyPair = RecorderKeySeal.ephemeral(link.fingerprint384 != null),
    ): ByteArray {
        val usePinned = link.fingerprint384 != null
        val schema = if (usePinned) "plaud-key-open/2" else "plaud-key-open/1"
        val body = JsonObject().apply {
            addProperty("schema", schema)
            addProperty("code", code)
            addProperty("", Base64Codec.encode(RecorderKeySeal.encodePoint(phone.public as ECPublicKey)))
        }
        val (status, reply) = request("POST", "/key/open", body.toString())
        val json = json(status, reply)

        try {
            val pinned = if (usePinned) link.fingerprint384!! else link.fingerprint
            return RecorderKeySeal.open(json, phone, code, pinned)
        } catch (bad: RecorderKeySeal.SealException) {
            throw Failure.Protocol(bad.message ?: "seal")
        }
    }

    /** Tell the Mac how the open went. Never fails the caller. */
    fun ack(ok: Boolean, keyId: String?) {
        val path = "${if (ok) 1 else 0}" +
            (keyId?.let { "&key_id=$it" }.orEmpty())
        runCatching { request("GET", path, null) }
    }

    // ------------------------------------------------------------------------------------ transport

    private fun json(status: Int, body: String): JsonObject {
        val parsed = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
        if (status != 200) {
            when (status) {
                403 -> throw Failure.WrongCode()
                410 -> throw Failure.Expired()
                409 -> throw Failure.Used()
                415 -> throw Failure.Version()
            }
            throw Failure.Protocol("HTTP $status ${parsed?.get("error")?.asString.orEmpty()}".trim())
        }
        return parsed ?: throw Failure.Protocol("reply is not JSON")
    }

    /**
     * One request, one connection. Returns (status, body). Transport errors become [Failure.Network].
     */
    private fun request(method: String, path: String, body: String?): Pair<Int, String> {
        val payload = body?.toByteArray() ?: ByteArray(0)
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(link.host, link.port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            val head = buildString {
                append("$method $path HTTP/1.1\r\n")
                append("Host: ${link.host}:${link.port}\r\n")
                append("Connection: close\r\nAccept: application/json\r\n")
                if (body != null) {
                    append("Content-Type: application/json\r\n")
                    append("Content-Length: ${payload.size}\r\n")
                }
                append("\r\n")
            }
            socket.getOutputStream().run {
                write(head.toByteArray(Charsets.US_ASCII))
                write(payload)
                flush()
            }
            return readResponse(socket.getInputStream())
        } catch (failure: Failure) {
            throw failure
        } catch (e: IOException) {
            throw Failure.Network("${e.javaClass.simpleName}${e.message?.let { ": $it" }.orEmpty()}")
        } finally {
            runCatching { socket.close() }
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 6000

        const val READ_TIMEOUT_MS = 20_000
        private const val MAX_RESPONSE = 64 * 1024

        /**
         * Minimal HTTP/1.x response reader: status line, headers (only Content-Length is understood),
         * body.
         */
        internal fun readResponse(input: InputStream): Pair<Int, String> {
            val statusLine = readLine(input) ?: throw Failure.Protocol("empty reply")
            val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw Failure.Protocol("bad status line")
            var length = -1
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0 && line.substring(0, colon).trim().equals("Content-Length", ignoreCase = true))
                    length = line.substring(colon + 1).trim().toIntOrNull() ?: -1
            }
            if (length > MAX_RESPONSE) throw Failure.Protocol("reply too large")
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (length < 0 || out.size() < length) {
                val read = input.read(buffer, 0, if (length < 0) buffer.size else minOf(buffer.size, length - out.size()))
                if (read < 0) break
                out.write(buffer, 0, read)
                if (out.size() > MAX_RESPONSE) throw Failure.Protocol("reply too large")
            }
            return status to out.toString("UTF-8")
        }

        /** One LF-terminated line with a trailing CR stripped; null at end of stream with nothing read. */
        private fun readLine(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (out.size() == 0) null else out.toString("US-ASCII")
                if (b == '\n'.code) return out.toString("US-ASCII").trimEnd('\r')
                out.write(b)
                if (out.size() > 8192) throw Failure.Protocol("header too long")
            }
        }
    }
}
