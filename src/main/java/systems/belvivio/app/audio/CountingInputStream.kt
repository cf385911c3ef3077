/*
 * Counts bytes as a stream is decrypted and reports the running total against total after each
 * read that returns data.
 */
package systems.belvivio.app.audio

/**
 * Counts bytes pulled from the wrapped stream and reports decryption progress against [total] on
 * every read. Calls back only when a progress consumer is present; the count advances regardless.
 */
internal class CountingInputStream(
    stream: java.io.BufferedInputStream,
    private val total: Long,
    private val progress: ((AudioProgress.Stage, Long, Long) -> Unit)?,
    /** Bytes already counted before this stream was opened. */
    startAt: Long,
) : java.io.FilterInputStream(stream) {

    /**
     * Starts at startAt, so progress continues across streams opened in sequence.
     */
    var done = startAt

    /** A byte-at-a-time read returns -1 at end of stream and must not count. */
    override fun read(): Int {
        val value = super.read()
        if (value >= 0) step(1L)
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = super.read(b, off, len)
        // A result of -1 at end of stream, or 0 for a zero-length read, leaves the count
        // unchanged.
        if (read > 0) step(read.toLong())
        return read
    }

    private fun step(read: Long) {
        done += read
        progress?.invoke(AudioProgress.Stage.DECRYPT, done, total)
    }
}
