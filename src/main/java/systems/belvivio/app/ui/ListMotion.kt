/*
 * Animates list elements by changing their real layout geometry, so the siblings reflow around
 * them. run records each step's starting height, top margin and top padding. It then drives one
 * 0-to-1 animator that interpolates every step through at, and finish forces the exact end state,
 * hides leaving views and calls the callback. close instead snaps the layout at once, then on the
 * next pre-draw slides the displaced children back from their old positions with translationY
 * while bitmaps of the leaving views fade in the overlay. grow opens one view from zero to its
 * measured height.
 */
package systems.belvivio.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Shared geometry motion for inline lists. Each step animates a view's layout
 * geometry (height, top margin, top padding), so the real layout reflows the
 * siblings around it: a growing element opens space for whatever comes after, a
 * shrinking one closes back up.
 */
internal object ListMotion {

    const val SLIDE_MS = 200L
    /**
     * Every animator in this object uses this duration: run, close and grow alike.
     */
    const val CLOSE_MS = 260L

    /** One animated target geometry for a single view. Each field is optional so a
     * caller gives only what it changes. */
    class Step(
        val view: View,
        /** Target `layoutParams.height`. */
        val height: Int? = null,
        /** Target `topMargin`. */
        val topMargin: Int? = null,
        /** Target `paddingTop`. */
        val paddingTop: Int? = null,
        /** The view is an element LEAVING: fade it out over the first half and leave it
         * hidden (`visibility = GONE`) at the end. */
        val leaves: Boolean = false,
    )

    /**
     * Interpolate a single geometry property at fraction [t]. Both endpoints are
     * exact: at `t <= 0` the original value, at `t >= 1` the target.
     */
    fun at(from: Int, to: Int, t: Float): Int = when {
        /**
         * Clamping both ends keeps out-of-range fractions from extrapolating; at(10, 50, 0.5f)
         * gives 30, while at(10, 50, 1.2f) gives exactly 50.
         */
        t <= 0f -> from
        t >= 1f -> to
        else -> Math.round(from + (to - from) * t)
    }

    /** The geometry of a step's view captured before anything is changed. */
    private class Start(
        val step: Step,
        val height: Int,
        val margin: Int,
        val padding: Int,
    )

