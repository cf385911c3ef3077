/*
 * Holds the animation durations in milliseconds, as Long constants for the view animation calls,
 * plus the lowest alpha the seal's breathing reaches, so screens share one set of timings.
 */
package systems.belvivio.app.ui

/**
 * Timings du mouvement. Une seule source pour que les écrans ne divergent pas.
 */
object Motion {

    /** La forme quitte la page. */
    const val VANISH_MS = 500L

    /** Allure du tour du sceau. */
    const val TURN_MS = 800L

    /** Autres transitions légères : afficher, réduire. */
    const val FADE_MS = 200L

    /** Transitions adoucies. */
    const val EASE_MS = 650L

    /** Respiration du sceau : période et opacité la plus basse. */
    const val BLINK_MS = 1600L
    const val BLINK_LOW = 0.35f
}
