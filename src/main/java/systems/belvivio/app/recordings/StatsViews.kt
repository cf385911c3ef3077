/*
 * Three custom views draw statistics straight onto a Canvas. Meter and Stacked each post a
 * decelerating 700 ms animation from their constructor. It moves a growth factor from 0 to 1 and
 * invalidates on each frame, and onDraw scales its widths by that factor. Heatmap reads its array
 * as seven rows of 24 values at index row times 24 plus column. It sizes its height from its
 * width, and maps touches back to the same index to select a cell and report it.
 */
package systems.belvivio.app.recordings

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.graphics.ColorUtils
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Custom-drawn views of the statistics screen: the track meter, the stacked bar,
 * and the weekday-by-hour heatmap.
 */
object StatsViews {

  /**
   * A thin track with a filled bar, grown from the left edge by an animation
   * started once the view is posted.
   */
  class Meter(
    private val ui: Ui,
    private val fraction: Float,
    color: Int
  ) : View(ui.context) {

    private val track =
      Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = ui.color(R.color.divider) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val rect = RectF()
    /**
     * Growth factor written by the animator. Before the first update it is 0, so the fill is drawn
     * at its minimum width, the view height.
     */
    private var grown = 0f

    init {
      // Posting defers the animator until the view's message queue runs it, rather than starting
      // it during construction.
      post {
        ValueAnimator.ofFloat(0f, 1f).apply {
          // Zero duration when system animations are off, so the bar reaches full size at once.
          duration = if (ValueAnimator.areAnimatorsEnabled()) 700L else 0L
          interpolator = DecelerateInterpolator(2f)
          addUpdateListener {
            grown = it.animatedValue as Float
            invalidate()
          }
          start()
        }
      }
    }

    override fun onDraw(canvas: Canvas) {
      // Half the height as corner radius gives both the track and the fill fully rounded ends.
      val radius = height / 2f
      rect.set(0f, 0f, width.toFloat(), height.toFloat())
      canvas.drawRoundRect(rect, radius, radius, track)
      // At least the height, so a tiny fraction still shows a visible sliver.
      val end =
        max(height.toFloat(), width * fraction.coerceIn(0f, 1f) * grown)
      // Example: width 300, fraction 0.5 and grown 1 give an end of 150; fraction 0.01 on height 8
      // gives 3, which is raised to 8.
      rect.right = end
      canvas.drawRoundRect(rect, radius, radius, fill)
    }
  }

  /**
   * One continuous bar split into proportional segments, one per (value, colour)
   * pair, separated by a small gap and drawn in list order.
   */
  class Stacked(
    private val ui: Ui,
    private val parts: List<Pair<Int, Int>>
  ) : View(ui.context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var grown = 0f

    init {
      post {
        ValueAnimator.ofFloat(0f, 1f).apply {
          duration = if (ValueAnimator.areAnimatorsEnabled()) 700L else 0L
          interpolator = DecelerateInterpolator(2f)
          addUpdateListener {
            grown = it.animatedValue as Float
            invalidate()
          }
          start()
        }
      }
    }

    override fun onDraw(canvas: Canvas) {
      // A zero or negative total draws nothing, which also keeps the division by total below from
      // dividing by zero.
      val total = parts.sumOf { it.first }
      if (total <= 0) return
      val gap = ui.dpf(3f)
      val radius = height / 2f
      // Gaps sit only between segments. Example: width 306, gap 3 and three parts leave 300 at
      // full growth, so parts 60, 30 and 10 become 180, 90 and 30.
      val usable = (width - gap * (parts.size - 1)) * grown
      var x = 0f
      for ((seconds, color) in parts) {
        // At least 4 dp, so no segment disappears.
        val segment = max(ui.dpf(4f), usable * seconds / total)
        paint.color = color
        rect.set(x, 0f, x + segment, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        // The next segment starts one gap after this one ends.
        x += segment + gap
      }
    }
  }

  /**
   * A heatmap of recording times: seven weekdays down, 24 hours across. Empty
   * cells use the divider colour; the others blend from the background toward the
   * cardinal accent with the square root of their share of the maximum.
   *
   * Touching a cell selects it and reports it through [onCell].
   */
  class Heatmap(
    private val ui: Ui,
    private val heat: DoubleArray,
    private val onCell: (day: Int, bucket: Int, seconds: Double) -> Unit
  ) : View(ui.context) {

    init {
      // Gives accessibility services a spoken description, since the cells themselves carry no
      // text for them.
      contentDescription = L.t(R.string.stats_views_moments_ou_vous_enregistrez_par)
    }

    /**
     * Falls back to 1.0 when the array is empty or its largest value is not positive, so the
     * division in onDraw never uses zero.
     */
    private val max = heat.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    private val empty =
      Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ui.color(R.color.divider) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    private val ring =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ui.dpf(1.5f)
        color = ui.color(R.color.text_primary)
      }
    private val label =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ui.color(R.color.text_secondary)
        textSize = ui.dpf(11f)
        typeface = ui.sans
      }
    private val cardinal = ui.color(R.color.cardinal)
    private val background = ui.color(R.color.app_background)
    private val padL = ui.dpf(16f)
    private val padB = ui.dpf(16f)
    private val gap = ui.dpf(2f)
    private val rect = RectF()

