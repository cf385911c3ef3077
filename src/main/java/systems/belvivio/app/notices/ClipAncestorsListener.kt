/*
 * When attached, the listener turns off child and padding clipping on up to two ancestors, and on
 * detach leaves them as they are.
 */
package systems.belvivio.app.notices

import android.view.View
import android.view.ViewGroup

// Lets the view draw outside its parent and grandparent.
internal class ClipAncestorsListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        var p = v.parent as? ViewGroup
        // Once an ancestor is not a ViewGroup, p becomes null and the remaining steps do nothing.
        repeat(2) {
            p?.clipChildren = false
            p?.clipToPadding = false
            p = p?.parent as? ViewGroup
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
