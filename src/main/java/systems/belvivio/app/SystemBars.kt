/*
 * Applies window insets for edge-to-edge layouts: it pads views by the bars, sizes a status scrim,
 * and measures how far the bars overlap a view. pad and statusScrim install inset listeners, then
 * request insets right away or once the view attaches. overlap gathers window bounds, window size
 * and inset values and passes them to clip. cssScript turns the resulting edges into CSS
 * variables.
 */
package systems.belvivio.app

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import kotlin.math.max

/**
 * Window-inset helpers for edge-to-edge layouts.
 */
object SystemBars {
    /**
     * System bars plus display cutouts, so content under a notch/display hole is
     * inset instead of clipped.
     */
    val TYPES: Int = WindowInsetsCompat.Type.systemBars() or
        /**
         * Used by every method here, so cutouts count as bars everywhere.
         */
        WindowInsetsCompat.Type.displayCutout()

    /**
     * Inset [view]'s padding for the system bars. [top]/[bottom]/[sides] select
     * which edges follow the bars; defaults pad horizontally only.
     *
     * [clip] mirrors `clipToPadding`: pass false to turn it off so scrolling
     * children can pass under the padding. [ime] adds the keyboard to the bars.
     */
    fun pad(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        sides: Boolean = true,
        clip: Boolean = true,
        ime: Boolean = false,
    ) {
        // The original padding is captured once, so repeated inset passes add to it and never pile
        // up.
        val base = Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // clipToPadding is only ever switched off here, never switched back on.
        if (!clip && view is ViewGroup) view.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(if (ime) TYPES or WindowInsetsCompat.Type.ime() else TYPES)
            v.setPadding(
                base.left + if (sides) bars.left else 0,
                base.top + if (top) bars.top else 0,
                base.right + if (sides) bars.right else 0,
                base.bottom + if (bottom) bars.bottom else 0,
            )
            // Returning the insets unconsumed leaves them available to child views.
            insets
        }
        // Insets are dispatched only to attached views. Pull them if we already
        // are; otherwise request them once attached.
        if (view.isAttachedToWindow) ViewCompat.requestApplyInsets(view) else
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself, so insets are requested once on the first
                    // attach only.
                    view.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(v)
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
    }

    /**
     * Make [view] a status-bar scrim: fill it with [color] and, each time insets
     * change, set its height to the top inset.
     */
    fun statusScrim(view: View, color: Int) {
        view.setBackgroundColor(color)
        view.isClickable = false
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val h = insets.getInsets(TYPES).top
            // layoutParams is reassigned only when the height changes, so an unchanged inset pass
            // triggers no new layout.
            if (v.layoutParams.height != h) {
                v.layoutParams = v.layoutParams.also { it.height = h }
            }
            insets
        }
        if (view.isAttachedToWindow) ViewCompat.requestApplyInsets(view) else
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    view.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(v)
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
    }

    /**
     * The per-edge overlap of [view] with the system bars: how far the bars
     * reach into the view's left/top/right/bottom, in px. All zero while the
     * view has no root window insets.
     */
    fun overlap(view: View): Edges {
        val root = ViewCompat.getRootWindowInsets(view) ?: return Edges()
        val bars = root.getInsets(TYPES)
        val rootView = view.rootView
        val loc = IntArray(2)
        // Window coordinates match the space the root insets are measured in.
        view.getLocationInWindow(loc)
        return clip(
            Edges(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height),
            rootView.width, rootView.height,
            Edges(bars.left, bars.top, bars.right, bars.bottom),
        )
    }

    /**
     * Overlap of window-relative [bounds] with the [bars] insets of a
     * [width]×[height] window, each edge clamped to the bounds' extent.
     */
    fun clip(bounds: Edges, width: Int, height: Int, bars: Edges): Edges {
        // Negative widths or heights clamp to 0, so an empty view reports no overlap.
        val w = max(0, bounds.right - bounds.left)
        val h = max(0, bounds.bottom - bounds.top)
        // Example: a 1080×2400 window with a top bar of 100 and a bottom bar of 150, and a view
        // spanning y 50..2400. That gives top 100−50=50, bottom 2400−(2400−150)=150, and left and
        // right 0. A view starting at y 300 gets −200, which clamps to 0.
        return Edges(
            (bars.left - bounds.left).coerceIn(0, w),
            (bars.top - bounds.top).coerceIn(0, h),
            (bounds.right - (width - bars.right)).coerceIn(0, w),
            (bounds.bottom - (height - bars.bottom)).coerceIn(0, h),
        )
    }

    /**
     * Script that publishes [edges] as `--safe-*` CSS variables on the document
     * element, converted from device px to CSS px by [density].
     */
    fun cssScript(edges: Edges, density: Float): String {
        // Density is floored at 0.1 so the division cannot fail, and Locale.US forces a "."
        // decimal point. For example, 72 px at density 2.75 gives "26.2px".
        fun css(px: Int): String = "%.1fpx".format(Locale.US, px / max(density, 0.1f))
        // Appends one setProperty statement per edge, in the order top, right, bottom, left, and
        // ends the script with "})();".
        return L.t(R.string.system_bars_function_var_e_document_documentelement) +
            listOf("top" to edges.top, "right" to edges.right,
                "bottom" to edges.bottom, "left" to edges.left)
                .joinToString("") { (name, px) ->
                    "e.style.setProperty('--safe-$name','${css(px)}');"
                } + "})();"
    }

    /** Per-edge amounts, in px. */
    data class Edges(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)
}
