/*
 * Lets several callers observe one NestedScrollView's scroll offset. The first add creates a Fan,
 * stores it in the view's tag under R.id.scrollEvents and installs it as the scroll listener;
 * later adds find it through that tag. Each change passes the new and old vertical offsets to
 * every listener in the order they were added.
 */
package systems.belvivio.app.ui

import androidx.core.widget.NestedScrollView
import systems.belvivio.app.R

/**
 * Many observers of one scroll position, over the one listener the view
 * holds. The view's [NestedScrollView.setOnScrollChangeListener] is a
 * single slot: with two observers installing into it, whichever installed
 * first would stop working, in silence.
 *
 * This keeps the slot occupied and fans out to whoever has asked.
 */
object ScrollEvents {
    fun interface Listener {
        /**
         * Only vertical offsets are passed on; the horizontal ones are dropped.
         */
        fun onScroll(y: Int, oldY: Int)
    }

    private class Fan : NestedScrollView.OnScrollChangeListener {
        val listeners = mutableListOf<Listener>()
        override fun onScrollChange(v: NestedScrollView, x: Int, y: Int, ox: Int, oy: Int) {
            // A listener may unsubscribe from inside its own callback, so
            // iterate over a copy.
            listeners.toList().forEach { it.onScroll(y, oy) }
        }
    }

    private fun fan(scroll: NestedScrollView): Fan =
        scroll.getTag(R.id.scrollEvents) as? Fan ?: Fan().also {
            scroll.setTag(R.id.scrollEvents, it)
            scroll.setOnScrollChangeListener(it)
        }

    fun add(scroll: NestedScrollView, listener: Listener) {
        // Adding the same listener twice makes it run twice per change; remove drops only the
        // first occurrence.
        fan(scroll).listeners.add(listener)
    }

    /**
     * Never creates a Fan, so removing from a view that never had an add does nothing.
     */
    fun remove(scroll: NestedScrollView, listener: Listener) {
        (scroll.getTag(R.id.scrollEvents) as? Fan)?.listeners?.remove(listener)
    }
}
