/*
 * Helpers that bring an imported row into view: pick chooses which id to reveal, and scrollTarget
 * computes the scroll offset for it.
 */
package systems.belvivio.app.recordings

object ImportReveal {

    /** The id paired with the largest value, or null when there is none. */
    fun pick(items: List<Pair<String, Long>>): String? = items.maxByOrNull { it.second }?.first

    /**
     * Where to scroll so a row sits in view, at least [above] below the top, or null when it
     * already is.
     */
    fun scrollTarget(top: Int, height: Int, scrollY: Int, viewport: Int, above: Int): Int? = when {
        // With top 500, height 100, scrollY 0, viewport 400 and above 50, the row's bottom at 600
        // exceeds 400, so the target is 450.
        top >= scrollY + above && top + height <= scrollY + viewport -> null
        else -> (top - above).coerceAtLeast(0)
    }
}
