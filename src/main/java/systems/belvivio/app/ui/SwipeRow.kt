/*
 * Lets the user drag one content view sideways to trigger a left or right action, with a colored
 * sheet and label drawn beneath it. onInterceptTouchEvent claims a gesture only once horizontal
 * travel clearly wins. onTouchEvent then moves the content through follow(), which also paints the
 * sheet. On release, an armed pull or a fast fling goes to commit(); otherwise settle() animates
 * the content back.
 */
package systems.belvivio.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import kotlin.math.abs
import kotlin.math.sign

/**
 * Swipe-to-act row: wraps a single [content] view, and once the user pans it sideways
 * past a threshold, reveals a colored sheet with a label underneath and triggers the
 * callback.
 *
 * Pulls past the threshold are dampened, partial pulls snap back, and the horizontal
 * axis has to clearly dominate before a drag starts so vertical scrolls win the race.
 */
class SwipeRow(
    context: Context,
    private val content: View,
    private val right: Spec?,
    private val left: Spec?,
    private val cornerDp: Float = 20f,
    private val onSwipe: (committedRightward: Boolean, row: SwipeRow) -> Unit,
) : FrameLayout(context) {

    /** Optional per-row gate — return false to suppress the drag entirely. Defaults to allow. */
    var allowed: () -> Boolean = { true }

    /**
     * One side's action: the sheet label and color, and whether a committed swipe slides the
     * content fully off (leaves) or snaps it back before the callback.
     */
    class Spec(val label: String, val color: Int, val leaves: Boolean)

    private var downX = 0f
    private var downY = 0f
    /**
     * True from the moment the interceptor claims the gesture until release or cancel;
     * while it is false, onTouchEvent only passes events on to the interceptor.
     */
    private var dragging = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = resources.displayMetrics.density
    private var velocity: VelocityTracker? = null
    /**
     * Whether the pull has reached THRESHOLD. Each flip fires one haptic tick, and being armed on
     * release commits.
     */
    private var armed = false

    /**
     * Sheet behind the content that holds both labels; it is hidden whenever the offset is zero.
     */
    private val under = FrameLayout(context)
    private val rightLabel = label(Gravity.START or Gravity.CENTER_VERTICAL)
    private val leftLabel = label(Gravity.END or Gravity.CENTER_VERTICAL)

    init {
        // Take over the content's margins so the row sits where the content did.
        val lp = content.layoutParams as? LinearLayout.LayoutParams
        // Only the top, start and end margins are copied, and the content then fills this frame.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            if (lp != null) {
                topMargin = lp.topMargin
                marginStart = lp.marginStart
                marginEnd = lp.marginEnd
            }
        }
        content.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        under.addView(rightLabel, LayoutParams(-1, -1))
        under.addView(leftLabel, LayoutParams(-1, -1))
        under.visibility = INVISIBLE
        // Added before the content so it draws underneath.
        addView(under, LayoutParams(-1, -1))
        addView(content)
        right?.let { rightLabel.text = it.label }
        left?.let { leftLabel.text = it.label }
    }

    private fun label(gravity: Int): TextView = TextView(context).apply {
        this.gravity = gravity
        textSize = 15f
        setTextColor(Color.WHITE)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        (28 * density).toInt().let { setPadding(it, 0, it, 0) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each gesture starts unclaimed and unarmed, and the previous gesture's tracker is
                // recycled before a new one is obtained.
                downX = ev.x; downY = ev.y; dragging = false; armed = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain().apply { addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocity?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Claims the drag only if the gate allows it, horizontal travel exceeds the slop
                // and is more than 1.6 times the vertical travel, and that side has a Spec. For
                // example, dx 30 and dy 20 fails because 30 is not above 32.
                if (!dragging && allowed() && abs(dx) > slop && abs(dx) > abs(dy) * 1.6f && spec(dx > 0) != null) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // Re-anchor at the slop boundary for the sign dx crossed, so follow()
                    // starts at 0 and the finger tracks 1:1 from there — no lurch.
                    downX = ev.x - if (dx > 0) slop else -slop
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Accepting ACTION_DOWN keeps the rest of the gesture coming here when no child took it,
        // and those events still go through the interceptor so the drag can be claimed.
        if (!dragging) return onInterceptTouchEvent(ev) || ev.actionMasked == MotionEvent.ACTION_DOWN
        velocity?.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val raw = ev.x - downX
                // Pulling toward a side with no Spec pins the content at zero.
                val dx = if (spec(raw > 0) == null) 0f else raw
                // With a width of 1000 the threshold is 350 px, so a 450 px pull is drawn at 100 ×
                // 0.6 + 350 = 410 px.
                val threshold = width * THRESHOLD
                // Past the threshold the row only moves at 60% of the finger.
                follow(if (abs(dx) > threshold) sign(dx) * ((abs(dx) - threshold) * 0.6f + threshold) else dx)
                // Armed is judged on the undamped finger distance, not the drawn offset.
                val now = abs(dx) >= threshold
                if (now != armed) {
                    armed = now
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Velocity comes out in pixels per second. A fling needs more than 1400 dp/s (2800
                // px/s at density 2) in the drag's direction, plus a pull beyond 15% of the width.
                velocity?.computeCurrentVelocity(1000)
                val vx = velocity?.xVelocity ?: 0f
                val dx = content.translationX
                // Velocity-based fling only fires if the finger is moving in the same
                // direction as the drag — a fling back toward the start shouldn't commit.
                val flingCommit = abs(vx) > 1400 * density && sign(vx) == sign(dx) && abs(dx) > width * 0.15f
                dragging = false
                velocity?.recycle(); velocity = null
                // Reads as (not armed and no fling) or zero offset: such releases snap back, and
                // any other release commits toward the side of the offset.
                if (!armed && !flingCommit || dx == 0f) settle() else commit(dx > 0)
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false; settle()
                velocity?.recycle(); velocity = null
            }
        }
        return true
    }

    private fun spec(toRight: Boolean): Spec? = if (toRight) right else left

    override fun onDetachedFromWindow() {
        velocity?.recycle()
        velocity = null
        super.onDetachedFromWindow()
    }

    /**
     * The row's current corner shape: the wrapped card's own shape appearance resolved
     * against its size, so the sheet keeps rounding exactly as the card does, every corner
     * included. Views that aren't card-backed fall back to [cornerDp] on every corner.
     */
    private fun corners(): FloatArray {
        // Depth-first search returning the first MaterialCardView at or below the view.
        fun cardOf(v: View): MaterialCardView? = when {
            v is MaterialCardView -> v
            v is ViewGroup -> (0 until v.childCount).asSequence()
                .mapNotNull { cardOf(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        val shape = cardOf(content)?.shapeAppearanceModel
        if (shape != null) {
            val rect = RectF(0f, 0f, content.width.toFloat(), content.height.toFloat())
            val tl = shape.topLeftCornerSize.getCornerSize(rect)
            val tr = shape.topRightCornerSize.getCornerSize(rect)
            val br = shape.bottomRightCornerSize.getCornerSize(rect)
            val bl = shape.bottomLeftCornerSize.getCornerSize(rect)
            // GradientDrawable takes x and y radii per corner, ordered top-left, top-right,
            // bottom-right, bottom-left.
            return floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
        }
        val r = cornerDp * density
        return FloatArray(8) { r }
    }

    private fun follow(dx: Float) {
        content.translationX = dx
        val s = spec(dx > 0)
        // At zero offset, or toward a side with no Spec, the sheet is hidden and nothing else
        // changes.
        if (dx == 0f || s == null) { under.visibility = INVISIBLE; return }
        under.visibility = VISIBLE
        // The sheet takes the action's color and rounds the way the card does.
        under.background = GradientDrawable().apply {
            setColor(s.color); cornerRadii = corners()
        }
        // Only the pulled side's label shows, and its alpha grows with distance, clamped to 0.3–1.
        // For example, half the threshold gives 0.5.
        rightLabel.visibility = if (dx > 0) VISIBLE else GONE
        leftLabel.visibility = if (dx < 0) VISIBLE else GONE
        (if (dx > 0) rightLabel else leftLabel).alpha =
            (abs(dx) / (width * THRESHOLD)).coerceIn(0.3f, 1f)
    }

    private fun commit(toRight: Boolean) {
        // Without a Spec the row just snaps back and there is no callback.
        val s = spec(toRight) ?: return settle()
        if (s.leaves) {
            // Slides a full width off, repainting the sheet each frame. onSwipe runs only after
            // this animation ends.
            content.animate()
                .translationX(if (toRight) width.toFloat() else -width.toFloat())
                .setDuration(200).setInterpolator(Ui.EASE)
                .setUpdateListener { follow(content.translationX) }
                .withEndAction { onSwipe(toRight, this) }
                .start()
        } else {
            // Starts the snap-back and calls onSwipe at once, without waiting for the animation.
            settle()
            onSwipe(toRight, this)
        }
    }

    /**
     * Returns the row to rest at once: cancels any slide, clears offset and alpha, hides the
     * sheet, and resets drag state.
     */
    fun reset() {
        content.animate().cancel()
        content.translationX = 0f
        content.alpha = 1f
        under.visibility = INVISIBLE
        dragging = false; armed = false
    }

    fun settle() {
        // Calls follow() each frame so the sheet shrinks with the content, and hides the sheet at
        // the end.
        content.animate().translationX(0f).setDuration(260).setInterpolator(Ui.EASE)
            .setUpdateListener { follow(content.translationX) }
            .withEndAction { under.visibility = INVISIBLE }
            .start()
    }

    companion object {
        /**
         * Fraction of the width a pull must reach to arm the commit and bring the label to full
         * opacity.
         */
        const val THRESHOLD = 0.35f
    }
}
