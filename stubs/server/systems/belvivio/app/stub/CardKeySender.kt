/*
 * Stand-in for the computer-side sender of the card's key bundle over the localhost route (the
 * USB cable forwards 127.0.0.1:47390 to the phone): it connects, writes the six-digit code, the
 * bundle's byte length and the bundle, and returns the phone's one-line answer (OK … / ERR …).
 */
package systems.belvivio.app.stub

import java.net.Socket

object CardKeySender {
    fun send(code: String, bundle: String, port: Int = 47390, host: String = "127.0.0.1"): String {
        val bytes = bundle.toByteArray(Charsets.UTF_8)
        // The phone's listener may still be coming up: a few tries, 50 ms apart.
        val socket = (0 until 100).firstNotNullOfOrNull {
            runCatching { Socket(host, port) }.getOrElse { Thread.sleep(50); null }
        } ?: error("nothing listens on $host:$port")
        return socket.use { s ->
            s.getOutputStream().apply {
                write("$code\n${bytes.size}\n".toByteArray(Charsets.US_ASCII))
                write(bytes)
                flush()
            }
            s.getInputStream().bufferedReader().readLine().orEmpty()
        }
    }
}
