/*
 * Builds loading-state views for screens assembled in code, and animates slot height changes. The
 * firstPaint helpers only pass their arguments on to the FirstPaint constructor; the progressive
 * form passes an empty step and 0L. reserve draws a bordered, rounded card of fixed height, and
 * reserveRows sizes one by measuring a sample row. settle and growFrom share the settling map, so
 * each new height animation on a slot cancels the one still running there. Every animation ends by
 * returning the slot to wrap_content.
 */
package systems.belvivio.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.ceil
import systems.belvivio.app.R

// Loading helpers for the imperative views:
//   • [firstPaint] / [firstPaintProgressive] — build the screen's [FirstPaint].
//   • [reserve] / [reserveRows] — a fixed-height box held where still-loading content will appear,
//     so loading never reflow-jumps.
//   • [settle] / [growFrom] — when a slot's content changes, its height animates from the old
//     value to the new one instead of snapping.

/** Heights (dp) from which a reserve's label is centred and drawn larger. */
const val RESERVE_TALL = 96

// The height animator currently running on each slot, so a newer one can cancel it.
private val settling = WeakHashMap<View, ValueAnimator>()

/**
 * Sums the two values and floors the result at zero, so current 40 with room -60 gives 0 rather
 * than -20.
 */
fun centredHeight(current: Int, room: Int): Int = (current + room).coerceAtLeast(0)

/** Builds the [FirstPaint] for [content] at [step], waiting on the [essentials]. */
fun Ui.firstPaint(
    content: View,
    step: String,
    vararg essentials: String,
    onPaint: (() -> Unit)? = null,
): FirstPaint = FirstPaint(this, content, step, essentials.toList(), onPaint)

/** Like [firstPaint], but with a [skeleton] view and no step. */
fun Ui.firstPaintProgressive(
    content: View,
    skeleton: View,
    vararg essentials: String,
    onPaint: (() -> Unit)? = null,
): FirstPaint = FirstPaint(this, content, "", essentials.toList(), onPaint, skeleton, 0L)

/**
 * A fixed-height ([height] dp) placeholder card. With a [label] it shows that text (a shimmering
 * one when [live]), centred and larger from [RESERVE_TALL] dp up; a running line sits along its top.
 */
fun Ui.reserve(height: Int, label: String? = null, live: Boolean = false): View {
    val box = FrameLayout(context)
    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height))
    params.topMargin = dp(12)
    box.layoutParams = params
    // Even with no label the box gets a content description, so accessibility services always have
    // text to announce.
    box.contentDescription = label ?: "En cours"
    val shape = GradientDrawable()
    shape.cornerRadius = dpf(12f)
    shape.setColor(color(R.color.surface))
    shape.setStroke(dp(1), color(R.color.divider))
    box.background = shape
    // Clipping to the outline of the rounded background keeps the full-width running line inside
    // the 12dp corners.
    box.clipToOutline = true
    if (label != null) {
        // A 96dp reserve counts as tall and gets its label centred at 13sp, while an 80dp one
        // keeps its label top-left at 12sp.
        val tall = height >= RESERVE_TALL
        val text: TextView
        if (live) {
            val shimmer = StatusShimmer(box.context, label, false)
            shimmer.typeface = sans
            shimmer.setTextColor(color(R.color.text_secondary))
            shimmer.gravity = Gravity.CENTER
            text = shimmer
        } else {
            text = body(label)
        }
        text.textSize = if (tall) 13f else 12f
        text.setPadding(dp(12), dp(10), dp(12), dp(10))
        box.addView(
            text,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (tall) Gravity.CENTER else Gravity.TOP or Gravity.START,
            ),
        )
    }
    // Added after the label because FrameLayout draws children in order, so the line sits on top
    // of any text along the top edge.
    box.addView(
        RunningLine(box.context),
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2), Gravity.TOP),
    )
    return box
}

/** A [reserve] as tall as [count] (clamped to 1..[cap]) rows shaped like [sample] at [widthPx]. */
fun Ui.reserveRows(
    sample: View,
    count: Int,
    cap: Int = 6,
    label: String? = null,
    widthPx: Int = context.resources.displayMetrics.widthPixels - dp(40),
): View {
    // A count of 0 still reserves one row, and a count of 10 stops at the default cap of 6. Worked
    // example for rowsHeightDp: a 150px sample, 3 rows and density 2.5 give (450 + 2 × 2.5) / 2.5
    // = 182dp, where each 1dp gap is density pixels.
    val rows = count.coerceIn(1, cap)
    return reserve(
        rowsHeightDp(measuredHeight(sample, widthPx), rows, context.resources.displayMetrics.density),
        label,
    )
}

