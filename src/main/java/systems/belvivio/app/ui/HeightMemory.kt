/*
 * Keeps a process-wide map from keys to the last positive measured height, guarded by locking on
 * the map, and uses it to animate a view's height from its remembered value to its newly measured
 * one. follow registers a layout listener that keeps recording heights. If a height is known and
 * animators are enabled, it then waits for the first pre-draw and runs a ValueAnimator on
 * layoutParams.height. The GROWING tag ties the two together: while it is set, the listener skips
 * recording, and the animation's end records the final height itself.
 */
package systems.belvivio.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import java.util.WeakHashMap
import kotlin.math.absoluteValue

/**
 * How tall each row's body last stood, so a body that appears eases open to it rather
 * than arriving as a jump.
 */
object HeightMemory {
    /**
     * Entries leave only through carry, so a key keeps its last height for as long as the object
     * lives.
     */
    private val heights = HashMap<String, Int>()

    /** The layout listener each view currently carries, so a rebind replaces it. */
    private val listeners = WeakHashMap<View, View.OnLayoutChangeListener>()

    /** Tag for a view a grow animation is driving, so layout changes during the grow are
     * not recorded as its height. */
    internal val GROWING = -1399354295

    /**
     * Zero or negative heights are ignored, so a collapsed or unmeasured view never replaces a
     * real height.
     */
    fun note(key: String, height: Int) = synchronized(heights) { if (height > 0) heights[key] = height }

    fun of(key: String): Int? = synchronized(heights) { heights[key] }

    /**
     * Moves a remembered height to a new key. Won't overwrite a height already stored
     * under the destination.
     */
    fun carry(from: String, to: String) = synchronized(heights) {
        // Nothing moves if the keys match or the destination already holds a height; the source
        // entry is removed only when it is carried.
        if (from != to && to !in heights) heights.remove(from)?.let { heights[to] = it }
    }

    /**
     * Records where the view settles, and eases it from the height it last stood at.
     */
    fun follow(view: View, key: String) {
        // Read before the listener is added, so the grow starts from the height recorded before
        // this bind. A grow still running from an earlier bind is ended first.
        (view.getTag(GROWING) as? Animator)?.cancel()
        val from = of(key)

        // Note before deciding whether to animate, so heights keep being recorded even
        // when animations are off.
        listeners.remove(view)?.let { view.removeOnLayoutChangeListener(it) }
        view.addOnLayoutChangeListener(View.OnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
            if (v.getTag(GROWING) == null) note(key, bottom - top)
        }.also { listeners[view] = it })

        // Nothing to grow from, or the system has animations turned off.
        if (from == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) return

        // Start the grow at the first draw, after layout has measured the real height.
        val observer = view.viewTreeObserver
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // A view detached since would hand out a new floating observer; a floating one
                // taken before attaching has been merged into the window's and is no longer alive.
                val vto = if (observer.isAlive) observer else view.viewTreeObserver
                if (vto.isAlive) vto.removeOnPreDrawListener(this)
                val to = view.height
                // Returning true lets this frame draw normally; changes of under 2 px are not
                // animated.
                if (to <= 0 || (to - from).absoluteValue < 2) return true
                val lp = view.layoutParams ?: return true
                // hold keeps whatever height the layout declared, so the view can return to it
                // when the grow ends.
                val hold = lp.height

                // Mark the view before its height changes, so the layout listener ignores
                // the animated heights.
                view.setTag(GROWING, true)

                // Reserve the height the view last stood at, so the animation is the only
                // thing that moves it.
                lp.height = from
                view.layoutParams = lp
                ValueAnimator.ofInt(from, to).apply {
                    duration = GROW_MS
                    // Starts gently and decelerates strongly into the final height.
                    interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)
                    view.setTag(GROWING, this)
                    addUpdateListener {
                        val p = view.layoutParams
                        p.height = it.animatedValue as Int
                        view.layoutParams = p
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Restore the original layout height rather than pinning the
                            // number it animated to.
                            val p = view.layoutParams
                            p.height = hold
                            view.layoutParams = p
                            view.setTag(GROWING, null)
                            // Recorded here because the layout listener skipped every height while
                            // GROWING was set.
                            note(key, to)
                        }
                    })
                }.start()
                // Returning false cancels this draw, because the view is still laid out at its
                // full height; the next pass draws it at the remembered height.
                return false
            }
        })
    }

    /** How long a grow takes. */
    const val GROW_MS = 300L
}
