/*
 * Draws a rounded progress bar made of a full-width track, a fill for the known fraction and a
 * moving highlight that keeps requesting frames while running is true. set takes its starting
 * fraction from ProgressMemory for the given key and animates upward from there. Each intermediate
 * value is written back through show, so the memory and the label follow the animation. follow
 * jumps straight to a value without touching that memory. A null target gives the indeterminate
 * mode, where only the highlight is drawn, across the whole track.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.R

/**
 * Barre de progression **reflet** : une piste, un remplissage qui **coule** vers la fraction
 * demandée (sans à-coups), et un reflet qui balaie la barre tant que [running].
 */
class SheenBar(context: Context) : View(context) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SignedColors.color(context, R.color.divider) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SignedColors.color(context, R.color.cardinal) }
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        // Height is 6 dp converted with the display density; at density 2.75 that is 16 px.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (6 * resources.displayMetrics.density).toInt()
        )
        // Kept visible to accessibility services so the percentage in contentDescription can be
        // announced.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Change la couleur du remplissage. */
    fun tint(color: Int): SheenBar { fill.color = color; invalidate(); return this }

    /**
     * key and label are replaced on every set call. shown is what onDraw paints, and target is the
     * value aimed at, null when indeterminate.
     */
    private var key: String? = null
    private var target: Float? = null
    private var shown = 0f
    private var glide: ValueAnimator? = null
    private var label: TextView? = null

    /** Fixe la fraction (null : indéterminée) ; la barre coule depuis la valeur retenue par
     *  [ProgressMemory] pour [key]. */
    fun set(fraction: Float?, key: String? = null, label: TextView? = null): SheenBar {
        this.key = key; this.label = label
        target = fraction?.coerceIn(0f, 1f)
        val t = target
        // Indeterminate: the label is hidden and ProgressMemory is neither read nor written.
        if (t == null) { glide?.cancel(); label?.visibility = GONE; return this }

        val start = ProgressMemory.from(key, t)
        glide?.cancel()
        show(start)
        // Only upward moves are animated; when start is at or above t, the bar stays at start.
        if (t > start) {
            glide = ValueAnimator.ofFloat(start, t).apply {
                // Runs for 650 ms with Ui.EASE. Every frame goes through show, so the remembered
                // value and the label text track the animation.
                duration = 650
                interpolator = Ui.EASE
                addUpdateListener { show(it.animatedValue as Float) }
                start()
            }
        }
        // The description states the target, not the animated value.
        contentDescription = ProgressMemory.percent(t)
        invalidate()
        return this
    }

    /** Place la barre directement sur [fraction], sans animation ni mémoire du pourcentage. */
    fun follow(fraction: Float) {
        glide?.cancel()
        val t = fraction.coerceIn(0f, 1f)
        // shown is set as well, so the next frame draws the new value without any transition.
        target = t; shown = t
        invalidate()
    }

    private fun show(value: Float) {
        shown = value
        ProgressMemory.remember(key, value)
        label?.apply { visibility = VISIBLE; text = ProgressMemory.percent(value) }
        invalidate()
    }

    /**
     * Stops the glide so no further show calls happen once the view is off screen.
     */
    override fun onDetachedFromWindow() { glide?.cancel(); super.onDetachedFromWindow() }

    /** Fait tourner ou arrête le reflet ; arrêté, la barre n'est plus redessinée à chaque image. */
    var running = true
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val r = h / 2f
        rect.set(0f, 0f, width.toFloat(), h)
        canvas.drawRoundRect(rect, r, r, track)

        val determinate = target != null
        // The fill never drops below 2 %: with a 300 px width and shown at 0, a 6 px stub is still
        // drawn.
        val barW = width * if (determinate) shown.coerceAtLeast(0.02f) else 1f
        if (determinate) {
            rect.set(0f, 0f, barW, h)
            canvas.drawRoundRect(rect, r, r, fill)
        }
        // When stopped, no highlight is drawn and no next frame is requested, so redrawing waits
        // for the next invalidate.
        if (!running) return

        // Reflet : une bande claire qui file de gauche à droite sur la barre.
        val t = (SystemClock.uptimeMillis() % SWEEP) / SWEEP.toFloat()
        // The band is 40 % of the width. left runs from -span to barW over each SWEEP; e.g. width
        // 300 and barW 150 give span 120 and left from -120 to 150.
        val span = width * 0.4f
        val left = -span + (barW + span) * t
        // Indéterminée, le reflet prend la couleur du remplissage (la piste est nue dessous) ;
        // déterminée, il reste blanc translucide sur le remplissage.
        val reflet = if (determinate) 0x66FFFFFF else 0x99 shl 24 or (fill.color and 0xFFFFFF)
        // A fresh shader is built every frame because left moves.
        sheen.shader = LinearGradient(
            left, 0f, left + span, 0f, intArrayOf(0x00000000, reflet, 0x00000000),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
        canvas.save()
        rect.set(0f, 0f, barW, h)
        // Clipping to the fill's rectangle keeps the highlight off the empty part of the track.
        canvas.clipRect(rect)
        canvas.drawRoundRect(rect, r, r, sheen)
        canvas.restore()
        // Requests the next frame, which keeps the highlight moving for as long as running stays
        // true.
        postInvalidateOnAnimation()
    }

    companion object {
        private const val SWEEP = 1400L

        /** Oublie le pourcentage retenu pour [key]. */
        fun forget(key: String) = ProgressMemory.forget(key)
    }
}
