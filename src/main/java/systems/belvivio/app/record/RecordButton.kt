/*
 * Draws the record control entirely in onDraw from preallocated paints and picks the glyph from
 * the session state. Setting the state also updates the accessibility description through
 * RecordSession.mainAction. Disabling dims the whole view, and pressing swaps only the disc
 * colour. All sizes scale by display density.
 */
package systems.belvivio.app.record

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min
import systems.belvivio.app.R
import systems.belvivio.app.ui.SignedColors

/**
 * The record button: a disc inside a ring, with a white mic glyph when idle
 * and two white bars while recording.
 */
class RecordButton(context: Context) : View(context) {
    var state: RecordSession.State = RecordSession.State.IDLE
        set(value) {
            // Assigning the current value returns early, so it changes neither the description nor
            // triggers a redraw.
            if (field == value) return
            field = value
            contentDescription = RecordSession.mainAction(value)
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SignedColors.color(context, R.color.cardinal) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = SignedColors.color(context, R.color.divider)
    }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2.4f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused for every rectangle in onDraw, so drawing allocates nothing.
     */
    private val box = RectF()

    init {
        isClickable = true
        isFocusable = true
        contentDescription = RecordSession.mainAction(state)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A disabled button shows at 45% opacity across ring, disc and glyph alike.
        alpha = if (enabled) 1f else 0.45f
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        disc.color = SignedColors.color(context, if (pressed) R.color.cardinal_dark else R.color.cardinal)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Inset by the ring's stroke width so the ring fits the shorter side; a 100 px square at
        // density 2 gives radius 50 - 4 = 46.
        val radius = min(width, height) / 2f - ring.strokeWidth
        canvas.drawCircle(cx, cy, radius, ring)
        // The disc sits 6 dp inside the ring, leaving a visible gap between them.
        canvas.drawCircle(cx, cy, radius - 6 * density, disc)

        if (state == RecordSession.State.RECORDING) {
            listOf(-1f, 1f).forEach { side ->
                val x = side * 7.5f * density + cx
                box.set(x - 3.5f * density, cy - 11 * density, x + 3.5f * density, cy + 11 * density)
                canvas.drawRoundRect(box, 1.5f * density, 1.5f * density, glyph)
            }
        } else {
            // Mic: a rounded stem with a cradle, plus a small stand.
            box.set(cx - 5 * density, cy - 14 * density, cx + 5 * density, cy + 3 * density)
            canvas.drawRoundRect(box, 5 * density, 5 * density, glyph)
            box.set(cx - 10 * density, cy - 12 * density, cx + 10 * density, cy + 8 * density)
            // Sweeping 0 to 180 degrees runs clockwise through the bottom, so this draws the lower
            // half of a 20 dp oval as the cradle under the stem.
            canvas.drawArc(box, 0f, 180f, false, line)
            canvas.drawLine(cx, cy + 8 * density, cx, cy + 14 * density, line)
        }
    }
}
