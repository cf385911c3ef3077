package systems.belvivio.app.recorder

import java.io.IOException

/** One message stream to the recorder on its Wi-Fi leg (a TCP connection or, in memory, [QueuePipe]). */
interface WifiPipe {
    @Throws(IOException::class)
    fun send(message: ByteArray)

    /** The next whole message, or null when none came within [timeoutMs]; throws once closed. */
    @Throws(IOException::class)
    fun receive(timeoutMs: Long): ByteArray?

    fun close()
}
