/*
 * Wraps a callback as an animator listener; only onAnimationEnd is overridden, and the other
 * callbacks keep the adapter's empty defaults.
 */
package systems.belvivio.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Runs [run] when the animation ends; a cancelled animator also reports its
 * end, so this covers both.
 */
class EndOrCancelListener(
    private val run: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = run()
}
