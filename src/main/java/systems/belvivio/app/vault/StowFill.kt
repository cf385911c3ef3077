/*
 * Draws a bar that grows from left to right as the clock nears a deadline. fraction turns the time
 * left into a 0 to 1 share of a five-second window, and draw paints that share of the bounds with
 * one Paint. setAlpha and setColorFilter change that same paint, so they affect every later draw.
 */
package systems.belvivio.app.vault

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Fills its bounds from the left over the five seconds that end at [until] (a [SystemClock.elapsedRealtime] time).
 * With [animate] it keeps redrawing itself until the fill is complete.
 */
class StowFill(color: Int, private val until: Long, private val animate: Boolean) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) }

    /**
     * For example, with 2000 ms left the result is 1 - 0.4 = 0.6. More than 5000 ms left gives a
     * negative value that is clamped to 0, and a passed deadline is clamped to 1.
     */
    fun fraction(now: Long = SystemClock.elapsedRealtime()): Float =
        (1f - (until - now).toFloat() / 5000L).coerceIn(0f, 1f)

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val fraction = fraction()
        canvas.drawRect(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.left + bounds.width() * fraction,
            bounds.bottom.toFloat(),
            paint,
        )
        // Keep redrawing until the fill is complete.
        if (animate && fraction < 1f) invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    /**
     * Reported as translucent because the unfilled part of the bounds is left undrawn.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
