/*
 * Switches the view between VISIBLE and INVISIBLE, never GONE, and writes visibility only when it
 * changes.
 */
package systems.belvivio.app.ui

import android.view.View

/**
 * Hides without taking its space.
 *
 * INVISIBLE keeps the space and skips only the draw, so the layout around the view does
 * not move when it is hidden or shown.
 */
fun View.holdPlace(shown: Boolean) {
    val next = if (shown) View.VISIBLE else View.INVISIBLE
    if (visibility != next) visibility = next
}

/** [holdPlace] for [view], as the screens call it. */
@JvmName("holdPlaceOf")
fun holdPlace(view: View, shown: Boolean) = view.holdPlace(shown)
