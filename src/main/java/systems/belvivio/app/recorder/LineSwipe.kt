/*
 * Decides, from permission and configuration flags, which gesture each side of a line's swipe
 * exposes. It returns a Sides pair whose any tells whether the line can be swiped at all.
 */
package systems.belvivio.app.recorder

/**
 * Which gestures a line's swipe offers on each side, given the conditions
 * that gate them. A null side offers nothing.
 */
object LineSwipe {
    /** What a side of a line's swipe does. */
    enum class Gesture { COMMENT, REDACT, TAG }

    /**
     * The two sides of one line's swipe. A line is writable when it is not
     * shared and the app is configured. The RIGHT side COMMENTS on a
     * writable line when [commentsSupported], otherwise TAGS when [canTag]
     * and not [readOnly]; the LEFT side REDACTS on a writable line that is
     * not [readOnly].
     */
    fun sides(
        commentsSupported: Boolean,
        readOnly: Boolean,
        shared: Boolean,
        configured: Boolean,
        canTag: Boolean = false,
    ): Sides {
        // A shared or unconfigured line offers neither side, whatever the other flags say.
        val writable = !shared && configured
        return Sides(
            dragRight = when {
                // Comments take priority over tagging on the right and, unlike tagging and
                // redacting, ignore readOnly. For example, a writable read-only line with comments
                // supported gets COMMENT on the right and nothing on the left.
                writable && commentsSupported -> Gesture.COMMENT
                writable && canTag && !readOnly -> Gesture.TAG
                else -> null
            },
            dragLeft = if (writable && !readOnly) Gesture.REDACT else null,
        )
    }

    /** What each side of a swipe does — null means that side is empty. */
    data class Sides(
        val dragRight: Gesture?,
        val dragLeft: Gesture?,
    ) {
        /** Whether either side offers a gesture. */
        val any: Boolean get() = dragRight != null || dragLeft != null
    }
}
