/*
 * A horizontal segmented control: equal-width text labels sit in a row above one shared thumb
 * view, and a float position in segment units drives both the thumb's translation and each label's
 * ink. Taps, drags, flings and step calls all end in pick or slideTo. pick updates selected,
 * animates the position and calls onPick only when the index changed. During a slide, or during a
 * drag, each new position is painted straight away by paintPosition. onMeasure sizes the thumb to
 * one segment before layout, and onSizeChanged repaints once the real width is known.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import kotlin.math.abs
import kotlin.math.roundToInt

import systems.belvivio.app.R

/**
 * A pill selector with one sliding thumb shared by every segment. It fills its parent's width; the thumb
 * is addressed by translation only, so sliding it never re-measures the row.
 */
class PillSelector(
    context: Context,
    private val ui: Ui,
    private val labels: List<String>,
    selected: Int,
    heightDp: Int,
    private val onPick: (Int) -> Unit,
) : FrameLayout(context) {

    /**
     * Gap between the track's edge and the thumb and labels, applied as padding on all four sides.
     */
    private val inset = ui.dp(3)
    private val thumb: View
    private val row: LinearLayout
    private val texts: List<TextView>

    /**
     * Clamped into the label range, so labels must not be empty: with zero labels the upper bound
     * is -1 and coerceIn throws.
     */
    var selected: Int = selected.coerceIn(0, labels.size - 1)
        private set

    /** Live position in segment units; fractional mid-drag, so the ink can cross as it slides. */
    private var position = this.selected.toFloat()

    private val onThumb = ui.color(R.color.selector_on_thumb)
    private val off = ui.color(R.color.text_secondary)

    init {
        thumb = View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = ui.dpf(heightDp / 2f)
                setColor(ui.color(R.color.selector_thumb))
                setStroke(ui.dp(1).coerceAtLeast(1), ui.color(R.color.selector_thumb_edge))
            }
            elevation = ui.dpf(1.5f)
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        texts = labels.mapIndexed { index, text ->
            TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                typeface = ui.sansMedium
                textSize = 13f
                maxLines = 1
                contentDescription = text
                setOnClickListener { pick(index) }
            }
        }
        row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            elevation = ui.dpf(2f)
            texts.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)) }
        }
        background = GradientDrawable().apply {
            cornerRadius = ui.dpf(heightDp / 2f)
            setColor(ui.color(R.color.selector_track))
        }
        setPadding(inset, inset, inset, inset)
        clipToPadding = false
        // Width 0 here is provisional; onMeasure sets the real width of one segment before every
        // measure pass.
        addView(thumb, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Width from the parent, height from the control.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ui.dp(heightDp),
        )
        paintPosition()
    }

    private fun innerSpan() = (width - paddingLeft - paddingRight).toFloat()

    private fun segment(): Float = innerSpan() / labels.size

    /**
     * Sets the thumb to one segment of the padded width before the children are measured, so the
     * thumb always matches a label. For example, 300 px wide with 3 px padding and three labels
     * gives (300 - 6) / 3 = 98 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        (thumb.layoutParams as LayoutParams).width =
            ((size - paddingLeft - paddingRight) / labels.size).coerceAtLeast(0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paintPosition()
    }

    /** Places the thumb and crossfades the ink from [position]; runs once per frame of the slide. */
    private fun paintPosition() {
        // The thumb already sits at the left padding, so the offset is position × segment alone.
        // With a 98 px segment, position 1.5 puts it 147 px in, halfway between the second and
        // third labels.
        thumb.translationX = position * segment()
        texts.forEachIndexed { index, label ->
            label.setTextColor(ColorUtils.blendARGB(off, onThumb, (1f - abs(position - index)).coerceIn(0f, 1f)))
            label.isSelected = index == selected
        }
    }

    /**
     * Changes the selection without calling onPick; only pick and the touch paths report a change.
     */
    fun select(index: Int, animate: Boolean = true) {
        val clamped = index.coerceIn(0, labels.size - 1)
        selected = clamped
        // Before layout, or without animation, there is no distance to animate across: land on it.
        if (!animate || width == 0) {
            animator?.cancel()
            position = clamped.toFloat()
            paintPosition()
        } else {
            slideTo(clamped.toFloat())
        }
    }

    private var animator: ValueAnimator? = null
    private var tracker: VelocityTracker? = null
    private var downX = 0f
    private var downPos = 0f
    private var dragging = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Cancels any running slide first, so a new target always starts from wherever the thumb is
     * now.
     */
    private fun slideTo(to: Float) {
        animator?.cancel()
        val from = position
        if (from == to) {
            paintPosition()
            return
        }
        // Time scales with the distance travelled, so a two-step hop lands later than an adjacent one.
        animator = ValueAnimator.ofFloat(from, to).apply {
            // Adjacent hop: 180 + 90 = 270 ms. Two segments: 360 ms, capped to 340. Snapping back
            // half a segment: 225 ms.
            duration = (180 + 90 * abs(to - from)).toLong().coerceAtMost(340)
            interpolator = PathInterpolator(0.3f, 0f, 0.1f, 1f)
            addUpdateListener {
                position = it.animatedValue as Float
                paintPosition()
            }
            start()
        }
    }

    private fun pick(index: Int) {
        // Read before select, because select overwrites selected.
        val moved = index != selected
        select(index)
        if (moved) onPick(index)
    }

    /** Moves one segment along, if there is one that way. */
    fun step(direction: Int) {
        val target = selected + direction
        // Out-of-range steps, such as going left from index 0, do nothing.
        if (target in labels.indices) pick(target)
    }

    /** Claims every touch, so taps and drags alike are handled by [onTouchEvent]. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    /**
     * Called for taps so accessibility and click handling see a click; the touch itself is handled
     * in onTouchEvent.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downPos = position
                dragging = false
                tracker?.recycle()
                tracker = VelocityTracker.obtain().also { it.addMovement(ev) }
                // Stops a slide mid-way, so a drag that starts during an animation continues from
                // the thumb's current spot.
                animator?.cancel()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(ev)
                val dx = ev.x - downX
                // Until the finger passes the touch slop, movement counts as a possible tap. Once
                // it passes, the parent is asked not to take the gesture away.
                if (!dragging && abs(dx) > slop) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging && segment() > 0f) {
                    // Dragging by one segment width moves position by 1. The segment() guard
                    // avoids dividing by zero before layout.
                    position = (downPos + dx / segment()).coerceIn(0f, (labels.size - 1).toFloat())
                    paintPosition()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                tracker?.addMovement(ev)
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.xVelocity ?: 0f
                tracker?.recycle()
                tracker = null
                // A flick carries it to the next segment the way it was thrown.
                val target = if (dragging) {
                    // A fling needs four times the platform's minimum fling velocity, in pixels
                    // per second, as set by computeCurrentVelocity(1000).
                    val flingSpeed = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
                    when {
                        // A fast throw to the right at position 1.2 goes to 2, and one to the left
                        // goes to 1. Slower releases round to the nearest, so 1.2 goes to 1.
                        velocity > flingSpeed -> kotlin.math.ceil(position).toInt()
                        velocity < -flingSpeed -> kotlin.math.floor(position).toInt()
                        else -> position.roundToInt()
                    }
                } else {
                    // A tap jumps straight to the segment under the finger.
                    ((ev.x - paddingLeft) / segment()).toInt()
                }.coerceIn(0, labels.size - 1)
                if (!dragging) performClick()
                dragging = false
                // When the target is unchanged, a drag that stopped between segments still slides
                // back onto the selected one.
                if (target != selected) pick(target) else slideTo(target.toFloat())
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                tracker?.recycle()
                tracker = null
                dragging = false
                // An interrupted gesture returns the thumb to the current selection and reports
                // nothing.
                slideTo(selected.toFloat())
                return true
            }
        }
        return true
    }
}
