/*
 * Sends a file as an OkHttp request body, copying it into the sink in 64 KiB chunks and calling
 * the progress callback as bytes go out. Both the reported length and the running total are read
 * from the file on each call.
 */
package systems.belvivio.app.recorder

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams a file to the wire in fixed chunks and tells the screen how far it has
 * gone. The counter starts over with each call to writeTo.
 */
internal class CountingFileBody(
    private val file: File,
    private val type: MediaType?,
    private val progress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = type

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var sent = 0L
        val buffer = ByteArray(64 * 1024)
        // Holds the sent count at the last report; with 64 KiB chunks, 256 KiB is reached after
        // four reads, so every fourth chunk reports.
        var lastTick = 0L
        FileInputStream(file).use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                // Report about every quarter megabyte rather than per chunk, and at the end.
                if (sent - lastTick >= 256 * 1024 || sent == total) {
                    lastTick = sent
                    progress(sent, total)
                }
            }
        }
    }
}
