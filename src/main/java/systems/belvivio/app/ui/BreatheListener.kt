/*
 * Cancels the held animator when its view is detached from the window, so it does not keep running
 * after detach.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.view.View

private class BreatheListener(private val animator: ValueAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit
    override fun onViewDetachedFromWindow(v: View) { animator.cancel() }
}