    /**
     * Index of the touched cell, row times 24 plus column. It is null until the first touch and is
     * outlined with the ring paint.
     */
    private var selected: Int? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      val w = MeasureSpec.getSize(widthMeasureSpec)
      // The cell side is the width left after the label pad, split over 24 columns, and the height
      // is seven cells plus the bottom pad. Example: width 400 and both pads 16 give cell 16 and
      // height 128.
      val cell = (w - padL) / 24f
      setMeasuredDimension(w, (cell * 7 + padB).toInt())
    }

    /**
     * Uses the same formula as onMeasure, on the actual width, so drawing and touch mapping agree.
     */
    private fun cell() = (width - padL) / 24f

    override fun onDraw(canvas: Canvas) {
      val cell = this.cell()
      val radius = ui.dpf(2.5f)
      // Weekday initials down the left, one letter per row, centred on it.
      label.textAlign = Paint.Align.LEFT
      for (row in 0 until 7) {
        val text = RecordingStats.WEEKDAY_INITIALS[row]
        val top = row * cell
        // The baseline is lowered by a third of the text size so the letter sits roughly at the
        // row's middle.
        canvas.drawText(text, 0f, top + cell / 2f + label.textSize / 3, label)
        for (bucket in 0 until 24) {
          val d = heat[row * 24 + bucket]
          // Half the gap is taken from each side, so neighbouring cells end up a full gap apart.
          rect.set(
            padL + bucket * cell + gap / 2,
            top + gap / 2,
            padL + (bucket + 1) * cell - gap / 2,
            top + cell - gap / 2
          )
          if (d <= 0.0) {
            canvas.drawRoundRect(rect, radius, radius, empty)
          } else {
            // The square root lifts small values. Example: a quarter of the maximum gives k 0.5
            // and a blend of 0.61. The maximum gives pure cardinal, and any non-zero cell blends
            // at least 0.22 so it stays distinct from the background.
            val k = sqrt((d / max).toFloat())
            fill.color =
              ColorUtils.blendARGB(background, cardinal, 0.22f + 0.78f * k)
            canvas.drawRoundRect(rect, radius, radius, fill)
          }
          if (selected == row * 24 + bucket) {
            canvas.drawRoundRect(rect, radius, radius, ring)
          }
        }
      }
      // Hour labels beneath the grid.
      label.textAlign = Paint.Align.CENTER
      // These labels are centred under columns 0, 6, 12 and 18. The closing 24 h label is
      // right-aligned to the view's edge.
      listOf(0, 6, 12, 18).forEach { hour ->
        canvas.drawText(
          "$hour\u00a0h", padL + hour * cell + cell / 2, height - ui.dpf(3f), label
        )
      }
      label.textAlign = Paint.Align.RIGHT
      // The baseline sits 3 dp above the bottom, inside the bottom pad.
      canvas.drawText("24\u00a0h", width.toFloat(), height - ui.dpf(3f), label)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      val cell = this.cell()
      // floor rounds down, so positions left of or above the grid give negative indices.
      // Here hour is the row taken from Y and is passed as the day argument.
      val bucket = floor((event.x - padL) / cell).toInt()
      val hour = floor(event.y / cell).toInt()
      if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
        // Keep the parent from intercepting the gesture while a cell is picked.
        parent?.requestDisallowInterceptTouchEvent(true)
        if (bucket in 0 until 24 && hour in 0 until 7) {
          val index = hour * 24 + bucket
          // The callback fires only when the selection changes, so dragging inside one cell does
          // not repeat it.
          if (selected != index) {
            selected = index
            onCell(hour, bucket, heat[index])
            invalidate()
          }
        }
      }
      // Always true, so this view keeps receiving the moves that follow the down event.
      return true
    }
  }
}
