/*
 * Tracks one touch gesture from down through move calls and turns vertical travel into a pull
 * distance. The first movement past the slop locks the gesture as a pull or as someone else's.
 * Scrolling content clears the anchor, and a re-anchor after scrolling starts from the current
 * point rather than from the down point. armed reports a locked pull that has reached trigger.
 * shift lets the owner keep the distance steady when the window moves under the finger.
 */
package systems.belvivio.app.ui

import kotlin.math.abs

/**
 * Turns a finger's path into how far the view has been dragged, and decides whether that drag is a
 * pull-to-refresh at all: a drag is one gesture, a swipe is never a stretch, and while a drag is going
 * the position is a function of where the finger is and nothing else.
 */
class PullTrack(
    private val slop: Float,
    private val trigger: Float,
) {
    private var downX = 0f
    private var downY = 0f

    /** -1 while the drag is anyone else's, 0 until the slop says which, 1 for the pull. */
    private var lock = 0

    /** The point the current drag is measured from; NaN until the finger has it. */
    private var anchor = Float.NaN

    /** True until the content has scrolled during this drag; a fresh pull is measured from the down point. */
    private var fresh = true

    /** How far the current pull has stretched, in the units of the touch coordinates. */
    var distance = 0f
        private set

    /** Let go exactly here and the view reloads. */
    val armed: Boolean get() = lock == 1 && distance >= trigger

    fun down(x: Float, y: Float) {
        reset()
        downX = x
        downY = y
    }

    fun reset() {
        anchor = Float.NaN
        fresh = true
        lock = 0
        distance = 0f
    }

    /**
     * Moves by one event and returns the progress toward [trigger] (past 1 beyond it), or 0 when the drag
     * is not a pull or the content is not at its top.
     */
    fun move(x: Float, y: Float, atTop: Boolean): Float {
        if (lock == 0) {
            val dx = abs(x - downX)
            val dy = abs(y - downY)
            // With slop 10, dx 12 and dy 5 locks out as a swipe, while dx 12 and dy 15 locks as a
            // pull. The lock then holds until the next down or reset.
            if (dx > slop && dx > dy) lock = -1 else if (dy > slop) lock = 1
        }
        if (lock != 1) {
            distance = 0f
            return 0f
        }
        if (!atTop) {
            // Ground travelled while the content was scrolling must not become a stretch once it is
            // back at the top.
            anchor = Float.NaN
            fresh = false
            distance = 0f
            return 0f
        }
        // The first anchor of a drag is the down point. After the content has scrolled, it is the
        // point where the content reached its top again.
        if (anchor.isNaN()) anchor = if (fresh) downY else y
        distance = (y - anchor).coerceAtLeast(0f)
        val progress = distance / trigger
        // Moving back above the anchor drags it along, so an oscillation never ratchets it away.
        if (y < anchor) anchor = y
        return progress
    }

    /**
     * The system moved the window out from under the ground being measured, so the finger has not moved
     * relative to it: re-anchor so the next move continues from what is on screen instead of from where
     * the window used to be.
     */
    fun shift(y: Float) {
        // Keeps y - anchor equal to the current distance, so the stretch stays constant across the
        // shift.
        if (!anchor.isNaN()) anchor = y - distance
    }
}
