/*
 * Shows the current step of a long operation followed by an ellipsis. The label moves on to the
 * next step every STEP ms after construction and stops at the last step, while a bright gradient
 * sweeps across the glyphs. Everything is driven from onDraw, which schedules its own next frame
 * unless system animations are turned off.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.widget.TextView
import systems.belvivio.app.R

/**
 * Libellé d'opération longue : l'étape courante écrite en clair + un reflet qui file dedans.
 */
class SheenText(context: Context, private val steps: List<String>) : TextView(context) {

    /**
     * Shared reference time for both the step index and the sweep position.
     */
    private val started = SystemClock.uptimeMillis()
    private var shown = 0

    init {
        // Le texte de la première étape s'affiche, c'est le reflet qui dit « ça vit ».
        text = steps.first() + "…"
    }

    override fun onDraw(canvas: Canvas) {
        val reduceMotion = Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()
        val elapsed = SystemClock.uptimeMillis() - started
        // Example: 2 500 ms elapsed gives step 2, capped at the last index. With animations off it
        // stays at step 0.
        val step = if (reduceMotion) 0 else ((elapsed / STEP).toInt()).coerceAtMost(steps.size - 1)
        // The text change is posted instead of applied during drawing. shown keeps it from being
        // posted again on every frame.
        if (step != shown) { shown = step; post { text = steps[step] + "…" } }

        // Reflet : un dégradé qui balaie le texte, coupé quand les animations sont désactivées.
        if (!reduceMotion && width > 0) {
            val t = (elapsed % SWEEP) / SWEEP.toFloat()
            // The centre travels from -0.3 to 1.3 times the width during each SWEEP.
            val cx = -width * 0.3f + width * 1.6f * t
            val base = currentTextColor
            paint.shader = LinearGradient(
                cx - 60f, 0f, cx + 60f, 0f,
                intArrayOf(base, SignedColors.color(context, R.color.text_primary), base),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
            // L'alpha remonte au début de chaque étape, puis se fige une fois la dernière
            // étape passée.
            alpha = if (step < steps.size - 1 || elapsed < steps.size * STEP) {
                // Alpha climbs from 0.4 to 1 over the first 180 ms of each step; 90 ms in gives
                // 0.7.
                0.4f + 0.6f * ((elapsed % STEP) / 180f).coerceIn(0f, 1f)
            } else 1f
        } else {
            // Drops the gradient so the text is drawn in its plain colour.
            paint.shader = null
        }
        super.onDraw(canvas)
        if (!reduceMotion) postInvalidateOnAnimation()
    }

    companion object {
        const val SWEEP = 1800L
        const val STEP = 1100L
    }
}
