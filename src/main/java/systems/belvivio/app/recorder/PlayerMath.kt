/*
 * Pure conversions between playback milliseconds, seek-bar progress, marker seconds, speeds and
 * the text shown for them. Nothing is stored, so the functions can be called in any order. Speed
 * cycling and speed labels both read the shared speeds list.
 */
package systems.belvivio.app.recorder

/**
 * Le calcul de lecture ramené aux fonctions pures.
 */
object PlayerMath {
    /** Les vitesses du bouton, de la plus juste à la plus rapide. */
    val speeds = listOf(1.0f, 1.5f, 2.0f)

    /** `2:55` ou, à partir d'une heure, `1:02:55`. */
    fun clock(ms: Int): String {
        // Negative values become 0 and partial seconds are dropped. 3 775 000 ms gives 3775 s, so
        // h=1, m=2, s=55 and the text is "1:02:55". 175 000 ms gives "2:55", and the minutes are
        // not padded.
        val total = (ms.coerceAtLeast(0) / 1000).toLong()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        val ss = s.toString().padStart(2, '0')
        return if (h > 0) {
            val mm = m.toString().padStart(2, '0')
            "$h:$mm:$ss"
        } else "$m:$ss"
    }

    /** `1:05 / 2:18`. */
    fun times(positionMs: Int, durationMs: Int): String {
        val d = durationMs.coerceAtLeast(0)
        return "${clock(positionMs.coerceIn(0, d))} / ${clock(d)}"
    }

    /** 1× → 1,5× → 2× → 1×. Une vitesse inconnue repart de la première. */
    fun nextSpeed(current: Float): Float {
        val index = speeds.indexOfFirst { kotlin.math.abs(it - current) < 0.01f }
        // Speeds are matched within 0.01. 2.0 wraps to 1.0, and an unlisted 1.25 also restarts at
        // 1.0.
        return if (index < 0) speeds.first() else speeds[(index + 1) % speeds.size]
    }

    /** `1×`, `2×`, `1,25×` — la décimale n'apparaît que si elle existe. */
    fun speedLabel(speed: Float): String {
        val whole = Math.round(speed)
        // 1.25 rounds to 1 and differs from it by 0.25, so it prints "1,25×". 2.0 prints "2×".
        return if (kotlin.math.abs(speed - whole) < 0.01f) "$whole×"
               else "${speed.toString().replace('.', ',')}×"
    }

    /** Position d'un marqueur sur la piste, bornée à sa durée. */
    fun segmentMs(startSeconds: Double, durationMs: Int): Int {
        // Seconds round to the nearest millisecond and are clamped to [0, Int.MAX_VALUE]. The
        // result is capped at durationMs only when the duration is known, meaning greater than 0.
        val ms = Math.round(startSeconds * 1000.0).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return if (durationMs > 0) ms.coerceAtMost(durationMs) else ms
    }

    /** Position correspondant à la progression de la barre. */
    fun seekMs(progress: Int, max: Int, durationMs: Int): Int {
        if (max <= 0) return 0
        // Long arithmetic keeps progress × durationMs from overflowing Int. A progress of 500 out
        // of 1000 on 200 000 ms gives 100 000.
        return (progress.toLong().coerceIn(0, max.toLong()) * durationMs / max).toInt()
    }
}
