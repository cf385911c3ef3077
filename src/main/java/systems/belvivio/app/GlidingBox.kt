/*
 * Frame layout that reports an animated height instead of its natural one. onMeasure works out the
 * natural height, from lead plus its vertical margins and the box padding, or else from the
 * frame's own measure, but always reports shownH. onLayout sees that the target changed and arms
 * the glide. tick posts itself every 16 ms, asks HeightGlide for the height at the elapsed time
 * and requests a layout until the duration has passed. The height fields are shared by these three
 * callbacks.
 */
package systems.belvivio.app

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import systems.belvivio.app.ui.Ui

/**
 * Boîte verticale dont la hauteur glisse vers la cible au lieu de
 * sauter. On mesure [lead] (le contenu réel) ; sa hauteur naturelle
 * sert de cible.
 *
 * La hauteur suit la progression `HeightGlide`, cadencée à [FRAME_MS].
 * Sans animations ou hors fenêtre, elle saute directement à la cible.
 */
class GlidingBox(context: Context) : FrameLayout(context) {

    /**
     * Clipping cuts off children while the box is shorter than their content during a glide.
     */
    init { clipChildren = true }

    var lead: View? = null
        set(value) {
            field = value
            // A new lead changes where the natural height comes from, so a new measure is
            // requested.
            requestLayout()
        }

    // Hauteur courante à l'écran (px). [goalH] = cible. [from] = départ
    // du dernier glissement. [startedAt] = même base uptimeMillis que
    // le tick. [measuredAll] = dernière hauteur naturelle mesurée ;
    // posée dans [onMeasure], lue dans [onLayout] pour détecter un
    // changement de cible.
    private var shownH = -1
    private var goalH = -1
    private var from = 0
    private var startedAt = 0L
    private var measuredAll = 0

    init {
        // -1 : pas encore mesurée.
        measuredAll = -1
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val natural = lead?.let { v ->
            val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
            v.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0) +
                paddingTop + paddingBottom
        } ?: measuredHeight
        measuredAll = natural
        // The first measure adopts the natural height directly, with no glide.
        if (shownH < 0) { shownH = natural; goalH = natural }
        if (natural != goalH) {
            // With animations off, or when detached, the box jumps. goalH is synced too, so
            // onLayout sees no change to animate.
            if (!Ui.animates(context) || !isAttachedToWindow) {
                removeCallbacks(tick); shownH = natural; goalH = natural
            }
            // Sinon, [onLayout] lance le glissement depuis [shownH].
        }
        // Height is the shown one, not the natural one. For example, growing from 100 to 200, this
        // pass still reports 100.
        setMeasuredDimension(measuredWidth, shownH)
    }

    /**
     * Détecte un changement de cible de la dernière mesure (calculée dans
     * [onMeasure]) et arme le glissement **ici**, non pas dans [onMeasure].
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val m = measuredAll
        // -1 means nothing has been measured yet, so there is nothing to arm.
        if (m >= 0 && m != goalH) {
            goalH = m
            removeCallbacks(tick)
            // A new target mid-glide restarts from the current shownH, so there is no jump. For
            // example, at 150 on the way to 200, a new target of 120 glides from 150 down to 120.
            from = shownH
            startedAt = SystemClock.uptimeMillis()
            postDelayed(tick, FRAME_MS)
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.uptimeMillis() - startedAt
            val next = HeightGlide.at(from, goalH, elapsed)
            if (next != shownH) {
                shownH = next
                requestLayout()
            }
            // The run at or after 300 ms gets exactly goalH from at and posts nothing more.
            if (elapsed < HeightGlide.DURATION_MS) postDelayed(this, FRAME_MS)
        }
    }

    override fun onDetachedFromWindow() {
        // Pas de tick après détachement ; la hauteur prend la cible.
        removeCallbacks(tick)
        // A box reattached later starts at its target instead of resuming a stale glide.
        if (goalH >= 0) shownH = goalH
        super.onDetachedFromWindow()
    }

    private companion object {
        const val FRAME_MS = 16L  // ~60 Hz
    }
}
