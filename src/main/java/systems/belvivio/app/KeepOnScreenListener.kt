/*
 * A one-shot pre-draw listener that scrolls so the view found for key ends up offset pixels below
 * the top of the scroll view.
 */
package systems.belvivio.app

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView

class KeepOnScreenListener(
    private val scroll: NestedScrollView,
    private val viewOf: (String) -> View?,
    private val key: String,
    private val activity: MainActivity,
    private val offset: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing itself first means it runs for one frame only.
        if (scroll.viewTreeObserver.isAlive) scroll.viewTreeObserver.removeOnPreDrawListener(this)
        val target = viewOf(key)?.takeIf { it.isAttachedToWindow } ?: return true
        // The result is clamped at zero, so a yInList of 40 with offset 100 scrolls to 0, not -60.
        val y = (activity.yInList(target) - offset).coerceAtLeast(0)
        if (y == scroll.scrollY) return true
        scroll.scrollTo(0, y)
        // Returning false cancels this draw, so the frame is redrawn at the new position.
        return false
    }
}
