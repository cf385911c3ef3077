package systems.belvivio.app.recorder

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * The phone's listener for the Wi-Fi leg: the recorder dials in on [port] at the phone's address
 * on the hotspot network ([bind]; null = every interface). Each accepted connection is a
 * [WifiPipe] whose messages are the recorder's frames, delimited by the frame's own 3-byte
 * little-endian total (it counts the whole frame, header included).
 */
class WifiSocketServer(port: Int, bind: InetAddress?) : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(bind, port))
    }

    /** The port actually listened on (useful when [port] was 0). */
    val localPort: Int get() = server.localPort

    /** Waits at most [timeoutMs] for the recorder to dial in; null when it did not. */
    fun accept(timeoutMs: Long): WifiPipe? {
        server.soTimeout = timeoutMs.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        return try {
            SocketPipe(server.accept().apply { tcpNoDelay = true })
        } catch (_: SocketTimeoutException) {
            null
        } catch (e: IOException) {
            // Closed from another thread (network lost): same as nobody dialling in.
            if (server.isClosed) null else throw e
        }
    }

    override fun close() {
        runCatching { server.close() }
    }

    private class SocketPipe(private val socket: Socket) : WifiPipe {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = socket.getOutputStream()

        override fun send(message: ByteArray) {
            synchronized(output) {
                output.write(message)
                output.flush()
            }
        }

        override fun receive(timeoutMs: Long): ByteArray? {
            socket.soTimeout = timeoutMs.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
            val head = ByteArray(3)
            try {
                val first = input.read()
                if (first < 0) throw EOFException("recorder closed the connection")
                head[0] = first.toByte()
            } catch (_: SocketTimeoutException) {
                return null
            }
            // Once a frame has started, the rest of it is waited for whatever the timeout.
            socket.soTimeout = 0
            input.readFully(head, 1, 2)
            val total = (head[0].toInt() and 0xff) or ((head[1].toInt() and 0xff) shl 8) or
                ((head[2].toInt() and 0xff) shl 16)
            if (total < 8) throw IOException("bad Wi-Fi frame length $total")
            val frame = ByteArray(total)
            System.arraycopy(head, 0, frame, 0, 3)
            input.readFully(frame, 3, total - 3)
            return frame
        }

        override fun close() {
            runCatching { socket.close() }
        }
    }
}
