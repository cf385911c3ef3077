/*
 * Draws line and bar charts as custom Android views, by hand on a Canvas, over a shared base that
 * fixes the padding, maps values to vertical pixels, draws three grid lines with their labels and
 * tracks a touched index. Each subclass supplies indexAt to turn a touch x into a data index.
 * Base.onTouchEvent stores that index in selected and invalidates the view, so that onDraw
 * highlights the index and draws a tooltip, then clears it on lift or cancel. The axis ceiling
 * comes from yMax or from nice applied to the largest value, and format and day turn values and
 * ISO dates into label text.
 */
package systems.belvivio.app.gestion

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Les courbes de la gestion, dessinées à la main sur `Canvas`.
 *
 *  Un toucher suit la valeur sous le doigt et l'affiche en légende. */
object GestionCharts {

    /** Ligne : des points de mesure reliés, dont certains valent null — un
     *  trou coupe la courbe au lieu de se confondre avec une valeur à zéro. */
    class Line(
        ui: Ui,
        private val values: List<Double?>,
        private val labels: List<String>,
        unit: String,
        yMax: Double? = null,
    ) : Base(ui, unit, yMax) {

        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ui.color(R.color.cardinal)
            style = Paint.Style.STROKE
            strokeWidth = ui.dpf(2f)
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        private val area = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // An alpha of 22 out of 255 makes the fill under the curve faint, so the stroke stays
            // readable on top of it.
            color = ui.color(R.color.cardinal); alpha = 22
        }
        private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ui.color(R.color.cardinal) }
        /**
         * Drawn just under the dot in the background colour, so the highlighted point is set off
         * from the line by a ring.
         */
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ui.color(R.color.app_background) }

        init {
            // Uses the last non-null value, and stays null when every value is null.
            contentDescription = values.lastOrNull { it != null }?.let {
                L.t(R.string.gestion_charts_derniere_valeur, format(it, unit))
            }
        }

        /**
         * Spreads the indices evenly from padL to the right edge, and max(1, …) avoids a division
         * by zero, so a single value sits at padL; with 5 values and plotW 200, index 2 lands at
         * padL + 100.
         */
        private fun x(i: Int) = padL + plotW() * (i.toFloat() / max(1, values.size - 1))

        override fun indexAt(x: Float): Int? {
            if (values.isEmpty()) return null
            // Rounds to the nearest index, so with 5 values, plotW 200 and x − padL = 130 it gives
            // 130/200·4 = 2.6 → 3; a touch over a gap returns null and no tooltip is drawn.
            val i = ((x - padL) / plotW() * (values.size - 1)).roundToInt()
                .coerceIn(0, values.size - 1)
            return if (values[i] != null) i else null
        }

        override fun onDraw(canvas: Canvas) {
            val known = values.filterNotNull()
            // When every value is null nothing is drawn, not even the axis.
            if (known.isEmpty()) return
            val max = yMax ?: nice(known.max())
            yAxis(canvas, max)

            // Each run of consecutive non-null values becomes its own segment, where open is the
            // run's first index (−1 when no run is open) and last is the latest non-null index.
            var path = Path()
            var area = Path()
            var open = -1
            var last = -1
            fun flush() {
                if (open < 0) return
                // A run of two or more points has its area closed down to the zero line and back
                // to the run's start.
                if (last > open) {
                    area.lineTo(x(last), y(0.0, max)); area.lineTo(x(open), y(0.0, max)); area.close()
                    canvas.drawPath(area, this.area)
                } else {
                    // A lone point has no segment, so it is drawn as a round dot of the line's width.
                    canvas.drawPoint(x(open), y(values[open]!!, max), line)
                }
                canvas.drawPath(path, line)
                // New paths are needed because a Path accumulates, and reusing one would join this
                // run to the next across the gap.
                path = Path(); area = Path(); open = -1
            }
            values.forEachIndexed { i, v ->
                if (v == null) { flush(); return@forEachIndexed }
                if (open < 0) { open = i; path.moveTo(x(i), y(v, max)); area.moveTo(x(i), y(v, max)) }
                else { path.lineTo(x(i), y(v, max)); area.lineTo(x(i), y(v, max)) }
                last = i
            }
            // Closes a run that reaches the final value.
            flush()

            val n = labels.size
            if (n > 0) {
                xLabel(canvas, padL, day(labels.first()), Paint.Align.LEFT)
                // The middle label is placed with x(n / 2), which assumes labels line up index for
                // index with values.
                if (n > 2) xLabel(canvas, x(n / 2), day(labels[n / 2]), Paint.Align.CENTER)
                xLabel(canvas, width - padR, day(labels.last()), Paint.Align.RIGHT)
            }
            // indexOfLast cannot give −1 here, because known is non-empty; selected only ever
            // holds non-null indices from indexAt.
            val i = selected ?: values.indexOfLast { it != null }
            val v = values[i] ?: return
            canvas.drawCircle(x(i), y(v, max), ui.dpf(5f), ring)
            canvas.drawCircle(x(i), y(v, max), ui.dpf(3.5f), dot)
            if (selected != null) {
                tip(canvas, x(i), "${day(labels[i])} · ${format(v, unit)}")
            } else {
                // With nothing selected, the value is written right-aligned 10dp above the last
                // known point.
                strong.textAlign = Paint.Align.RIGHT
                canvas.drawText(format(v, unit), x(i), y(v, max) - ui.dpf(10f), strong)
            }
        }
    }

    /** Barres : une colonne par valeur. */
    class Bars(
        ui: Ui,
        private val values: List<Double>,
        private val labels: List<String>,
        unit: String,
        private val accent: Boolean = false,
        yMax: Double? = null,
        private val names: List<String>? = null,
    ) : Base(ui, unit, yMax) {

        private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ui.color(if (accent) R.color.cardinal else R.color.text_primary)
        }
        private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Bars other than the selected one are drawn with this paint, at alpha 90, while a
            // selection is active.
            color = ui.color(if (accent) R.color.cardinal else R.color.text_primary); alpha = 90
        }

        init { contentDescription = "Total ${format(values.sum(), unit)}" }

        /**
         * Every value gets an equal column width; max(1, …) guards against an empty list.
         */
        private fun slot() = plotW() / max(1, values.size)

        override fun indexAt(x: Float) =
            if (values.isEmpty()) null else ((x - padL) / slot()).toInt().coerceIn(0, values.size - 1)

        override fun onDraw(canvas: Canvas) {
            // Draws nothing when no value is positive, which includes an empty list.
            if (values.none { it > 0 }) return
            val max = yMax ?: nice(values.max())
            yAxis(canvas, max)
            val w = slot()
            val gap = ui.dpf(2f)
            val radius = ui.dpf(4f)

            values.forEachIndexed { i, v ->
                if (v <= 0) return@forEachIndexed
                // The gap is split half on each side, and a bar is never thinner than 2dp.
                val left = padL + i * w + gap / 2
                val right = left + max(ui.dpf(2f), w - gap)
                val top = y(v, max)
                val base = y(0.0, max)
                // Les deux angles du haut sont arrondis, le pied reste net.
                val r = min(radius, min((right - left) / 2, base - top))
                val path = Path().apply {
                    moveTo(left, base); lineTo(left, top + r)
                    quadTo(left, top, left + r, top)
                    lineTo(right - r, top)
                    quadTo(right, top, right, top + r)
                    lineTo(right, base); close()
                }
                canvas.drawPath(path, if (selected == null || selected == i) bar else dim)
            }

            val n = values.size
            // When names are given they replace the dates as x labels, and also feed the tooltip.
            val xs = names ?: labels.map { day(it) }
            if (n > 0) {
                xLabel(canvas, padL, xs.first(), Paint.Align.LEFT)
                // Centres the label on the middle column, at (n / 2 + 0.5) slots from padL.
                if (n > 2) xLabel(canvas, padL + (n / 2 + 0.5f) * w, xs[n / 2], Paint.Align.CENTER)
                xLabel(canvas, width - padR, xs.last(), Paint.Align.RIGHT)
            }
            selected?.let {
                tip(canvas, padL + (it + 0.5f) * w, "${xs[it]} · ${format(values[it], unit)}")
            }
        }
    }

    // ── Socle commun : échelle, axes et légende ──
    abstract class Base(
        protected val ui: Ui,
        protected val unit: String,
        protected val yMax: Double?,
    ) : View(ui.context) {

        protected val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ui.color(R.color.divider); strokeWidth = ui.dpf(1f)
        }
        protected val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ui.color(R.color.text_secondary); textSize = ui.dpf(11f); typeface = ui.sans
        }
        protected val strong = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ui.color(R.color.text_primary); textSize = ui.dpf(12f)
            typeface = ui.sans; isFakeBoldText = true
        }
        /**
         * padL leaves room for the y labels, which are right-aligned 6dp left of the plot.
         */
        protected val padL = ui.dpf(40f); protected val padR = ui.dpf(8f)
        protected val padT = ui.dpf(22f); protected val padB = ui.dpf(22f)
        /**
         * Set only by onTouchEvent; null means no touch is in progress.
         */
        protected var selected: Int? = null

        abstract fun indexAt(x: Float): Int?

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Takes the full width from the spec whatever its mode, and always uses a fixed 180dp
            // height.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ui.dp(180))
        }

        protected fun plotW() = width - padL - padR
        protected fun plotH() = height - padT - padB
        protected fun y(v: Double, max: Double) =
            padT + plotH() * (1 - min(v, max) / max).toFloat()

        protected fun yAxis(canvas: Canvas, max: Double) {
            axis.textAlign = Paint.Align.RIGHT
            // Grid lines and labels are drawn at zero, half and the ceiling.
            for (v in listOf(0.0, max / 2, max)) {
                val yy = y(v, max)
                canvas.drawLine(padL, yy, width - padR, yy, grid)
                canvas.drawText(format(v, unit), padL - ui.dpf(6f), yy + ui.dpf(4f), axis)
            }
        }

        protected fun xLabel(canvas: Canvas, x: Float, text: String, align: Paint.Align) {
            axis.textAlign = align
            canvas.drawText(text, x, height - ui.dpf(6f), axis)
        }

        protected fun tip(canvas: Canvas, x: Float, text: String) {
            canvas.drawLine(x, padT, x, height - padB, grid)
            // In the left or right fifth of the view, the text is aligned away from that edge so
            // it stays inside the view.
            strong.textAlign = when {
                x < width * 0.2f -> Paint.Align.LEFT
                x > width * 0.8f -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            canvas.drawText(text, x, padT - ui.dpf(8f), strong)
        }

        @android.annotation.SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    selected = indexAt(event.x)
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    selected = null
                    invalidate()
                }
            }
            // Returning true for every event claims ACTION_DOWN, which is what lets the following
            // MOVE and UP events reach this view.
            return true
        }
    }

    fun format(v: Double, unit: String): String {
        // Values of 100 or more, whole numbers and percentages are rounded to a grouped integer
        // whose separators become narrow no-break spaces (1234.6 → "1 235"); other values keep one
        // locale decimal (12.34 → "12.3").
        val n = if (v >= 100 || v % 1.0 == 0.0 || unit == "%")
            "%,d".format(L.locale(), v.roundToInt()).replace(Regex("[,\u00A0\u202F ]"), "\u202F")
        else "%.1f".format(L.locale(), v)
        // A no-break space keeps the unit on the same line as the number.
        return if (unit.isEmpty()) n else "$n\u00A0$unit"
    }

    /** « 2026-07-01 » → « 01/07 ». */
    fun day(iso: String) =
        if (iso.length >= 10) "${iso.substring(8, 10)}/${iso.substring(5, 7)}" else iso

    /** Plafond d'axe arrondi au « joli » palier suivant, sinon 1,1 × max. */
    fun nice(max: Double): Double {
        // A non-positive maximum gives 1.0, so y never divides by zero.
        if (max <= 0) return 1.0
        val steps = listOf(1.0, 2.0, 4.0, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0,
            250.0, 500.0, 1000.0, 2000.0, 5000.0)
        // Takes the first step at or above max (37 → 50); beyond 5000 it adds 10% headroom (6000 →
        // 6600).
        return steps.firstOrNull { max <= it } ?: max * 1.1
    }
}
