/*
 * Formats a count of seconds as a rounded duration string. There are three precisions: precise
 * switches to minutes from a rounded hour, and of switches to it from a rounded minute.
 */
package systems.belvivio.app.ui

/**
 * Durées affichées arrondies au nombre entier (« 1s », « 1min28 », « 1h05 »).
 * Les valeurs négatives sont ramenées à zéro.
 */
object Durations {
    /** Espace insécable entre les groupes de milliers d'heures. */
    private const val NBSP = "\u00a0"

    /** Minutes arrondies ; à partir d'une heure, les heures (groupées par
     * milliers) puis les minutes sur deux chiffres, qui disparaissent quand
     * elles sont nulles ou à partir de 100 h (« 28h », « 1h05 », « 100h »). */
    fun minutes(seconds: Double): String {
        // Negative values are clamped to zero, then the value is rounded half up to whole minutes.
        // For example, 89 s gives 1.48, which rounds to 1.
        val m = Math.round(seconds.coerceAtLeast(0.0) / 60.0)
        if (m < 60) return "${m}min"
        val h = m / 60
        val rest = m % 60
        // Digits are grouped by threes from the right by reversing, chunking and reversing back:
        // 12345 hours becomes 12 345, joined by a non-breaking space.
        val hours = h.toString().reversed().chunked(3).joinToString(NBSP).reversed()
        // For example, 65 min gives h = 1, rest = 5 and the text 1h05, while 6030 min gives 100h
        // because minutes are dropped from 100 hours on.
        return if (rest == 0L || h >= 100) "${hours}h" else "$hours" + "h" + rest.toString().padStart(2, '0')
    }

    /**
     * Secondes entières sous la minute, minutes et secondes sous l'heure
     * (« 1min28 »), sinon [minutes].
     */
    fun precise(seconds: Double): String {
        val s = Math.round(seconds.coerceAtLeast(0.0))
        if (s < 60) return "${s}s"
        // Seconds are padded to two digits: 88 s gives 1min28 and 61 s gives 1min01.
        if (s < 3600) return "${s / 60}" + "min" + (s % 60).toString().padStart(2, '0')
        // The raw value is passed on, so minutes rounds it again to whole minutes and the seconds
        // are dropped.
        return minutes(seconds)
    }

    /**
     * « Xs » sous la minute, sinon [minutes].
     */
    fun of(seconds: Double): String =
        when (val s = Math.round(seconds.coerceAtLeast(0.0))) {
            in 0..59 -> "${s}s"
            else -> minutes(seconds)
        }
}
