/*
 * Records the microphone into an AAC file in an MPEG-4 container on a dedicated thread. start
 * opens AudioRecord, MediaCodec and MediaMuxer, and loop then reads 960-sample blocks, tracks
 * their peak and passes each unpaused block through encode and drain, which feed the codec and
 * write its output to the muxer. The muxer track exists only once the codec reports its output
 * format. However the loop ends, it seals the file with finish and frees everything with release
 * before calling onError or onFull; stop waits for that and reports whether a non-empty file
 * resulted.
 */
package systems.belvivio.app.record

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import systems.belvivio.app.AppLog
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * Reads the microphone as 16-bit mono PCM at 48 kHz on its own thread,
 * encodes it to AAC and writes it into an MPEG-4 file, stopping once
 * [maxBytes] of encoded audio have been written.
 *
 * The stream is stamped from its own sample count — see [PcmBook].
 * Paused blocks are neither counted nor encoded.
 */
class PcmRecorder(
    private val file: File,
    private val maxBytes: Long,
    private val onFull: () -> Unit,
    private val onError: (String) -> Unit,
    private val preferred: AudioDeviceInfo? = null,
) {

    private val peak = AtomicInteger()
    @Volatile
    var paused: Boolean = false

    /** Every block encoded, handed on after it is written; paused
     *  blocks are not passed. */
    @Volatile
    var tap: ((ShortArray, Int) -> Unit)? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Set when the codec first reports its output format; -1 until then.
     */
    private var track = -1
    /**
     * True once the muxer is started; encoded output before that is dropped, and finish only stops
     * a started muxer.
     */
    private var muxing = false
    /**
     * Bytes of encoded audio written to the muxer, compared against maxBytes after each block.
     */
    private var written = 0L

    /** The stream's clock — see [PcmBook]. */
    private val book = PcmBook(SAMPLE_RATE)
    /** Whether the file was sealed with audio in it. */
    @Volatile
    private var finished = false
    /**
     * Cleared by stop to end the loop, and by the loop itself when it exits.
     */
    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var record: AudioRecord? = null

    /** Largest amplitude seen since the last call. */
    fun maxAmplitude(): Int = peak.getAndSet(0)

    /** Session 0 means 'not yet open'. */
    fun getAudioSession(): Int = record?.audioSessionId ?: 0

    /**
     * Counts only blocks that were encoded, so paused time is left out.
     */
    val durationMs: Long get() = book.durationMs

    /** Opens the microphone, the encoder and the file, then starts
     *  reading on a worker thread. False, with nothing left open and
     *  the file deleted, when any of it is refused. */
    fun start(): Boolean {
        try {
            val minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minimum <= 0) throw IllegalStateException("no 48 kHz mono input ($minimum)")
            // Four times the minimum buffer, and no less than SAMPLE_RATE bytes.
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum * 4, SAMPLE_RATE),
            )
            // Stored before the state check so release can free it if that check throws.
            this.record = record
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("microphone not initialised")
            }
            if (preferred != null && Build.VERSION.SDK_INT >= 23) {
                record.setPreferredDevice(preferred)
            }

            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            codec = encoder
            // Creating the muxer opens the output file, which the failure path deletes.
            muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("microphone busy")
            }
        } catch (e: Exception) {
            // Nothing left half-open, and no partial file left on disk.
            AppLog.append("Record: single reader refused: ${e.javaClass.simpleName}: ${e.message}")
            release()
            file.delete()
            return false
        }
        running = true
        thread = Thread({ loop() }, "record-pcm").also {
            it.priority = Thread.MAX_PRIORITY
            it.start()
        }
        return true
    }

    private fun loop() {
        val input = record ?: return
        // 960 samples is 20 ms of audio at 48 kHz.
        val block = ShortArray(960)
        var failure: String? = null
        var full = false
        try {
            while (running) {
                val read = input.read(block, 0, block.size)
                if (read < 0) {
                    failure = "microphone read $read"
                    break
                }
                if (read == 0) continue
                // A paused block is read and discarded without touching the frame count, so stamps
                // stay continuous across the pause.
                if (!paused) {
                    val top = PcmBook.peak(block, read)
                    peak.accumulateAndGet(top) { a, b -> max(a, b) }
                    encode(block, read)
                    drain(false)
                    // A failing tap must not stop the recording.
                    tap?.let { sink -> runCatching { sink(block, read) } }
                    // The limit is checked only after a whole block is written, so the file can
                    // pass maxBytes by one block's output.
                    if (written >= maxBytes) {
                        full = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from encoding or writing ends the loop just as a failed read does.
            failure = "${e.javaClass.simpleName}: ${e.message}"
        }
        // The file is sealed before the caller is told how recording ended.
        finished = try { finish() } catch (e: Throwable) {
            AppLog.append("Record: closing the file failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
        release()
        // Cleared here too, since the loop can end without stop being called.
        running = false
        // When stop ended the loop neither callback runs; both run on the reader thread.
        when {
            failure != null -> {
                AppLog.append("Record: single reader stopped: $failure")
                onError(failure)
            }
            full -> onFull()
        }
    }

    /** Feeds samples until every one of them is in the encoder, draining
     *  its output while it has no input buffer free. */
    private fun encode(block: ShortArray, samples: Int) {
        val encoder = codec ?: return
        var at = 0
        // Counts every failed 10 ms wait while feeding this block; past 200 the encoder is taken
        // as stalled.
        var stuck = 0
        while (at < samples) {
            val slot = encoder.dequeueInputBuffer(10_000)
            if (slot < 0) {
                // Output is drained so the codec is not left holding full output buffers.
                drain(false)
                if (++stuck > 200) throw IllegalStateException("encoder stalled")
                continue
            }
            val input = encoder.getInputBuffer(slot)
                ?: throw IllegalStateException("no encoder input buffer")
            input.clear()
            // The buffer's capacity is in bytes; each sample takes two.
            val n = minOf(samples - at, input.capacity() / 2)
            input.order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .put(block, at, n)
            // Each piece is stamped at its first sample, and stamping advances the clock by its n
            // samples.
            encoder.queueInputBuffer(
                slot, 0, n * 2, book.stamp(n * 2), 0)
            at += n
        }
    }

    /** Drains whatever the encoder has into the file. When [end] is set
     *  it waits for the end of the stream; true once that is reached. */
    private fun drain(end: Boolean): Boolean {
        val encoder = codec ?: return false
        val muxer = muxer ?: return false
        val info = MediaCodec.BufferInfo()
        var stalls = 0
        while (true) {
            // Without end it polls once without waiting and returns at the first empty poll; with
            // end it waits 10 ms per poll and gives up after 300 empty polls.
            val slot = encoder.dequeueOutputBuffer(info,
                if (end) 10_000L else 0L)
            when {
                slot == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!end || ++stalls > 300) return false
                }
                slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (!muxing) {
                        // The track is added once, from the format the codec reports, and the
                        // muxer can start only after that.
                        track = muxer.addTrack(encoder.outputFormat)
                        muxer.start()
                        muxing = true
                    }
                }
                slot >= 0 -> {
                    val out = encoder.getOutputBuffer(slot)
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    // Codec config data is not a sample and is not muxed
                    // as one.
                    if (config) info.size = 0
                    // Output arriving before the muxer has started is released unwritten.
                    if (out != null && info.size > 0 && muxing) {
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        muxer.writeSampleData(track, out, info)
                        written += info.size
                    }
                    encoder.releaseOutputBuffer(slot, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return true
                    }
                }
            }
        }
    }

    /** Stops the microphone, drains what the encoder still owes, and
     *  seals the file. True when audio was written to it. */
    private fun finish(): Boolean {
        // Stopping the microphone first means no more input arrives while the encoder is closed
        // out.
        try { record?.stop() } catch (_: Throwable) {}
        val encoder = codec ?: return false
        var slot = -1
        var stalls = 0
        // Up to 200 waits of 10 ms for an input slot to carry the end-of-stream flag, draining
        // between them.
        while (slot < 0 && stalls++ < 200) {
            slot = encoder.dequeueInputBuffer(10_000)
            if (slot < 0) drain(false)
        }
        if (slot >= 0) {
            // An empty buffer stamped at the current frame count, which stamp(0) leaves unchanged.
            encoder.queueInputBuffer(slot, 0, 0,
                book.stamp(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        }
        // Only a muxer that was started can be stopped.
        if (!muxing) return false
        muxer?.stop()
        return written > 0
    }

    private fun release() {
        // Each release is guarded on its own so one failure does not leave the rest open; nulling
        // the fields makes encode, drain and getAudioSession see nothing open.
        try { record?.release() } catch (_: Throwable) {}
        record = null
        try { codec?.stop() } catch (_: Throwable) {}
        try { codec?.release() } catch (_: Throwable) {}
        codec = null
        try { muxer?.release() } catch (_: Throwable) {}
        muxer = null
    }

    fun stop(): Boolean {
        running = false
        // Joining is skipped on the reader thread itself, such as from onFull or onError, where it
        // would only wait out the timeout; elsewhere the wait is bounded by STOP_MS.
        thread?.let { if (it != Thread.currentThread()) try { it.join(STOP_MS) } catch (_: Throwable) {} }
        thread = null
        // If the loop has not finished within the wait, finished is still false and this returns
        // false.
        return finished && file.isFile && file.length() > 0
    }

    companion object {
        /** The rate the microphone is read at. */
        const val SAMPLE_RATE = 48_000
        const val BIT_RATE = 96_000
        private const val STOP_MS = 8_000L
    }
}
