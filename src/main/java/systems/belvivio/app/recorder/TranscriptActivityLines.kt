/*
 * A transcript line's swipe: the sides LineSwipe offers (right: comment, or tag where comments are
 * off; left: hide), the drag damped by LineMarks.pull and settled by LineMarks.opens against the
 * side panel's width. A swipe that settles runs its side and takes the touch from the click; an
 * unmoved hold (LinePress) pulses and opens the line's menu before its long click would. The
 * line's mark column: LineMarks' bars.
 */
package systems.belvivio.app.recorder

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.TagPalette

/** Joins the swipe to [line], the view of [seg]; a line with no side keeps plain taps. */
internal fun TranscriptActivity.swipeLine(line: TextView, seg: ServerApi.Segment) {
    val open = ui.dp(96).toFloat()
    val slop = ViewConfiguration.get(this).scaledTouchSlop
    var x0 = 0f
    var y0 = 0f
    var dx = 0f
    var moved = false
    line.setOnTouchListener { v, e ->
        // Read at each touch: the recording's body (whose it is) may come after the line is drawn.
        val (mine, sharedVersion) = whose()
        val sides = LineSwipe.sides(commentsSupported = true, readOnly = readOnly, shared = !mine || sharedVersion, configured = settings.isConfigured, canTag = true)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x0 = e.rawX; y0 = e.rawY; dx = 0f; moved = false }
            MotionEvent.ACTION_MOVE -> {
                dx = e.rawX - x0
                moved = moved || Math.abs(dx) > slop || Math.abs(e.rawY - y0) > slop
                if (sides.any) v.translationX = if (dx >= 0) LineMarks.pull(dx, open) else -LineMarks.pull(-dx, open)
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
                    null -> {
                        val held = e.eventTime - e.downTime
                        // From the long-press time on, the line's own long click has opened the menu.
                        if (e.actionMasked != MotionEvent.ACTION_UP || held >= ViewConfiguration.getLongPressTimeout()
                            || LinePress.outcome(held, moved) != LinePress.Outcome.OPEN) return@setOnTouchListener false
                        if (LinePress.feedback(held, moved)) v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        lineMenu(seg)
                    }
                }
                v.cancelLongPress(); v.isPressed = false
                return@setOnTouchListener true
            }
        }
        false
    }
}

/** [line]'s mark column at its left edge: a bar per distinct tag in its palette tint, and one for a sensitive passage ([flagged]). */
internal fun TranscriptActivity.markLine(line: TextView, tags: List<String>, flagged: Boolean) {
    val slots = LineMarks.slots(tags)
    val colors = slots.map { TagPalette.tint(this, it) } + if (flagged) listOf(ui.color(R.color.cardinal)) else emptyList()
    if (colors.isEmpty()) return
    line.setPadding(ui.dp(10), line.paddingTop, line.paddingRight, line.paddingBottom)
    line.background = object : Drawable() {
        val paint = Paint()
        override fun draw(canvas: Canvas) = LineMarks.segments(LineMarks.count(slots.size, flagged), bounds.height().toFloat(), ui.dp(2).toFloat())
            .forEachIndexed { i, (top, bottom) -> paint.color = colors[i]; canvas.drawRect(0f, top, ui.dp(4).toFloat(), bottom, paint) }
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) = Unit
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