    /**
     * Animate [steps] together (where [animate]; otherwise snap) and run [then] at the
     * end.
     */
    fun run(steps: List<Step>, animate: Boolean, then: () -> Unit) {
        /**
         * Start values are read once, before anything changes, so every frame interpolates from
         * the true origin; the height comes from the view's laid-out height, and a view without
         * margin params counts as margin 0.
         */
        val starts = steps.map { step ->
            Start(
                step,
                step.view.height,
                (step.view.layoutParams as? ViewGroup.MarginLayoutParams)
                    ?.topMargin ?: 0,
                step.view.paddingTop,
            )
        }
        /**
         * Even without an animator, finish runs, so the end geometry, GONE on leaving views and
         * the callback happen exactly once either way.
         */
        if (!animate || steps.isEmpty()) {
            finish(starts, then)
            return
        }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CLOSE_MS
            interpolator = Ui.EASE
            addUpdateListener { applyFraction(starts, it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                // ValueAnimator also calls onAnimationEnd after a cancel, so the end state and
                // callback are still applied.
                override fun onAnimationEnd(animation: Animator) = finish(starts, then)
            })
            start()
        }
    }

    private fun applyFraction(starts: List<*>, f: Float) {
        starts.forEach { entry ->
            val s = entry as Start
            val view = s.step.view
            // A view without layout params is skipped whole, padding and alpha included.
            val lp = view.layoutParams ?: return@forEach
            var layoutChanged = false
            s.step.height?.let {
                val h = at(s.height, it, f)
                if (lp.height != h) { lp.height = h; layoutChanged = true }
            }
            s.step.topMargin?.let { target ->
                val mlp = lp as? ViewGroup.MarginLayoutParams ?: return@let
                val m = at(s.margin, target, f)
                if (mlp.topMargin != m) { mlp.topMargin = m; layoutChanged = true }
            }
            // Reassigning layoutParams requests a layout, so it happens only when a height or
            // margin actually changed pixel value.
            if (layoutChanged) view.layoutParams = lp
            s.step.paddingTop?.let { target ->
                val p = at(s.padding, target, f)
                if (view.paddingTop != p) {
                    view.setPadding(view.paddingLeft, p, view.paddingRight, view.paddingBottom)
                }
            }
            // At f = 0.25 alpha is 0.5, and from f = 0.5 on it stays 0 while the space keeps
            // closing.
            if (s.step.leaves) {
                // Fade over the first half.
                view.alpha = (1f - f * 2f).coerceIn(0f, 1f)
            }
        }
    }

    /**
     * Force the end state exactly, hide the leaving views and run [then].
     */
    private fun finish(starts: List<*>, then: () -> Unit) {
        // At f = 1, at returns each target exactly, so rounding never leaves the end geometry a
        // pixel off.
        applyFraction(starts, 1f)
        // GONE comes after the geometry, so the view drops out of layout with its space already
        // closed.
        starts.forEach { if ((it as Start).step.leaves) it.step.view.visibility = View.GONE }
        then()
    }

    /**
     * Collapse [steps]: snap them to their end state, then replay the move of every
     * shifted child of [parent] as a `translationY` animation back into its new slot,
     * while bitmaps of the leaving views fade out in the parent's overlay. [then] runs
     * when that animation ends or is cancelled.
     */
    fun close(
        parent: ViewGroup,
        steps: List<Step>,
        animate: Boolean,
        then: () -> Unit,
    ) {
        // Without a window no pre-draw pass would start the replay, so this falls back to an
        // instant snap through run.
        if (!animate || steps.isEmpty() || !parent.isAttachedToWindow) {
            run(steps, false, then)
            return
        }

        // The visible children and their top before the change, translation included.
        val oldTops = HashMap<View, Int>()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Adding translationY records where a child currently appears, so one still sliding
            // from an earlier close starts from its visible spot.
            if (child.visibility == View.VISIBLE) oldTops[child] = child.top + child.translationY.toInt()
        }

        // Ghosts: a bitmap of each visible LEAVING view, drawn in the parent's overlay.
        val ghosts = ArrayList<BitmapDrawable>()
        for (step in steps) {
            val v = step.view
            var ghost: BitmapDrawable? = null
            // A ghost needs a view that is actually drawn, unshifted sideways and a direct child
            // of parent, because its bounds reuse the view's left/top in parent coordinates.
            if (step.leaves && v.visibility == View.VISIBLE && v.width > 0 && v.height > 0
                && v.alpha > 0f && v.translationX == 0f && v.parent === parent
            ) {
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                ghost = BitmapDrawable(parent.resources, bmp)
                ghost.setBounds(v.left, v.top, v.right, v.bottom)
                // The captured alpha scales to 0..255, e.g. 0.5 gives 127.
                ghost.alpha = (v.alpha * 255).toInt()
                parent.overlay.add(ghost)
            }
            if (ghost != null) ghosts.add(ghost)
        }

        // complete can be reached from both cancel and end, and this flag keeps the reset and then
        // from running twice.
        var done = false
        fun complete(moved: Collection<View>) {
            if (done) return
            done = true
            for (child in moved) child.translationY = 0f
            for (ghost in ghosts) {
                parent.overlay.remove(ghost)
                // Bitmaps are recycled only after leaving the overlay, so nothing draws a recycled
                // bitmap.
                ghost.bitmap.recycle()
            }
            then()
        }

        // Snap to the end state now with an empty callback; then is held back for complete once
        // the slide finishes.
        run(steps, false) {}

        fun go() {
            val moves = ArrayList<Pair<View, Float>>()
            for ((child, oldTop) in oldTops) {
                // A child that sat at 300 and now lays out at 180 gets dy = 120: it starts drawn
                // 120 lower and slides up to 0.
                val dy = oldTop - child.top
                // Children that did not move, became hidden, or left parent are not animated.
                if (dy != 0 && child.visibility == View.VISIBLE && child.parent === parent) {
                    moves.add(child to dy.toFloat())
                }
            }
            // Set during pre-draw, so the first drawn frame already shows the children at their
            // old positions rather than flashing in the new ones.
            for ((child, dy) in moves) child.translationY = dy.toFloat()
            val startAlphas = ghosts.map { it.alpha }
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = CLOSE_MS
                interpolator = Ui.EASE
                addUpdateListener {
                    val t = it.animatedValue as Float
                    for ((child, dy) in moves) child.translationY = dy * (1f - t)
                    // Each ghost fades from its captured alpha: full at t = 0, half at t = 0.25, 0 from t = 0.5.
                    val fade = (1f - t * 2f).coerceIn(0f, 1f)
                    ghosts.forEachIndexed { i, ghost -> ghost.alpha = (startAlphas[i] * fade).toInt() }
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = complete(moves.map { it.first })
                    override fun onAnimationCancel(animation: Animator) = complete(moves.map { it.first })
                })
                start()
            }
        }

        // Replay on the next pre-draw, once the children sit in their new slots.
        val observer = parent.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so the replay runs once; removing from a dead
                // observer would throw. A parent detached since would hand out a new floating
                // observer; a floating one taken before attaching has been merged into the window's.
                val vto = if (observer.isAlive) observer else parent.viewTreeObserver
                if (vto.isAlive) vto.removeOnPreDrawListener(this)
                go()
                // True lets this frame draw, already with the translations go set.
                return true
            }
        })
        // Forces a draw pass, so the pre-draw listener fires even if nothing else requests one.
        parent.invalidate()
    }

    /**
     * Open [view] from zero height to the height it measures at [width], fading it in
     * over the later part of the same curve [run] uses.
     */
    fun grow(view: View, width: Int, animate: Boolean) {
        val lp = view.layoutParams ?: return
        // Without params, animation or a positive width the view keeps its current height and
        // alpha.
        if (!animate || width <= 0) return
        // Measure at the given width to find the height to open to.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // A view that measures 0 tall is left as it is.
        val full = view.measuredHeight.takeIf { it > 0 } ?: return
        // Restored in onAnimationEnd to the height the layout params held before.
        val finalHeight = lp.height
        lp.height = 0
        view.layoutParams = lp
        view.alpha = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CLOSE_MS
            interpolator = Ui.EASE
            addUpdateListener {
                val t = it.animatedValue as Float
                lp.height = at(0, full, t)
                view.layoutParams = lp
                // Alpha stays 0 until t = 0.4 and reaches 1 at t = 1; t = 0.7 gives 0.5.
                view.alpha = ((t - 0.4f) / 0.6f).coerceIn(0f, 1f)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Putting back the earlier height (for instance WRAP_CONTENT) lets the view
                    // follow its content afterwards instead of staying at the measured pixels.
                    lp.height = finalHeight
                    view.layoutParams = lp
                    view.alpha = 1f
                }
            })
            start()
        }
    }
}
