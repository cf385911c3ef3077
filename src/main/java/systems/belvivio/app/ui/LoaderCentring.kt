/*
 * Centres a loading block on what the user currently sees of an enclosing scroller. attach posts
 * apply after every layout of the loader. apply finds the nearest ScrollView or NestedScrollView
 * ancestor and sums the loader's offset within the scroll content. It then sets minimumHeight and
 * top and bottom padding so the children sit around the viewport centre, falling back to
 * Gravity.CENTER without a usable scroller.
 */
package systems.belvivio.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Keeps the loading block centred in the viewport of its enclosing
 * [ScrollView]/[NestedScrollView]. The loader gets a `minimumHeight` filling the room
 * left below the scroll content, and a top padding that places its children around
 * the viewport's centre; the bottom padding is the original one, shrunk to what the
 * remaining height allows. Without such a scroller the loader is simply centred.
 */
internal class LoaderCentring(
    private val loader: LinearLayout,
    private val gap: Int,
) {
    /**
     * Captured before apply ever rewrites the padding, so the cap always starts from the original
     * value.
     */
    private val bottom = loader.paddingBottom

    fun attach() {
        // Posting defers changes out of the layout pass; since apply writes only differing values,
        // the relayout it causes ends in a no-op.
        loader.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            // Re-evaluate after this layout pass settles.
            view.post { apply() }
        }
    }

    private fun apply() {
        if (!loader.isLaidOut || loader.childCount == 0) return
        // The walk starts at the direct parent, so the nearest scroller wins.
        val scroller = generateSequence(loader.parent) { it.parent }
            .filterIsInstance<ViewGroup>()
            .firstOrNull { it is ScrollView || it is NestedScrollView }
        val viewport = scroller?.getChildAt(0)
        if (scroller == null || viewport == null || scroller.height == 0) {
            if (loader.gravity != Gravity.CENTER) loader.gravity = Gravity.CENTER
            return
        }
        // E.g. height 1000 with paddings 40 and 60 gives 900.
        val visible = scroller.height - scroller.paddingTop - scroller.paddingBottom
        val needed = loader.height
        // The second argument is the room left below the scroll content, negative when the content
        // overflows.
        val floor = centredHeight(needed, visible - viewport.height)
        // The loader's top within the scroll content, summed up its ancestor chain.
        var top = 0
        var node: View = loader
        while (node !== viewport) {
            top += node.top
            // If the chain breaks before the viewport, nothing is changed.
            node = node.parent as? View ?: return
        }
        // The span from the first child's top to the last child's bottom.
        val label = loader.getChildAt(0)
        val labelCentre = loader.getChildAt(loader.childCount - 1).bottom - label.top
        // The first argument is the viewport centre in loader coordinates: scrollY 200, visible
        // 900, top 300 give 350.
        val pad = loaderOffset(scroller.scrollY + visible / 2 - top, labelCentre, floor, gap)
        loader.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        if (loader.minimumHeight != floor) loader.minimumHeight = floor
        // The original bottom padding, capped by the room left below the children and
        // never negative.
        val bottomPadding = bottom.coerceAtMost(floor - pad - labelCentre).coerceAtLeast(0)
        if (loader.paddingTop != pad || loader.paddingBottom != bottomPadding) {
            loader.setPadding(loader.paddingLeft, pad, loader.paddingRight, bottomPadding)
        }
    }
}
