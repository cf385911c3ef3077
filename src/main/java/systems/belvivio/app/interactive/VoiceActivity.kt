/*
 * Cuts a 16-bit PCM stream into 20 ms frames and turns each frame's mean power into decibels,
 * compared against a drifting noise floor. Runs of loud or quiet frames switch speaking on or off.
 * Only feed changes this state, and other threads can poll the volatile results, with silence()
 * combining seconds and lastVoice.
 */
package systems.belvivio.app.interactive

import kotlin.math.log10

/**
 * Energy-based voice activity over a 16-bit PCM stream, 48 kHz by default:
 * a state machine over an adaptive noise floor.
 */
class VoiceActivity(private val sampleRate: Int = 48_000) {
    /** Samples per 20 ms frame. */
    private val frame = sampleRate / 50
    /**
     * Partial-frame state is carried between feed calls, so blocks need not line up with frame
     * boundaries.
     */
    private var filled = 0
    private var sum = 0.0

    private var floor = -60.0
    /**
     * These count consecutive loud and quiet frames, and each one resets the other.
     */
    private var above = 0
    private var below = 0

    /** True while voice is detected. */
    @Volatile
    var speaking = false
        private set

    /** Time in seconds of the last loud frame heard while speaking. */
    @Volatile
    var lastVoice = Double.NEGATIVE_INFINITY
        private set

    /**
     * Start time in seconds of the utterance in progress. Set by [frame] when
     * voice begins after at least [ONSET_SILENCE] of quiet; callers may clear it.
     */
    @Volatile
    var onset: Double? = null

    @Volatile
    var seconds = 0.0
        private set

    private var samples = 0L

    fun feed(block: ShortArray, n: Int) {
        for (i in 0 until n) {
            val s = block[i] / 32768.0
            sum += s * s
            if (++filled == frame) {
                // The 1e-12 keeps log10 finite on digital silence, giving -120 dB.
                frame(10 * log10(sum / frame + 1e-12))
                filled = 0
                sum = 0.0
            }
        }
        // The sample count is updated only after the loop, so every frame completed in this block
        // is stamped with the block's start time.
        samples += n
        seconds = samples.toDouble() / sampleRate
    }

    private fun frame(db: Double) {
        val t = samples.toDouble() / sampleRate
        // Floor falls quickly toward quieter frames and rises only slowly toward louder ones.
        floor += (db - floor) * if (db < floor) 0.2 else 0.002
        val loud = db > floor + MARGIN_DB && db > ABSOLUTE_DB
        if (loud) {
            above++; below = 0
        } else {
            below++; above = 0
        }

        if (!speaking && above >= ON_FRAMES) {
            // Voice starting after enough quiet opens a new utterance, backdated by 60 ms.
            if (t - lastVoice >= ONSET_SILENCE) onset = t - 0.06
            speaking = true
        }
        else if (speaking && below >= OFF_FRAMES) speaking = false
        if (speaking && loud) lastVoice = t
    }

    /** Seconds of trailing silence; 0 while voice is going. */
    fun silence(): Double = if (speaking) 0.0 else seconds - lastVoice

    companion object {
        /** 60 ms of voice to open a turn, 200 ms of quiet to close it. */
        const val ON_FRAMES = 3
        /**
         * Because a frame is sampleRate / 50 samples, these counts mean the same durations at any
         * sample rate.
         */
        const val OFF_FRAMES = 10

        /** Decibels above the noise floor that count as voice. */
        const val MARGIN_DB = 9.0

        /** Frames below this level never count as voice. */
        const val ABSOLUTE_DB = -55.0

        /** Quiet this long before voice starts marks a new utterance onset. */
        const val ONSET_SILENCE = 0.6
    }
}
