/*
 * A one-shot pre-draw listener that scrolls sv by shift pixels just before the next draw, then
 * removes itself.
 */
package systems.belvivio.app

import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView

class KeepShiftListener(private val sv: NestedScrollView, private val shift: Int) :
    ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (sv.viewTreeObserver.isAlive) sv.viewTreeObserver.removeOnPreDrawListener(this)
        sv.scrollBy(0, shift)
        return true
    }
}
