/*
 * Connects two in-memory endpoints. pair creates two queues and crosses them, so one side's outbox
 * is the other side's inbox. An empty array means closed, so sending an empty message would end
 * the peer's reading.
 */
package systems.belvivio.app.recorder

import java.io.EOFException
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** [WifiPipe] au-dessus de deux files d'octets.
 *
 *  Un tableau vide dans la file est le signal de fermeture. */
internal class QueuePipe(
    private val inbox: LinkedBlockingQueue<ByteArray>,
    private val outbox: LinkedBlockingQueue<ByteArray>,
) : WifiPipe {

    companion object {
        /** Deux bouts d'une même conversation. */
        fun pair(): Pair<QueuePipe, QueuePipe> {
            val up = LinkedBlockingQueue<ByteArray>()
            val down = LinkedBlockingQueue<ByteArray>()
            return QueuePipe(up, down) to QueuePipe(down, up)
        }
    }

    @Volatile private var closed = false

    override fun send(message: ByteArray) {
        if (closed) throw IOException("closed")
        outbox.put(message)
    }

    override fun receive(timeoutMs: Long): ByteArray? {
        val data = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS)
                ?: return if (closed) throw EOFException("closed") else null
        // The empty array put by the peer's close ends reading here with EOFException.
        if (data.isEmpty()) throw java.io.EOFException("peer closed")
        return data
    }

    override fun close() {
        closed = true
        outbox.put(ByteArray(0))   // réveille le `receive` bloqué en face
    }
}
