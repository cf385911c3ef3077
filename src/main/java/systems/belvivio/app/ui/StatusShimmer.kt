/*
 * Derives both the visible text and the spoken content description from one field, base, which
 * words and render update together. The sweep lives entirely in onDraw: each frame builds a fresh
 * gradient shader on the TextView's paint and, while running, schedules the next frame, so it
 * stops by itself once the view is hidden or still is called.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * A status line with a highlight band sweeping left to right across its text.
 * With [dots], the words are shown with a trailing "…" while the spoken form
 * keeps the bare words.
 *
 * The sweep is skipped when animators are disabled. Its phase follows
 * uptimeMillis, so changing the words does not restart it.
 */
open class StatusShimmer(
    context: Context, words: String = "", private val dots: Boolean = true,
) : TextView(context) {
    private var base = if (dots) StatusWords.base(words) else words
    private var running = true

    init { render() }

    /** Shows new words and resumes the sweep; the same words while running change nothing. */
    fun words(words: String) {
        val next = if (dots) StatusWords.base(words) else words
        // Skipping unchanged words while running avoids a needless setText and redraw; after
        // still, the same words are shown again.
        if (running && next == base) return
        base = next; running = true
        render(); invalidate()
    }

    /** Stops the sweep and shows plain text. */
    fun still(text: CharSequence?) {
        running = false
        paint.shader = null
        setText(text); contentDescription = null
        invalidate()
    }

    /** The words without trailing dots, also used as content description. */
    val spoken get() = base

    /**
     * Before API 26 there is no animator switch to query, so the sweep always runs there.
     */
    private fun motion(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()

    private fun render() {
        setText(if (dots) StatusWords.text(base) else base)
        contentDescription = base
    }

    override fun onDraw(canvas: Canvas) {
        val moving = running && motion()
        if (moving && width > 0) {
            val c = currentTextColor
            // Light text highlights toward white, dark text toward black.
            val lum = ColorUtils.calculateLuminance(c)
            val flash = if (lum > 0.4) ColorUtils.blendARGB(c, Color.WHITE, 0.7f)
            else ColorUtils.blendARGB(c, Color.BLACK, 0.55f)
            // Example: at width 100 the band centre runs from -30 to 130 over each 1800 ms cycle,
            // starting and ending 30 px beyond the text's edges.
            val x = ((SystemClock.uptimeMillis() % SWEEP) / SWEEP.toFloat()) * (width * 1.6f) - width * 0.3f
            paint.shader = LinearGradient(
                x - 60f, 0f, x + 60f, 0f,
                intArrayOf(c, flash, c),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
            )
        } else paint.shader = null
        super.onDraw(canvas)
        // When the view or a parent is not shown, no next frame is scheduled; a later invalidate
        // restarts the loop.
        if (moving && isShown) postInvalidateOnAnimation()
    }

    companion object {
        const val SWEEP = 1800L
    }
}