/** Measures [view] at exactly [widthPx] wide with unbounded height and returns its height. */
fun measuredHeight(view: View, widthPx: Int): Int {
    // Coercing to at least 1 keeps the exact width spec positive, and the UNSPECIFIED height lets
    // the view report its natural height.
    view.measure(
        View.MeasureSpec.makeMeasureSpec(widthPx.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    return view.measuredHeight
}

/** Height in dp of [rows] rows of [rowPx] pixels with a 1dp gap between them. */
fun rowsHeightDp(rowPx: Int, rows: Int, density: Float): Int =
    ceil((rowPx * rows + (rows - 1).coerceAtLeast(0) * density) / density).toInt()

/** Rebuilds [slot] with [build] and animates its height from the old value to the new one. */
fun Ui.settle(slot: ViewGroup, duration: Long = 200L, build: (ViewGroup) -> Unit) {
    // Read before the rebuild, and the old height stays on the view until the next layout pass, so
    // it is a valid starting point for the animation.
    val before = slot.height
    slot.removeAllViews()
    build(slot)
    growFrom(slot, before, duration)
}

/** Animates [slot]'s height from [before] to its measured height, then leaves it at wrap_content. */
fun Ui.growFrom(slot: ViewGroup, before: Int, duration: Long = 200L) {
    val lp = slot.layoutParams ?: return
    // Skips when there is nothing to measure against: a slot that is not yet laid out or is zero
    // wide, or one that was empty and still is.
    if (!slot.isLaidOut || slot.width == 0 || (before <= 0 && slot.childCount == 0)) return
    slot.measure(
        View.MeasureSpec.makeMeasureSpec(slot.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    // An emptied slot animates to 0 rather than to whatever height its padding alone would
    // measure.
    val after = if (slot.childCount != 0) slot.measuredHeight else 0
    if (after == before) return
    // Cancelling an animator runs its end listener, which puts the shared params back to
    // wrap_content. The new animation then takes over from the given starting height.
    settling[slot]?.cancel()
    settling[slot] = ValueAnimator.ofInt(before, after).apply {
        setDuration(duration)
        interpolator = Ui.EASE
        addUpdateListener {
            // Assigning the params back to the slot requests a layout, so each frame resizes the
            // slot.
            lp.height = it.animatedValue as Int
            slot.layoutParams = lp
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Ends at wrap_content instead of the fixed final number, so later content changes
                // resize the slot by themselves.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                slot.layoutParams = lp
                if (settling[slot] === animation) settling.remove(slot)
            }
        })
        start()
    }
}

/** [Ui.firstPaint] for callers that hand the Ui over. */
@JvmName("firstPaintFor")
fun firstPaint(ui: Ui, content: View, step: String, vararg essentials: String, onPaint: (() -> Unit)? = null): FirstPaint =
    FirstPaint(ui, content, step, essentials.toList(), onPaint)

/** [Ui.firstPaint] with the [essentials] in an array. */
@JvmName("firstPaintOf")
fun firstPaint(ui: Ui, content: View, step: String, essentials: Array<String>, onPaint: (() -> Unit)? = null): FirstPaint =
    FirstPaint(ui, content, step, essentials.toList(), onPaint)

/** [Ui.firstPaint] with the [essentials] in an array. */
@JvmName("firstPaintArray")
fun Ui.firstPaint(content: View, step: String, essentials: Array<String>, onPaint: (() -> Unit)? = null): FirstPaint =
    FirstPaint(this, content, step, essentials.toList(), onPaint)

/**
 * A screen's first drawing: until each of the [essentials] is [ready], [content] holds a
 * placeholder, the [skeleton] at once or, after [delay] ms, a reserve saying [step]. When the
 * last one is ready, or after [WAIT_MS] at the latest, the placeholder goes, [missingAtPaint]
 * keeps the ones still missing and [onPaint] runs.
 */
class FirstPaint(
    private val ui: Ui,
    private val content: View,
    private val step: String,
    essentials: List<String>,
    private val onPaint: (() -> Unit)? = null,
    skeleton: View? = null,
    delay: Long = DELAY_MS,
) {
    private val waiting = essentials.toMutableSet()
    private var placeholder: View? = null

    /** True once painted. */
    var painted = false
        private set

    /** The essentials not ready when the paint happened. */
    var missingAtPaint: Set<String> = emptySet()
        private set

    init {
        if (waiting.isEmpty()) {
            content.post { paint() }
        } else {
            if (skeleton != null) hold(skeleton) else content.postDelayed({ if (!painted) hold(ui.reserve(RESERVE_TALL, step, live = true)) }, delay)
            content.postDelayed({ paint() }, WAIT_MS)
        }
    }

    private fun hold(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        (content as? ViewGroup)?.addView(view)
        placeholder = view
    }

    /** [key] has arrived; the paint happens with the last one. */
    fun ready(key: String) {
        waiting.remove(key)
        if (waiting.isEmpty()) paint()
    }

    private fun paint() {
        if (painted) return
        painted = true
        missingAtPaint = waiting.toSet()
        placeholder?.let { (it.parent as? ViewGroup)?.removeView(it) }
        placeholder = null
        onPaint?.invoke()
    }

    companion object {
        /** The placeholder shows only for a wait longer than this. */
        const val DELAY_MS = 150L
        /** The longest the first drawing waits for its essentials. */
        const val WAIT_MS = 8_000L
    }
}
