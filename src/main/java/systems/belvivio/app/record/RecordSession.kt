/*
 * An immutable state machine for one recording session. Each transition returns a copy, or the
 * same instance when the current state does not allow it, so callers must keep the value they get
 * back and pass in readings from the same monotonic clock each time. Elapsed time is the closed
 * intervals held in `before` plus the open interval since `runningSince` while recording. The
 * companion turns durations, states, start times and microphone amplitude into labels, file names
 * and a 0..1 meter level.
 */
package systems.belvivio.app.record

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.log10

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Session d'enregistrement.
 */
data class RecordSession(
    val state: State = State.IDLE,
    /** Heure murale du début. */
    val startedAt: Long = 0L,
    /** Durée accumulée hors intervalle en cours. */
    private val before: Long = 0L,
    /** Instant du départ ou de la reprise. */
    private val runningSince: Long = 0L
) {
    enum class State { IDLE, RECORDING, PAUSED, SAVING }

    /** Vrai en enregistrement ou en pause. */
    val active: Boolean get() = state == State.RECORDING || state == State.PAUSED

    /**
     * While recording, this adds the open interval to `before`, and a `now` earlier than
     * `runningSince` counts as zero. For example, before 5000, runningSince 10000 and now 12500
     * give 7500. In every other state the value is frozen at `before`.
     */
    fun elapsed(now: Long): Long = when (state) {
        State.RECORDING -> before + (now - runningSince).coerceAtLeast(0L)
        else -> before
    }

    /**
     * This only works from IDLE. `wall` is the wall-clock time kept for names and titles, while
     * `now` must come from the same clock later passed to pause, resume and save.
     */
    fun start(wall: Long, now: Long): RecordSession =
        if (state != State.IDLE) this
        else copy(state = State.RECORDING, startedAt = wall, before = 0L, runningSince = now)

    /**
     * The running interval is folded into `before`, so elapsed stays fixed while paused.
     */
    fun pause(now: Long): RecordSession =
        if (state != State.RECORDING) this else copy(state = State.PAUSED, before = elapsed(now))

    /**
     * `before` is kept and only the interval start moves, so the paused gap is never counted.
     */
    fun resume(now: Long): RecordSession =
        if (state != State.PAUSED) this else copy(state = State.RECORDING, runningSince = now)

    /**
     * This accepts RECORDING or PAUSED. For PAUSED, elapsed(now) is just `before`, so both paths
     * freeze the right total. Nothing in this class leaves SAVING.
     */
    fun save(now: Long): RecordSession =
        if (!active) this else copy(state = State.SAVING, before = elapsed(now))

    companion object {
        /** Durée minimale d'un enregistrement, en millisecondes. */
        const val MIN_MS = 1_000L

        /** Durée au format h:mm:ss, ou mm:ss sous une heure. */
        fun clock(ms: Long): String {
            // Milliseconds are truncated to whole seconds and negatives become zero. For example,
            // 3_725_000 gives 1:02:05 and 65_000 gives 01:05.
            val total = ms.coerceAtLeast(0L) / 1000
            val h = total / 3600
            val mn = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, mn, s)
            else "%02d:%02d".format(Locale.ROOT, mn, s)
        }

        /** Durée en toutes lettres, sans les unités nulles. */
        fun spoken(ms: Long): String {
            // The unit labels are localized, but the plural is always an appended "s" when the
            // count is above 1.
            val total = ms.coerceAtLeast(0L) / 1000
            val parts = listOf(
                total / 3600 to L.t(R.string.record_session_heure),
                (total % 3600) / 60 to L.t(R.string.record_session_minute),
                total % 60 to L.t(R.string.record_session_seconde)
            )
            // Zero units are dropped, so 3_605_000 ms reads as one hour and five seconds. An
            // all-zero duration falls back to "0" with the seconds label.
            return parts.filter { it.first > 0 }
                .map { (n, unit) -> "$n $unit${if (n > 1) "s" else ""}" }
                .ifEmpty { listOf("0 ${L.t(R.string.record_session_seconde)}") }
                .joinToString(" ")
        }

        /** Libellé de l'état. */
        fun status(state: State): String = when (state) {
            State.IDLE -> L.t(R.string.record_service_micro_telephone)
            State.RECORDING -> L.t(R.string.record_session_recording)
            State.PAUSED -> L.t(R.string.record_session_pause)
            State.SAVING -> L.t(R.string.main_activity_envoi_conclave)
        }

        /** Libellé de l'action principale pour l'état. */
        fun mainAction(state: State): String = when (state) {
            State.IDLE -> L.t(R.string.record_session_demarrer)
            State.RECORDING -> L.t(R.string.record_session_pause_2)
            State.PAUSED -> L.t(R.string.record_session_reprendre)
            // SAVING shows the same text here as in status, so the main action reads as the
            // ongoing send.
            State.SAVING -> L.t(R.string.main_activity_envoi_conclave)
        }

        /** Nom du fichier d'enregistrement, daté du début. */
        fun fileName(startedAt: Long, zone: TimeZone = TimeZone.getDefault()): String {
            // The pattern uses dashes and a quoted literal h instead of slashes and colons, giving
            // day-month then hour, h, minutes. Formatting uses the app locale and the given zone,
            // which defaults to the device zone.
            val day = SimpleDateFormat("dd-MM HH'h'mm", L.locale()).apply { timeZone = zone }
            return L.t(R.string.record_session_enregistrement) +
                day.format(Date(startedAt)) + ".m4a"
        }

        /** Titre lisible, avec la date. */
        fun title(startedAt: Long, zone: TimeZone = TimeZone.getDefault()): String {
            val day = SimpleDateFormat("dd/MM HH:mm", L.locale()).apply { timeZone = zone }
            return L.t(R.string.record_session_telephone) +
                day.format(Date(startedAt))
        }

        // The dynamic range of the meter, in decibels below full scale.
        private const val FLOOR_DB = 48.0

        /**
         * Amplitude maximale (0..32767), ramenée à 0..1 sur une échelle
         * logarithmique de [FLOOR_DB] décibels. 0 au silence, 1 au maximum.
         */
        fun level(maxAmplitude: Int): Float {
            if (maxAmplitude <= 0) return 0f
            // The value is 20·log10 of the ratio to 32767. Adding the floor and dividing by it
            // maps -48 dB to 0 and 0 dB to 1. For example, amplitude 328 is about -40 dB, giving
            // 8/48 ≈ 0.17. Quieter values clamp to 0.
            val db = 20 * log10(maxAmplitude / 32767.0)
            return ((db + FLOOR_DB) / FLOOR_DB).toFloat().coerceIn(0f, 1f)
        }
    }
}
