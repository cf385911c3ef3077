/*
 * Draws a battery outline with a terminal nub, filled in proportion to a level from 0 to 100, or
 * crossed by a diagonal instead of the fill. All sizes are dp values scaled by density. setAlpha
 * applies to the outline, fill and nub paints.
 */
package systems.belvivio.app.home

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Petite icône de batterie dessinée au pinceau. Le remplissage porte le pourcentage ;
// `crossed` la barre d'une oblique. `gap` dégage la barre oblique du contour.
class BatteryIcon(
    private val level: Int,
    private val outline: Int,
    private val fill: Int,
    private val density: Float,
    private val crossed: Boolean = false,
    private val gap: Int = 0,
) : Drawable() {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f * density; color = outline }
    private val solid = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
    private val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = outline }
    override fun draw(canvas: Canvas) {
        val b = bounds
        // Leaves 1.6 dp at the right edge for the nub.
        val bodyRight = b.right - 1.6f * density
        // The body is inset by half the stroke width so the outline stays inside the bounds.
        val inset = stroke.strokeWidth / 2f
        val body = RectF(b.left + inset, b.top + inset, bodyRight - inset, b.bottom - inset)
        canvas.drawRoundRect(body, 2f * density, 2f * density, stroke)
        // The nub is 40% of the bounds height and is centered vertically.
        val nub = b.height() * 0.4f
        canvas.drawRoundRect(RectF(b.right - 1.6f * density, b.exactCenterY() - nub / 2f, b.right.toFloat(), b.exactCenterY() + nub / 2f), density, density, cap)
        if (crossed) {
            val a = PointF(b.left + 2f * density, b.bottom - 0.5f * density)
            val c = PointF(bodyRight - 0.5f * density, b.top + 0.5f * density)
            // A line three times wider, in the gap color, is drawn first to clear a halo around
            // the slash; a gap of 0 skips this step.
            if (gap != 0) canvas.drawLine(a.x, a.y, c.x, c.y, Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = stroke.strokeWidth * 3; color = gap; strokeCap = Paint.Cap.ROUND })
            canvas.drawLine(a.x, a.y, c.x, c.y, Paint(stroke).apply { strokeCap = Paint.Cap.ROUND })
            // A crossed icon never shows the level fill.
            return
        }
        val inner = RectF(body.left + 1.8f * density, body.top + 1.8f * density, body.right - 1.8f * density, body.bottom - 1.8f * density)
        // Example: with density 2 and bounds of 38 by 20 px, the body spans 1.2 to 33.6 and the
        // inner area spans 4.8 to 30.0, so a level of 50 fills 12.6 px. Levels outside 0 to 100
        // are clamped.
        val w = inner.width() * level.coerceIn(0, 100) / 100f
        if (w > 0f) canvas.drawRoundRect(RectF(inner.left, inner.top, inner.left + w, inner.bottom), density, density, solid)
    }
    override fun getIntrinsicWidth() = (19 * density).toInt()
    override fun getIntrinsicHeight() = (10 * density).toInt()
    override fun setAlpha(a: Int) { stroke.alpha = a; solid.alpha = a; cap.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
