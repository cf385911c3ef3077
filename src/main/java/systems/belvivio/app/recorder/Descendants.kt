/*
 * Lazily walks a view tree depth-first, yielding each view before its children and recursing into
 * every ViewGroup.
 */
package systems.belvivio.app.recorder

import android.view.View
import android.view.ViewGroup

// La vue elle-même puis toutes ses descendantes, en profondeur.
internal fun TranscriptActivity.descendants(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(descendants(root.getChildAt(i)))
}
