/*
 * Turns byte counts from the download and decrypt stages into a status line. It shows a percentage
 * when the total is known and megabytes when it is not. line and Throttle both go through
 * fraction, so the text and the throttling agree on the current percent. A Throttle keeps the last
 * stage and step it reported, so each playback needs its own instance.
 */
package systems.belvivio.app.audio

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * How a pending playback describes what it is doing: which stage is running, and how much of it is
 * known. Without a known total the line shows bytes rather than a percentage.
 */
object AudioProgress {
    /**
     * The labels are computed once, when the enum is first loaded, while the properties below are
     * computed again on every access.
     */
    enum class Stage(val label: String) {
        DOWNLOAD(L.t(R.string.audio_progress_telechargement)),
        DECRYPT(L.t(R.string.audio_progress_dechiffrement)),
    }

    val TO_FETCH: String get() = L.t(R.string.audio_progress_telecharger_audio)

    val OFFLINE: String get() = L.t(R.string.reach_hors_ligne)

    val OPENING: String get() = L.t(R.string.audio_progress_ouverture)

    /** Fraction 0..1 when the total is known, else null (indeterminate). */
    fun fraction(done: Long, total: Long): Float? =
        if (total > 0L) {
            (done.toDouble() / total).toFloat().coerceIn(0f, 1f)
        } else null

    /** The line without a bar: a percentage when the total is known, bytes when it is not. */
    fun line(stage: Stage, done: Long, total: Long): String =
        fraction(done, total)?.let { "${stage.label} ${L.percent((it * 100).toInt())}" }
            ?: "${stage.label} ${megabytes(done)}"

    /**
     * Megabytes here are decimal, shown with one decimal place, so 2,500,000 bytes gives "2.5 Mo"
     * with the locale's decimal separator.
     */
    fun megabytes(bytes: Long): String =
        String.format(L.locale(), "%.1f Mo", bytes / 1_000_000.0)

    /** Forwards a report only when the stage or the whole percent (or whole megabyte) changes. */
    class Throttle(private val emit: (Stage, Long, Long) -> Unit) {
        private var last: Pair<Stage, Int>? = null

        // The first report always goes through because last starts as null.
        fun report(stage: Stage, done: Long, total: Long) {
            val f = fraction(done, total)
            // With a known total of 1000, done 123 and done 129 both give step 12, so the second
            // report is dropped. With no total, 3,400,000 bytes gives step 3.
            val step = if (f != null) (f * 100).toInt() else (done / 1_000_000L).toInt()
            if (last == stage to step) return
            last = stage to step
            emit(stage, done, total)
        }
    }
}
