/*
 * Classifies a finished touch on a transcript line from its hold time and whether it moved. An
 * unmoved hold of at least 120 ms opens the thought panel, and anything else does nothing.
 * feedback applies the same test, so the pulse fires exactly when outcome returns OPEN.
 */
package systems.belvivio.app.recorder

/**
 * Touching a line: a hold of at least [OPEN_HOLD_MS] without moving opens
 * the thought panel; a touch that moved is a drag and does nothing.
 *
 * The policy as a value so the timing is testable.
 */
object LinePress {
    /** The hold that turns a tap into a press. */
    const val OPEN_HOLD_MS: Long = 120L

    /** What a finished touch should MEAN. */
    enum class Outcome {
        /** Did nothing. */
        NOTHING,
        /** Opened the thought panel. */
        OPEN,
    }

    /** Classify a touch that has ended. [heldMs] is how long the thumb was
     *  on the line; [moved] is whether it wandered far enough to be a drag. */
    fun outcome(heldMs: Long, moved: Boolean): Outcome = when {
        // A drag never commits on release.
        moved -> Outcome.NOTHING
        // The bound is inclusive: 120 ms opens, and 119 ms does not.
        heldMs >= OPEN_HOLD_MS -> Outcome.OPEN
        else -> Outcome.NOTHING
    }

    /** Whether the touch that just ENDED pulses the line: only an unmoved
     *  hold of at least [OPEN_HOLD_MS]. */
    fun feedback(heldMs: Long, moved: Boolean): Boolean =
        !moved && heldMs >= OPEN_HOLD_MS
}
