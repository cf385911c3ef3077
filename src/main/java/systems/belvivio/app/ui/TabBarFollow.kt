/*
 * Maps list scroll to the tab bar's vertical translation as a stateless clamp.
 */
package systems.belvivio.app.ui

/**
 * The tab bar's follow-the-scroll placement, as pure math. The bar rides the list's
 * vertical scroll one-to-one: down-scroll glides it off the bottom edge, back-scroll
 * glides it in. `0` is always fully seated.
 */
object TabBarFollow {
    /**
     * The translation for bar [height] px once the list has scrolled [y] px: `0`
     * fully seated, `-height` fully hidden. Capped at [height] so a tall overscroll bounce
     * can't shove the bar past its own silhouette.
     */
    fun at(y: Int, height: Float): Float {
        if (height <= 0f) return 0f
        // Negative scroll counts as zero. For example, y 80 with height 56 gives -56.
        return -y.coerceAtLeast(0).toFloat().coerceAtMost(height)
    }
}
