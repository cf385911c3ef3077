/*
 * Highlights a row in a scrolling container and scrolls it so it sits a fixed distance below the
 * scroller's top. on colours the row and places it in a posted call, and can keep re-placing it on
 * each global layout until a deadline passes, the user scrolls or the scroller detaches. placeRow
 * and that listener share a one-element array that holds the last landing position. flash lays a
 * translucent foreground, scrolls the same way, then fades it and clears it. clearFlash compares
 * drawable identity, so overlapping flashes on one row never clear each other's highlight. marked
 * reads the tag that both paths stamp.
 */
package systems.belvivio.app.ui

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import systems.belvivio.app.R

/**
 * **Focus highlight** — a row a jump lands on gets highlighted and scrolled to [TOP_DP] below the top
 * of its scroller. [flash] is the one-shot: it holds the highlight, fades it and clears itself.
 *
 * [on] marks the row without clearing it and, with `settle`, keeps re-placing it while rows load
 * around it.
 */
object Focus {
    /** How long the flash stays at full strength before fading, and how long the fade takes. */
    const val FLASH_HOLD_MS = 900L
    const val FLASH_FADE_MS = 600L
    /** Tag value stamped on a highlighted row. */
    const val MARK = "focus-on"
    /** Distance from the top edge of the scroller at which the row is placed. */
    const val TOP_DP = 120
    /** How long a settling [on] keeps re-placing the row before it gives up. */
    const val SETTLE_MS = 4000L

    /**
     * Highlight the row and scroll it to [TOP_DP] below the top of [scroll]. When [settle], keep
     * re-placing it on each layout until the user scrolls, the scroller detaches, or [SETTLE_MS] pass.
     */
    fun on(row: View, scroll: ViewGroup, ui: Ui, settle: Boolean = false) {
        // A shaped card (GradientDrawable background) gets a translucent foreground so its shape
        // stays; any other row gets a plain background colour.
        val flash = ui.color(R.color.brand_primary_container)
        // An alpha of 110 out of 255 keeps the row's content readable under the colour.
        if (row.background is GradientDrawable) row.foreground = ColorDrawable(flash).apply { alpha = 110 }
        else row.setBackgroundColor(flash)
        row.setTag(R.id.focus_mark, MARK)
        // A one-element array shared by the posted placement and the layout listener. -1 means
        // nothing has been placed yet, so the listener cannot mistake the state before the first
        // landing for drift.
        val target = IntArray(1) { -1 }
        // Place the row once it has been laid out.
        row.post { placeRow(row, scroll, target, ui) }
        if (!settle) return
        // Re-place the row whenever layout changes (rows loading above it shift it); stop once the
        // scroll position drifted from the landed value (the user scrolled), the deadline passed,
        // or the scroller is detached.
        val deadline = SystemClock.uptimeMillis() + SETTLE_MS
        var observer = scroll.viewTreeObserver
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // An attached scroller hands out the observer this listener sits on; once
                        // detached it would hand out a new floating one instead.
                        if (scroll.isAttachedToWindow) observer = scroll.viewTreeObserver
                        // && binds tighter than ||, so drift only counts once a landing has been
                        // recorded.
                        if (target[0] >= 0 && scroll.scrollY != target[0] || SystemClock.uptimeMillis() > deadline ||
                            !scroll.isAttachedToWindow
                        ) {
                            // Removing a listener from a ViewTreeObserver that is no longer alive
                            // throws, hence the isAlive check.
                            val vto = if (observer.isAlive) observer else scroll.viewTreeObserver
                            if (vto.isAlive) vto.removeOnGlobalLayoutListener(this)
                            return
                        }
                        placeRow(row, scroll, target, ui)
                    }
                })
    }

    /** Scroll [scroll] so [row] sits [TOP_DP] below its top, and record the landing in [target]. */
    private fun placeRow(row: View, scroll: ViewGroup, target: IntArray, ui: Ui) {
        if (!row.isAttachedToWindow || row.height == 0) return // not laid out or detached
        val loc = IntArray(2); row.getLocationInWindow(loc)
        val scrollLoc = IntArray(2); scroll.getLocationInWindow(scrollLoc)
        // The row's window y minus the scroller's window y is the row's offset in the visible
        // area, and adding scrollY turns it into a content position. With scrollY 0, the row at
        // 900, the scroller at 100 and TOP_DP at density 2 (240px), the target is 560. The result
        // is floored at 0 for rows near the top.
        target[0] = (scroll.scrollY + loc[1] - scrollLoc[1] - ui.dp(TOP_DP)).coerceAtLeast(0)
        scroll.scrollTo(0, target[0])
        // Without this reread, a scroller that cannot reach the computed value would differ from
        // target on the next layout, and settling would stop at once.
        target[0] = scroll.scrollY // the clamped landing — the "user scrolled" baseline
    }

    /** Highlight [row], scroll it into place, hold for [FLASH_HOLD_MS], then fade over [FLASH_FADE_MS] and clear. */
    fun flash(row: View, scroll: ViewGroup, ui: Ui) {
        val flash = ColorDrawable(ui.color(R.color.brand_primary_container)).apply { alpha = 110 }
        row.foreground = flash
        row.setTag(R.id.focus_mark, MARK)
        // Scroll the row to the same place `on` aims for.
        row.post {
            // The row may have been removed between the post and this run.
            if (!row.isAttachedToWindow) return@post
            val loc = IntArray(2); row.getLocationInWindow(loc)
            val scrollLoc = IntArray(2); scroll.getLocationInWindow(scrollLoc)
            scroll.scrollTo(0, (scroll.scrollY + loc[1] - scrollLoc[1] - ui.dp(TOP_DP)).coerceAtLeast(0))
        }
        // Animations off: skip the fade and clear after the same total time.
        if (!Ui.animates(row.context)) {
            // Waits 1500 ms in all, the same as the hold plus the fade.
            row.postDelayed({ clearFlash(row, flash) }, FLASH_HOLD_MS + FLASH_FADE_MS)
            return
        }
        // Hold at full strength, then fade and clear.
        row.postDelayed({
            // If another foreground replaced this one during the hold, the fade is skipped and
            // that foreground is left alone.
            if (row.foreground !== flash) return@postDelayed
            ValueAnimator.ofInt(110, 0).apply {
                duration = FLASH_FADE_MS
                interpolator = Ui.EASE
                // invalidate asks the row to redraw with the new alpha on every frame.
                addUpdateListener { flash.alpha = it.animatedValue as Int; row.invalidate() }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(a: android.animation.Animator) { clearFlash(row, flash) }
                })
                start()
            }
        }, FLASH_HOLD_MS)
    }

    /** Strip the highlight only while [flash] is still the row's foreground: a newer flash that
     *  replaced it must keep its own highlight. */
    private fun clearFlash(row: View, flash: ColorDrawable) {
        if (row.foreground !== flash) return // a newer flash owns the foreground
        row.foreground = null
        row.setTag(R.id.focus_mark, null)
    }

    /** True when [v] carries the focus highlight mark. */
    fun marked(v: View): Boolean = v.getTag(R.id.focus_mark) == MARK
}
