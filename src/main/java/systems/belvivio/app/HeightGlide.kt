/*
 * Timing math for GlidingBox, with no state. ease maps the elapsed fraction through the CSS
 * ease-in-out cubic Bézier, at interpolates between two heights, and frames samples at over time.
 */
package systems.belvivio.app

/**
 * Interpolation de la hauteur d'un bandeau qui glisse ([GlidingBox]).
 *
 * La boîte glisse vers sa cible au lieu d'y sauter.
 */
object HeightGlide {

    const val DURATION_MS = 300L

    /**
     * Courbe de Bézier (0.42, 0, 0.58, 1) — la `ease-in-out` du CSS —,
     * résolue en t par dichotomie.
     */
    fun ease(fraction: Float): Float {
        val x = fraction.coerceIn(0f, 1f)
        // The endpoints are returned exactly, with no bisection.
        if (x == 0f || x == 1f) return x
        fun bez(t: Double, a: Double, b: Double): Double {
            val m = 1 - t
            return 3 * m * m * t * a + 3 * m * t * t * b + t * t * t
        }
        var lo = 0.0
        var hi = 1.0
        // The curve's x(t) rises steadily, so halving the interval 40 times pins t to within
        // 2^-40.
        repeat(40) {
            val mid = (lo + hi) / 2
            if (bez(mid, 0.42, 0.58) < x) lo = mid else hi = mid
        }
        // y uses control values 0 and 1. The curve is symmetric, so ease(0.5) is 0.5, and at(100,
        // 200, 150) gives 150.
        return bez((lo + hi) / 2, 0.0, 1.0).toFloat()
    }

    /** Hauteur à l'instant [ms] — exactement la cible au-delà de la durée. */
    fun at(from: Int, to: Int, ms: Long, duration: Long = DURATION_MS) =
        if (duration <= 0 || ms >= duration) to
        else Math.round(from + (to - from) * ease(ms.toFloat() / duration))

    /**
     * Les hauteurs successives, par pas de [stepMs], jusqu'à la cible.
     */
    fun frames(from: Int, to: Int, stepMs: Long = 16L, duration: Long = DURATION_MS):
        List<Pair<Long, Int>> =
        buildList {
            var t = 0L
            // Samples stop before duration, and the last pair is forced to the exact target. With
            // a 16 ms step over 300 ms that is 19 samples (0 to 288), then (300, to).
            while (t < duration) { add(t to at(from, to, t, duration)); t += stepMs }
            add(duration to to)
        }
}
