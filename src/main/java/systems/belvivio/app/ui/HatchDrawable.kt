/*
 * Paints a diagonal hatch inside a drawable's bounds. Each draw rebuilds a clip path from the
 * bounds and `reveal`, clips the canvas to it, then strokes parallel lines stepped across the
 * width. The setters only store a value and invalidate, so `draw` reads the current values every
 * frame. While drifting, `draw` invalidates itself, and the uptime clock drives each following
 * frame.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock

/**
 * Diagonal hatch clipped to a rounded rectangle of the drawable's bounds, with lines `step` apart.
 *
 * Three things can be animated. `moving` drifts the lines across the bounds, but only while the
 * system's animators are enabled. `reveal` sets how much of the hatch shows: 1 is the full grid,
 * 0 nothing, and in between a centred hole cuts out the middle. `offsetY` shifts the phase of the
 * lines vertically.
 */
internal class HatchDrawable(
    private val color: Int,
    private val step: Float,
    private val radius: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color)
        // A quarter of the horizontal line spacing: step 16 gives 4px lines.
        strokeWidth = step / 4f
    }
    private val clip = Path()

    /**
     * How much of the hatch shows. Below 1 a centred rectangle, growing as the value falls, is cut
     * out of it.
     */
    var reveal: Float = 1f
        set(value) {
            // Clamped so the hole in `draw` never exceeds the bounds: 1.5 becomes 1 and -0.2
            // becomes 0.
            field = value.coerceIn(0f, 1f)
            invalidateSelf()
        }

    /**
     * Whether the hatch is drifting. Setting this redraws; the drift only runs while animators
     * are enabled.
     */
    var moving: Boolean = false
        set(value) {
            field = value
            invalidateSelf()
        }

    /** Vertical offset the line pattern is phased by; redraws only when it changes. */
    var offsetY: Float = 0f
        set(value) {
            // Equal values skip the redraw.
            if (field != value) {
                field = value
                invalidateSelf()
            }
        }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Returning here also skips the closing invalidate, so drifting pauses until a setter
        // invalidates again.
        if (reveal <= 0f) return
        clip.reset()
        clip.addRoundRect(
            RectF(bounds),
            radius,
            radius,
            Path.Direction.CW,
        )
        if (reveal < 1f) {
            // Half-sizes of the hole: reveal 0.5 on a 200x100 bounds gives w=50 and h=25, a
            // centred 100x50 hole.
            val w = bounds.width() * (1f - reveal) / 2f
            val h = bounds.height() * (1f - reveal) / 2f
            // A hole in the clip: with EVEN_ODD the centred rect is cut out of the rounded rect.
            clip.addRect(
                bounds.exactCenterX() - w, bounds.exactCenterY() - h,
                bounds.exactCenterX() + w, bounds.exactCenterY() + h,
                Path.Direction.CCW,
            )
            clip.fillType = Path.FillType.EVEN_ODD
        } else {
            clip.fillType = Path.FillType.WINDING
        }
        // Save and restore keep the clip from leaking into later drawing on this canvas.
        canvas.save()
        canvas.clipPath(clip)
        // Before API 26 there is no `areAnimatorsEnabled`, so `moving` alone decides.
        val drifting = moving && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                ValueAnimator.areAnimatorsEnabled()
            )
        // Cycles from 0 to just under `step` every DRIFT ms: 350 ms into a cycle with step 16
        // gives 8, shifting the lines left.
        val shift = if (drifting) {
            (SystemClock.uptimeMillis() % DRIFT) * step / DRIFT
        } else {
            0f
        }
        // Each line runs `span` across and `span` up, which gives 45-degree lines. Starting `span`
        // left of the bounds includes lines that only enter the bounds near the top.
        val span = bounds.height().toFloat()
        // Every line is `step` from the last; the start is phased by offsetY so the pattern follows it.
        var x = bounds.left - span - shift - step + (-offsetY % step + step) % step
        while (x < bounds.right) {
            canvas.drawLine(x, bounds.bottom.toFloat(), x + span, bounds.top.toFloat(), paint)
            x += step
        }
        canvas.restore()
        // Keep redrawing every frame while drifting.
        if (drifting) invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        // Scales the colour's own alpha rather than replacing it: with a colour alpha of 128,
        // setAlpha(128) gives 64.
        paint.alpha = base * alpha.coerceIn(0, 255) / 255
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    /**
     * Always translucent, since the gaps between lines and the area outside the clip stay
     * uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private val base = android.graphics.Color.alpha(color)

    private companion object {
        /** Milliseconds for the lines to drift one step. */
        const val DRIFT = 700L
    }
}
