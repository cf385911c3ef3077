/*
 * Sends one plain HTTP/1.1 request to a local host over a raw socket and turns the reply into a
 * status code and a text body. call refuses any host that is neither local nor 127.0.0.1. It
 * writes a hand-built header block with Connection: close, then reads until the peer closes or the
 * size cap is passed, and hands the bytes to parse. parse splits the headers from the body, reads
 * the status from the first line, and passes a chunked body through unchunk. Every failure, from a
 * refused host to a timeout or an unparseable reply, comes back as code 0 with a null body.
 */
package systems.belvivio.app.enrol

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A tiny HTTP/1.1 client over a raw [Socket].
 *
 * It speaks plain HTTP, sends one request and reads one response, then stops. The reply
 * is read defensively: a hard cap on how much is taken, a read timeout, and the status
 * line checked before anything else is believed.
 */
object LocalHttp {
    /** A reply that is bigger than this is not read any further. */
    private const val MAX_BYTES = 256 * 1024
    /**
     * Connect gets 4 s; READ_MS becomes the socket timeout, so it bounds each single read, not the
     * whole exchange.
     */
    private const val CONNECT_MS = 4_000
    private const val READ_MS = 8_000

    /** What a request came back with. [code] is 0 when nothing usable did. */
    data class Reply(val code: Int, val body: String?)

    /** One-shot request to a QR's address. */
    fun call(
        qr: AdminSetup.PairQr,
        method: String,
        path: String,
        json: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply = call(qr.host, qr.port, method, path, json, headers)

    /**
     * @param host must pass [AdminSetup.isLocal] or be the loopback address 127.0.0.1.
     * Anything else is refused here rather than dialled.
     */
    fun call(
        host: String,
        port: Int,
        method: String,
        path: String,
        json: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply {
        /**
         * A refused host is never dialled and looks the same as any other failure: Reply(0, null).
         */
        if (!AdminSetup.isLocal(host) && host != "127.0.0.1") return Reply(0, null)
        return try {
            // use closes the socket on every path, including when an exception is thrown.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_MS)
                socket.soTimeout = READ_MS
                val body = json?.toByteArray(Charsets.UTF_8)
                // An IPv6 literal has to be bracketed before a port can follow it.
                val hostport = if (':' in host) "[$host]:$port" else "$host:$port"
                val head = buildString {
                    append("$method $path HTTP/1.1\r\n")
                    // Host carries the bracketed form, e.g. host ::1 with port 8080 gives
                    // [::1]:8080.
                    append("Host: $hostport\r\n")
                    append("Accept: application/json\r\n")
                    // Asking the box to close after replying is what lets the read loop below end
                    // on -1 instead of waiting out the read timeout.
                    append("Connection: close\r\n")
                    headers.forEach { (k, v) -> append("$k: $v\r\n") }
                    // With no JSON, a non-GET request still states Content-Length: 0 so the server
                    // knows no body follows; a GET sends no length at all.
                    if (body != null) {
                        append("Content-Type: application/json\r\n")
                        // The length counts bytes after UTF-8 encoding, so a body of "é" sends
                        // Content-Length: 2.
                        append("Content-Length: ${body.size}\r\n")
                    } else if (method != "GET") append("Content-Length: 0\r\n")
                    append("\r\n")
                }
                val out = socket.getOutputStream()
                out.write(head.toByteArray(Charsets.US_ASCII))
                if (body != null) out.write(body)
                out.flush()
                // Read until the box stops, then judge.
                val raw = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                val stream = socket.getInputStream()
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    raw.write(buf, 0, n)
                    // The check runs after each write, so what is kept can pass MAX_BYTES by up to
                    // one 8192-byte buffer.
                    if (raw.size() > MAX_BYTES) break // take less than was sent, and say nothing of the rest
                }
                parse(raw.toByteArray())
            }
        } catch (_: Throwable) {
            // Unreachable, off the network, reset, or left to reply all look the same
            // from here.
            Reply(0, null)
        }
    }

    /** The status line, then the body split on the blank line that ends the headers. */
    fun parse(raw: ByteArray): Reply {
        // ISO-8859-1 maps each byte to exactly one char, so an index found in text is the same
        // offset in raw; that is why split + 4 can cut raw directly.
        val text = raw.toString(Charsets.ISO_8859_1)
        val split = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return Reply(0, null)
        val head = text.substring(0, split)
        // For "HTTP/1.1 200 OK" the second space-separated token gives 200; a missing or
        // non-numeric token yields code 0.
        val status = head.lineSequence().first().split(' ').getOrNull(1)?.toIntOrNull()
            ?: return Reply(0, null)
        val rawBody = raw.copyOfRange(split + 4, raw.size)
        // A chunked reply is decoded rather than rejected.
        val chunked = Regex("(?im)^transfer-encoding:\\s*chunked").containsMatchIn(head)
        val body = if (chunked) unchunk(rawBody) else rawBody
        return Reply(status, body.toString(Charsets.UTF_8))
    }

    /**
     * Decodes a chunked body, stopping at the zero-size chunk or at the first malformed or
     * truncated chunk and keeping what was decoded so far. For 5\r\nhello\r\n0\r\n\r\n the size
     * line ends at 1, data runs from 3 for 5 bytes, i moves to 10, and the size 0 there ends it.
     */
    private fun unchunk(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < data.size) {
            // Size line, then data, then a CRLF that belongs to nothing.
            val nl = (i until data.size - 1).firstOrNull { data[it] == '\r'.code.toByte() && data[it + 1] == '\n'.code.toByte() } ?: break
            // Chunk extensions after ';' are dropped before the size is read as hex.
            val size = String(data, i, nl - i, Charsets.US_ASCII).substringBefore(';').trim().toIntOrNull(16) ?: break
            if (size == 0) break
            val start = nl + 2
            if (start + size > data.size) break
            out.write(data, start, size)
            i = start + size + 2
        }
        return out.toByteArray()
    }
}
