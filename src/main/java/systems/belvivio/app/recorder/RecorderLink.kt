package systems.belvivio.app.recorder

/**
 * The byte pipe to the recorder.
 */
interface RecorderLink {
    /** Reads a packet, waiting at most [timeoutMs]; null when none came. */
    @Throws(InterruptedException::class, RecorderException::class)
    fun read(timeoutMs: Long): ByteArray?

    /** Writes one whole packet. */
    @Throws(InterruptedException::class, RecorderException::class)
    fun write(packet: ByteArray)
}
