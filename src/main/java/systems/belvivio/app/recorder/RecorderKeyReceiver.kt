/*
 * Runs a one-shot loopback TCP listener that accepts up to three connections. Each connection must
 * present the six-digit code before its bundle text is read and handed to onBundle. run owns the
 * ServerSocket and publishes it in server, so cancel on another thread can close it; the blocked
 * accept then throws SocketException, which run turns into false. handle reads the code and length
 * lines with readLine and the body with readExactly, then replies with one OK or ERR line. An OK
 * reply ends the loop with true.
 */
package systems.belvivio.app.recorder

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Listens on localhost for a key bundle and expects, per connection:
 *
 *     1. sender → phone: the code, a line
 *     2. sender → phone: the byte length, a line
 *     3. sender → phone: the bundle, exactly that many bytes
 *     4. phone → sender: `OK <result>` or `ERR <why>`, a line
 *
 * The bundle is read only after the code matches. Localhost-only and three tries keep a
 * connector from guessing it.
 */
class RecorderKeyReceiver(
    private val onBundle: (String) -> String,
    private val log: (String) -> Unit,
) {
    /** Six digits. */
    val code: String = (100_000 + SecureRandom().nextInt(900_000)).toString()

    /**
     * Volatile so that cancel, running on another thread, sees the socket that run stored.
     */
    @Volatile private var server: ServerSocket? = null

    /**
     * Listens until a bundle lands or the timeout lapses. Returns `true` only when the bundle was
     * applied, so a caller can tell an import from a false start. Blocking: run it off the main
     * thread.
     */
    fun run(timeoutMs: Long = 300_000): Boolean {
        // Binding happens before the try. Because PORT is fixed, a second concurrent run fails
        // here by throwing rather than returning false.
        val sock = ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"))
        server = sock
        return try {
            val deadline = System.currentTimeMillis() + timeoutMs
            var tries = 0
            // Every accepted connection counts, whatever its outcome, so three failed connections
            // end the run with false.
            while (tries < MAX_ATTEMPTS) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                // The accept timeout is whatever time is left. For example, with 300000 ms in
                // total and 120000 already used, the next accept waits at most 180000.
                sock.soTimeout = left.toInt()
                val client = try {
                    sock.accept()
                } catch (e: SocketTimeoutException) {
                    return false
                }
                tries++
                val handled = try {
                    handle(client)
                } catch (e: IOException) {
                    false
                }
                if (handled) return true
            }
            false
        } catch (e: SocketException) {
            false
        } finally {
            // Closing and clearing server on every exit makes a later cancel do nothing.
            runCatching { sock.close() }
            server = null
        }
    }

    fun cancel() {
        runCatching { server?.close() }
    }

    private fun handle(client: Socket): Boolean = client.use { socket ->
        socket.soTimeout = 15_000
        val input = socket.getInputStream()
        val giveCode = readLine(input)
        // A length line that is not a decimal integer becomes null and draws the same ERR reply as
        // a missing line.
        val length = readLine(input)?.trim()?.toIntOrNull()
        val outcome = when {
            giveCode == null || length == null -> "ERR expected <code>\\n<length>\\n<bundle>"
            // Lengths outside 1 to 65536 are refused before the code is compared and before any
            // body byte is read.
            length !in 1..MAX_BYTES -> "ERR expected <code>\\n<length>\\n<bundle>"
            // Only a wrong code is logged, and the bundle body is left unread.
            giveCode.trim() != code -> {
                log("Key import: wrong code")
                "ERR wrong code"
            }
            else -> {
                val bytes = readExactly(input, length)
                val text = String(bytes, Charsets.UTF_8)
                // The raw bytes are zeroed once they have been decoded; onBundle receives only the
                // String.
                bytes.fill(0)
                // An exception from onBundle becomes the ERR text, using its message or else its
                // class's simple name.
                try {
                    "OK ${onBundle(text)}"
                } catch (e: Exception) {
                    "ERR ${e.message ?: e.javaClass.simpleName}"
                }
            }
        }
        // The reply is written and flushed inside use, before the socket is closed.
        socket.getOutputStream().apply {
            write("$outcome\n".toByteArray(Charsets.UTF_8))
            flush()
        }
        // Success is read back from the reply prefix, so handle returns true only when onBundle
        // returned without throwing.
        outcome.startsWith("OK ")
    }

    /** Reads one line of at most 64 bytes; null on end of stream or an overlong line. */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        // Returns null after 64 bytes with no newline. The newline is dropped, but a preceding
        // carriage return is kept, and handle trims it.
        while (buf.size() < 64) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return String(buf.toByteArray(), Charsets.US_ASCII)
            buf.write(b)
        }
        return null
    }

    private fun readExactly(input: InputStream, length: Int): ByteArray {
        val buf = ByteArray(length)
        var done = 0
        while (done < length) {
            // read may return fewer bytes than requested, so the loop advances done until the
            // buffer is full.
            val n = input.read(buf, done, length - done)
            if (n < 0) throw EOFException("bundle cut short")
            done += n
        }
        return buf
    }

    companion object {
        const val PORT = 47390
        private const val MAX_ATTEMPTS = 3
        private const val MAX_BYTES = 65_536
    }
}
