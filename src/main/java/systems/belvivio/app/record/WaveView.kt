/*
 * Draws a centred row of rounded vertical bars over a thin baseline, with the newest levels on the
 * rightmost bars. set stores the level array and the live flag, then invalidates. onDraw then
 * repaints in the cardinal colour while live and in the divider colour otherwise.
 */
package systems.belvivio.app.record

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import systems.belvivio.app.R
import systems.belvivio.app.ui.SignedColors

/**
 * The level waveform: a thin baseline with a row of rounded bars over it,
 * showing the most recent levels aligned to the right.
 */
class WaveView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    private var values = FloatArray(0)
    private var live = false

    fun set(
        levels: FloatArray,
        live: Boolean,
    ) {
        // The caller's array is kept by reference and read again on every draw.
        values = levels
        this.live = live
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = SignedColors.color(context, if (live) R.color.cardinal else R.color.divider)

        val barWidth = 3 * density
        val gap = 3 * density
        val step = barWidth + gap
        // Adding one gap lets the last bar drop its trailing gap. For example, with density 2 and
        // a width of 100 px, step is 12, count is (100 + 6) / 12 = 8, the row spans 90 px and left
        // is 5.
        val count = ((width + gap) / step).toInt().coerceAtLeast(0)
        val left = (width - (count * step - gap)) / 2f
        val midY = height / 2f

        if (count == 0) return

        val h = 1.5f * density
        box.set(left, midY - h / 2, left + count * step - gap, midY + h / 2)
        canvas.drawRoundRect(box, h / 2, h / 2, paint)

        for (i in 0 until count) {
            // The offset lines the last value up with the rightmost bar. Negative indices, which
            // occur when there are fewer values than bars, give 0 and leave the leading bars
            // empty.
            val level = values.getOrElse(values.size - count + i) { 0f }
            val h = level * height / 2
            // A level scales half the view height. Bars no taller than a rounded cap are skipped,
            // so only the baseline shows there.
            if (h <= barWidth / 2) continue
            val x = left + i * step
            box.set(x, midY - h, x + barWidth, midY + h)
            canvas.drawRoundRect(box, barWidth / 2, barWidth / 2, paint)
        }
    }
}
