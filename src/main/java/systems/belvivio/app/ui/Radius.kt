/*
 * Named float constants for corner radii, ordered from smallest up to the oversize PILL value.
 */
package systems.belvivio.app.ui

/** Corner-radius scale; one value per intent. */
object Radius {
    const val XS = 4f
    const val INNER = 5f
    const val S = 8f
    const val M = 12f
    const val LARGE = 16f
    /** Cards and panels. */
    const val CARD = 20f
    /** Buttons and inputs. */
    const val BUTTON = 26f
    /** Capsules. */
    const val PILL = 999f
}
