/*
 * Draws a thin bar in one of two modes. When pull is set, it fills that fraction of the width.
 * Otherwise it slides a third-width segment across on a fixed cycle, asking for a new frame after
 * every draw while shown. Setting pull or the tint only invalidates, and onDraw picks the mode
 * each frame.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

import kotlin.math.cos

import systems.belvivio.app.R

/**
 * An indeterminate progress line: a bar gliding left to right across the strip it sits on, or a bar
 * filled to [pull] when one is set.
 *
 * It draws itself and stops asking to be drawn the moment it is not shown.
 */
class RunningLine(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SignedColors.color(context, R.color.cardinal) }

    /** The colour it runs in. */
    fun tint(color: Int): RunningLine = apply {
        paint.color = color
        invalidate()
    }

    /** How far the stretch has come, 0..1, or null when the bar owns its own movement. */
    var pull: Float? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Rounds dp to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5, which truncates to
        // 6.
        val h = (HEIGHT_DP * resources.displayMetrics.density + 0.5f).toInt()
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            else -> h
        }
        // Width is taken from the host.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        if (w <= 0f) return
        pull?.let { p ->
            if (p > 0f) canvas.drawRect(0f, 0f, w * p.coerceAtMost(1f), height.toFloat(), paint)
            return
        }
        val segment = w / 3f
        // Position within the 1300 ms cycle, from 0 up to just under 1, taken from uptime so every
        // frame lands where time says.
        val frac = (SystemClock.uptimeMillis() % CYCLE) / CYCLE.toFloat()
        // Eases in and out across the width, starting and ending just outside it.
        val x = (w + segment) * (1 - cos(frac * Math.PI)).toFloat() / 2f - segment
        canvas.drawRect(x, 0f, x + segment, height.toFloat(), paint)
        // Rescheduling only while shown means a hidden line stops drawing until something
        // invalidates it again.
        if (isShown) postInvalidateOnAnimation()
    }

    companion object {
        const val CYCLE = 1300L
        const val HEIGHT_DP = 2
    }
}
