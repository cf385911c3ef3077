/*
 * Draws a padlock icon whose colour and optional strike-through reflect a connection light. The
 * constructor fixes the tint, the struck flag and the paints once. onDraw scales a 24-unit design
 * grid to the view's smaller side. In the connecting state, an animator started on attach and
 * cancelled on detach pulses the opacity. bitmap reuses onDraw to rasterize the icon off-screen.
 */
package systems.belvivio.app.home

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.ui.SignedColors
import systems.belvivio.app.ui.Ui

/**
 * Padlock open/closed with lock colour indicating status.
 * Vector-drawn, density-correct.
 */
class PadlockLight(
    context: Context,
    val light: ConnectionStatus.Light,
    private val closed: Boolean = true,
    tintColor: Int? = null,
) : View(context) {

    private val density = resources.displayMetrics.density
    /**
     * An explicit tintColor overrides the light-to-colour mapping; body, shackle and strike all
     * share this tint.
     */
    private val tint: Int = tintColor ?: SignedColors.color(context, when (light) {
        ConnectionStatus.Light.LIVE         -> R.color.status_ok
        ConnectionStatus.Light.CONNECTING   -> R.color.status_warn
        ConnectionStatus.Light.UNREACHABLE  -> R.color.status_error
        ConnectionStatus.Light.OFFLINE      -> R.color.text_secondary
    })
    /**
     * The strike is drawn only for UNREACHABLE and OFFLINE.
     */
    private val struck = light == ConnectionStatus.Light.UNREACHABLE || light == ConnectionStatus.Light.OFFLINE

    private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint; style = Paint.Style.FILL }
    private val shackle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint; style = Paint.Style.STROKE; strokeWidth = 1.8f * density; strokeCap = Paint.Cap.ROUND
    }
    private val strike = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint; style = Paint.Style.STROKE; strokeWidth = 1.8f * density; strokeCap = Paint.Cap.ROUND
    }
    /**
     * At twice the strike width in CLEAR mode, this erases a band around the strike line so it
     * stands apart from the body. Its colour is irrelevant.
     */
    private val gap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3.6f * density; strokeCap = Paint.Cap.ROUND
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    // En cours de connexion seulement (et si les animations sont permises) : un va-et-vient calme
    // de l'opacité du cadenas.
    private val moves = light == ConnectionStatus.Light.CONNECTING && Ui.animates(context)
    private var alphaNow = 1f
    /**
     * Opacity goes from 1 to 0.4 over one second and back, repeating endlessly; each frame stores
     * the value and redraws.
     */
    private val animator: ValueAnimator? = if (moves) ValueAnimator.ofFloat(1f, 0.4f).apply {
        duration = 1000L
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { alphaNow = it.animatedValue as Float; invalidate() }
    } else null

    // Calque logiciel, pour que [gap] (mode CLEAR) découpe le cadenas.
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onDraw(canvas: Canvas) {
        // One grid unit. For a 48×36 view, s is 1.5 and the icon fills a 36×36 square at the
        // top-left, not centred.
        val s = minOf(width, height) / 24f
        // An alphaNow of 0.4 gives 102. The gap paint's alpha is left untouched.
        val o = (255 * alphaNow).toInt()
        body.alpha = o; shackle.alpha = o; strike.alpha = o
        // shackle — closed or open
        val path = Path()
        // Both branches share the left leg and the arc. The closed shackle's right leg reaches
        // 10.5, inside the body that starts at 10, while the open one stops at 6.5, leaving a
        // visible gap.
        if (closed) {
            path.moveTo(7.5f * s, 10.5f * s); path.lineTo(7.5f * s, 7.5f * s)
            path.arcTo(7.5f * s, 3f * s, 16.5f * s, 12f * s, 180f, 180f, false)
            path.lineTo(16.5f * s, 10.5f * s)
        } else {
            path.moveTo(7.5f * s, 10.5f * s); path.lineTo(7.5f * s, 7.5f * s)
            path.arcTo(7.5f * s, 3f * s, 16.5f * s, 12f * s, 180f, 180f, false)
            path.lineTo(16.5f * s, 6.5f * s)
        }
        canvas.drawPath(path, shackle)
        canvas.drawRoundRect(4f * s, 10f * s, 20f * s, 22f * s, 2f * s, 2f * s, body)
        if (struck) {
            // The gap is cleared first so the strike stroke then sits inside the cleared band.
            canvas.drawLine(3f * s, 3f * s, 21f * s, 21f * s, gap)
            canvas.drawLine(3f * s, 3f * s, 21f * s, 21f * s, strike)
        }
    }

    /** Rasterise le cadenas (état compris) en bitmap carré. */
    fun bitmap(sizePx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        // Layout sets the bounds so onDraw sees a width and height of sizePx. The current alphaNow
        // is used as it is.
        layout(0, 0, sizePx, sizePx)
        draw(Canvas(bmp))
        return bmp
    }

    // Démarré au montage, coupé au démontage : un animator qui survit à sa vue, c'est une fuite.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); animator?.start() }
    /**
     * The animator is cancelled before super so no further update calls invalidate on a detached
     * view.
     */
    override fun onDetachedFromWindow() { animator?.cancel(); super.onDetachedFromWindow() }
}
