/*
 * Draws an animated page sketch directly on the canvas. Each frame computes its state from the
 * milliseconds elapsed since construction, not from any stored animator. onDraw builds the folded
 * sheet as one path, then draws the lines, taking their lengths from line and their opacity from
 * fade; both wrap time into a loop of CYCLE_MS. While animations are on and the view is shown,
 * each frame requests the next one.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.view.View
import systems.belvivio.app.R

/**
 * A page with a turned corner whose lines write in one after another, hold, then fade, on a loop.
 * Without animation it shows the fully written page.
 */
internal class DocumentSketch(context: Context) : View(context) {
    private val ui = Ui(context)
    /**
     * This is time zero for the loop: the cycle runs relative to construction, not to the first
     * draw.
     */
    private val start = SystemClock.uptimeMillis()

    private val page = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ui.color(R.color.surface)
    }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ui.color(R.color.divider)
        strokeWidth = ui.dpf(1.5f)
    }
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ui.color(R.color.text_secondary)
    }

    private val box = RectF()
    private val path = Path()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Whether animations are enabled on this device. */
    private fun motion(): Boolean =
            Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()

    /**
     * Asks for the page size plus 8 dp, which leaves 4 dp around the page when centred.
     * resolveSize still yields to an exact or smaller limit from the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                resolveSize(ui.dp(PAGE_W + 8), widthMeasureSpec),
                resolveSize(ui.dp(PAGE_H + 8), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // With animations off, time is pinned at HOLD_AT, where every line is full and fade is 1,
        // so the page shows fully written.
        val t = if (motion()) SystemClock.uptimeMillis() - start else HOLD_AT
        val w = ui.dpf(PAGE_W.toFloat())
        val h = ui.dpf(PAGE_H.toFloat())
        val left = (width - w) / 2f
        val top = (height - h) / 2f
        val fold = ui.dpf(FOLD)
        val round = ui.dpf(4f)

        // The sheet, its corner turned. One path, filled and stroked.
        path.reset()
        path.moveTo(left + round, top)
        // The top-right corner is cut diagonally by fold instead of being rounded, which forms the
        // turned corner.
        path.lineTo(left + w - fold, top)
        path.lineTo(left + w, top + fold)
        path.lineTo(left + w, top + h - round)
        path.quadTo(left + w, top + h, left + w - round, top + h)
        path.lineTo(left + round, top + h)
        path.quadTo(left, top + h, left, top + h - round)
        path.lineTo(left, top + round)
        path.quadTo(left, top, left + round, top)
        path.close()
        canvas.drawPath(path, page)
        canvas.drawPath(path, edge)

        // The crease the corner folds back along.
        canvas.drawLine(left + w - fold, top, left + w - fold, top + fold, edge)
        canvas.drawLine(left + w - fold, top + fold, left + w, top + fold, edge)

        // The lines, each writing in after the one above it.
        val gap = ui.dpf(10f)
        val rule = w - 2 * gap
        var y = top + gap + ui.dpf(6f)
        val light = fade(t)
        WIDTHS.indices.forEach { i ->
            val thick = ui.dpf(if (i == 0) 5f else 3f)
            val grown = line(t, i)
            if (grown > 0f) {
                ink.alpha = (255 * ((if (i == 0) 0.70f else 0.45f) * light)).toInt()
                // Each line's width is its WIDTHS fraction of the rule (the page width less a gap
                // on each side), scaled by how far it has grown.
                box.set(left + gap, y, left + gap + WIDTHS[i] * rule * grown, y + thick)
                canvas.drawRoundRect(box, thick / 2f, thick / 2f, ink)
            }
            y += thick + ui.dpf(if (i == 0) 9f else 6f)
        }

        // Keeps animating only while motion is enabled and the view is shown.
        if (motion() && isShown) postInvalidateOnAnimation()
    }

    companion object {
        const val PAGE_W = 64
        const val PAGE_H = 84
        const val FOLD = 12f

        val WIDTHS = floatArrayOf(0.62f, 1.00f, 0.92f, 0.97f, 0.84f, 0.55f)
        const val DRAW_MS = 320L
        const val STAGGER_MS = 200L
        const val HOLD_MS = 1100L
        const val FADE_MS = 400L

        /**
         * With six widths, writing ends at 320 + 5 × 200 = 1320 ms, and a cycle lasts 1320 + 1100
         * + 400 = 2820 ms.
         */
        val WRITTEN_MS = DRAW_MS + (WIDTHS.size - 1) * STAGGER_MS
        val CYCLE_MS = WRITTEN_MS + HOLD_MS + FADE_MS
        val HOLD_AT = WRITTEN_MS

        private fun ease(x: Float): Float {
            val c = x.coerceIn(0f, 1f)
            return c * c * (3 - 2 * c)
        }

        /** How grown line [i] is at [t], 0 to 1: none before its turn, all of it before the page lifts. */
        fun line(t: Long, i: Int): Float = ease((t.mod(CYCLE_MS) - i * STAGGER_MS).toFloat() / DRAW_MS)

        /** The lines' opacity: full until written and held, then fading out. */
        fun fade(t: Long): Float {
            // At t = 2620, since is 200 ms, so the opacity is 1 - ease(0.5) = 0.5.
            val since = t.mod(CYCLE_MS) - (WRITTEN_MS + HOLD_MS)
            return if (since > 0) 1f - ease(since.toFloat() / FADE_MS) else 1f
        }
    }
}
