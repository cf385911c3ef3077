/*
 * A transcript line's swipe: the sides LineSwipe offers (right: comment, or tag where comments are
 * off; left: hide), the drag damped by LineMarks.pull and settled by LineMarks.opens against the
 * side panel's width. A swipe that settles runs its side and takes the touch from the click.
 */
package systems.belvivio.app.recorder

import android.view.MotionEvent
import android.widget.TextView
import systems.belvivio.app.ServerApi

/** Joins the swipe to [line], the view of [seg]; a line with no side keeps plain taps. */
internal fun TranscriptActivity.swipeLine(line: TextView, seg: ServerApi.Segment) {
    val sides = LineSwipe.sides(commentsSupported = true, readOnly = readOnly, shared = false, configured = settings.isConfigured, canTag = true)
    if (!sides.any) return
    val open = ui.dp(96).toFloat()
    var x0 = 0f
    var dx = 0f
    line.setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = e.rawX; dx = 0f }
            MotionEvent.ACTION_MOVE -> {
                dx = e.rawX - x0
                v.translationX = if (dx >= 0) LineMarks.pull(dx, open) else -LineMarks.pull(-dx, open)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.translationX = 0f
                val gesture = when {
                    e.actionMasked == MotionEvent.ACTION_CANCEL -> null
                    dx > 0 && LineMarks.opens(LineMarks.pull(dx, open), open, false) -> sides.dragRight
                    dx < 0 && LineMarks.opens(LineMarks.pull(-dx, open), open, false) -> sides.dragLeft
                    else -> null
                }
                when (gesture) {
                    LineSwipe.Gesture.COMMENT -> askComment(seg)
                    LineSwipe.Gesture.TAG -> askTag(seg)
                    LineSwipe.Gesture.REDACT -> redactTurn(listOf(seg), !seg.redacted)
                    null -> return@setOnTouchListener false
                }
                v.cancelLongPress(); v.isPressed = false
                return@setOnTouchListener true
            }
        }
        false
    }
}
