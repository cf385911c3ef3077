/*
 * Keeps the running frame count of a 16-bit PCM stream and derives stamps and duration from it
 * alone. Static helpers split a run of samples into buffer-sized pieces and find a block's peak.
 */
package systems.belvivio.app.record

import kotlin.math.abs

/**
 * The arithmetic of a 16-bit PCM stream: presentation stamps counted
 * from the samples themselves rather than from any device clock, the
 * duration those samples make up, and helpers for splitting and
 * measuring blocks.
 */
class PcmBook(val sampleRate: Int, val channels: Int = 1) {

    /**
     * Frames presented so far; a frame is one two-byte sample per channel.
     */
    var frames: Long = 0L
        private set

    /** The audio presented by this point, by the count of it and by nothing else. */
    val durationMs: Long get() = frames * 1_000 / sampleRate

    /** The stamp, in microseconds, of the [bytes] about to be presented. */
    fun stamp(bytes: Int): Long {
        // The stamp is taken before the count advances, so at 48 kHz mono a first 1920-byte call
        // returns 0 and the next returns 20000.
        val pts = frames * 1_000_000 / sampleRate
        frames += bytes / (channels * 2)
        return pts
    }

    companion object {

        /** Splits [samples] 16-bit samples into (offset, count) pieces
         *  that each fit in [capacityBytes]. */
        fun pieces(samples: Int, capacityBytes: Int): List<Pair<Int, Int>> {
            // 5 samples with 4 bytes of capacity give (0,2), (2,2), (4,1); zero samples give no
            // pieces, and under 2 bytes still allows one sample per piece.
            val maximum = (capacityBytes / 2).coerceAtLeast(1)
            val out = mutableListOf<Pair<Int, Int>>()
            var at = 0
            while (at < samples) {
                val n = minOf(maximum, samples - at)
                out += at to n
                at += n
            }
            return out
        }

        /** The loudest sample in `[0, n)` — clamped to the buffer it is
         *  handed, so an `n` past its end does not read past it. */
        fun peak(samples: ShortArray, n: Int): Int {
            val upTo = minOf(n, samples.size)
            var top = 0
            for (i in 0 until upTo) {
                val a = abs(samples[i].toInt())
                if (a > top) top = a
            }
            // abs of Short.MIN_VALUE is 32768, hence the clamp to 32767; a zero or negative n
            // gives 0.
            return top.coerceAtMost(Short.MAX_VALUE.toInt())
        }
    }
}
