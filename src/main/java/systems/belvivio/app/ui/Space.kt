/*
 * Plain integer dp constants with no conversion here; some names share a value, such as GUTTER and
 * XL at 20, or TARGET and LARGE at 48, yet stay separate.
 */
package systems.belvivio.app.ui

// Shared spacing scale, in dp.
object Space {
    const val HAIR = 2
    const val XS = 4
    const val S = 8
    const val M = 12
    const val L = 16
    const val XL = 20
    const val XXL = 24
    const val SECTION = 32
    const val HUGE = 64

    const val GUTTER = 20
    const val LARGE = 48
    const val HEADING = 28
    const val PAGE_BOTTOM = 40
    const val PAGE_TOP = 8
    const val SHEET = 24
    const val SHEET_BOTTOM = 28
    const val TAB_TOP = 20
    const val FAB_CLEARANCE = 96
    const val LIST_EDGE = 10

    // Minimum touch target height.
    const val TARGET = 48
}
