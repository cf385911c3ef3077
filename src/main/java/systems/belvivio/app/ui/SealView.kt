/*
 * Draws a mark made of two copies of one path glyph, scales it to fit the view, and animates it.
 * openness sets the second piece's horizontal offset and mirroring, and outline cross-fades the
 * filled paints against the stroked ones; both setters trigger a redraw. onDraw fits a frame to
 * the view and calls drawSeal. drawSeal calls drawLinked, which draws each piece in an offscreen
 * layer and erases its mate on one side of a line computed by halves, so the two pieces
 * interleave. mark, open and shake animate openness, outline, scale and translation; open follows
 * the companion's spring and bounce curves.
 */
package systems.belvivio.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.graphics.PathParser
import systems.belvivio.app.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.withSign

/**
 * The seal mark: one glyph drawn twice, in ink and in cardinal, the second piece
 * sliding right and turning over as the seal opens. Each piece knocks out the
 * part of its mate that lies on its own side of the line between them.
 */
open class SealView(
    context: Context,
) : View(context) {

    /** 0 closed … 1 open. */
    var openness: Float = 0f
        set(value) {
            // No clamping here: values outside 0..1 are stored as given, and the spring in open
            // pushes it to about 1.08.
            field = value
            invalidate()
        }

    /** Called with the animation fraction on every frame of [mark]. */
    var onProgress: ((Float) -> Unit)? = null

    /** Outline factor: 0 = solid faces, 1 = outline strokes only. */
    var outline: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** Tint for both outline strokes; `null` keeps the token colors. */
    var outlineTint: Int? = null
        set(value) {
            field = value
            // Null falls back to the resource colors, so the ink stroke and the cardinal stroke
            // each get their own color back.
            val base = value ?: SignedColors.color(context, R.color.logo_ink)
            line.color = base
            lineCardinal.color = value ?: SignedColors.color(context, R.color.cardinal)
            invalidate()
        }

    /**
     * Fit the view bounds to the glyphs' current envelope instead of the fixed
     * 120x80 frame; also thickens the outline strokes.
     */
    var tight: Boolean = false
        set(value) {
            field = value
            // Both stroke paints share one width, so lineCardinal copies line's width instead of
            // repeating the literal.
            line.strokeWidth = if (value) 7f else 5f
            lineCardinal.strokeWidth = line.strokeWidth
            invalidate()
        }

    protected val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SignedColors.color(context, R.color.logo_ink)
    }
    protected val cardinal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SignedColors.color(context, R.color.cardinal)
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f; strokeJoin = Paint.Join.ROUND
        color = SignedColors.color(context, R.color.logo_ink)
    }
    /**
     * Copying line carries over its stroke style, width and join, and only the color is replaced.
     */
    private val lineCardinal = Paint(line).apply {
        color = SignedColors.color(context, R.color.cardinal)
    }

    protected val glyph: Path = PathParser.createPathFromPathData(C)

    /** Erases (DST_OUT) the mate's glyph, slightly widened by its stroke. */
    private val knock = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_OUT uses only the source alpha, and the default paint color is opaque, so every
        // covered pixel is fully erased. FILL_AND_STROKE with width 4.4 grows the erased area by
        // 2.2 units past each edge of the glyph.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 4.4f; strokeJoin = Paint.Join.ROUND
    }

    /**
     * These are reused on every frame and rewound by halves, so drawing allocates no new paths.
     */
    private val halfA = Path()
    private val halfB = Path()

    /** Tint all four seal paints at once. */
    protected fun tintAll(color: Int) {
        ink.color = color; cardinal.color = color
        line.color = color; lineCardinal.color = color
        invalidate()
    }

    protected fun drawPiece(canvas: Canvas, p: Piece, paint: Paint) {
        canvas.save()
        canvas.translate(p.x, p.y)
        // Rotation and scaling pivot on (CX, CY), taken after the translate, so the piece turns
        // and mirrors about its own point rather than the canvas origin.
        if (p.tilt != 0f) canvas.rotate(p.tilt, CX, CY)
        // Keep the flip scale away from zero so the glyph never collapses entirely.
        val flip = if (abs(p.flip) < 0.03f) 0.03f.withSign(p.flip) else p.flip
        if (flip != 1f || p.scale != 1f) {
            canvas.scale(flip * p.scale, p.scale, CX, CY)
        }
        canvas.drawPath(glyph, paint)
        canvas.restore()
    }

    /** Draws each piece in its own layer, erasing the mate where the mate lies on the other half. */
    protected fun drawLinked(canvas: Canvas, a: Piece, pa: Paint, b: Piece, pb: Paint) {
        // The regions are recomputed on every draw because b's position changes with openness.
        halves(a, b, halfA, halfB)
        for ((me, paint, mate, mateHalf) in listOf(
            Quad(a, pa, b, halfB), Quad(b, pb, a, halfA),
        )) {
            // The offscreen layer keeps the DST_OUT erase limited to this piece's pixels and
            // leaves what is already on the canvas untouched.
            val l = canvas.saveLayer(null, null)
            drawPiece(canvas, me, paint)
            canvas.save()
            // The erase is clipped to the mate's region only. A's layer loses ink where b lies in
            // halfB, and b's layer loses cardinal where a lies in halfA, so each piece lies on top
            // on a different side of the line.
            canvas.clipPath(mateHalf)
            drawPiece(canvas, mate, knock)
            canvas.restore()
            canvas.restoreToCount(l)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val inW = (width - paddingLeft - paddingRight).toFloat()
        val inH = (height - paddingTop - paddingBottom).toFloat()
        val bnd = envelope()
        // When tight is false, a fixed 120x80 frame is centred on the envelope's centre. When
        // tight is true, the frame is the envelope itself.
        val bw = if (tight) bnd[2] - bnd[0] else 120f
        val bh = if (tight) bnd[3] - bnd[1] else 80f
        val bcx = (bnd[0] + bnd[2]) / 2f - bw / 2f
        val bcy = (bnd[1] + bnd[3]) / 2f - bh / 2f
        // A uniform scale keeps the aspect ratio. For example, a 200x200 inner area with a 100x60
        // tight envelope gives s = min(2, 3.33) = 2. The vertical slack is then (200-120)/2 = 40,
        // which is split evenly above and below.
        val s = minOf(inW / bw, inH / bh)
        canvas.save()
        canvas.translate(paddingLeft + (inW - bw * s) / 2f, paddingTop + (inH - bh * s) / 2f)
        canvas.scale(s, s)
        canvas.translate(-bcx, -bcy)
        drawSeal(canvas)
        canvas.restore()
    }

    /** Subclass hook: the bounds of both pieces at the current openness. */
    protected open fun envelope(): FloatArray {
        val t = openness.coerceIn(0f, 1f)
        // The offset is interpolated from CLOSED_DX 30.4 up to OPEN_DX 47.656. At t = 0.5 it is
        // 39.028.
        return SealMotion.envelope(Piece(0f), Piece(CLOSED_DX + (OPEN_DX - CLOSED_DX) * t))
    }

    protected open fun drawSeal(canvas: Canvas) {
        val t = openness
        // At t = 0, cos(π) = -1 and b is mirrored. At t = 0.5 it is 0, shown as the 0.03 sliver.
        // At t = 1 it is 1, unmirrored.
        val flip = cos((1f - t.coerceIn(0f, 1f)) * PI).toFloat()
        // Fill and stroke alphas always add up to about 255. For example, outline 0.25 gives a =
        // 191 and a2 = 63, and a layer is skipped when its alpha is 0.
        val a = ((1f - outline) * 255).toInt().coerceIn(0, 255)
        val a2 = (outline * 255).toInt().coerceIn(0, 255)
        val pa = Piece(0f)
        // Unlike flip, t is not clamped here, so the spring's overshoot carries b past OPEN_DX
        // while its mirroring stays at 1.
        val pb = Piece(CLOSED_DX + (OPEN_DX - CLOSED_DX) * t, flip = flip)
        ink.alpha = a; cardinal.alpha = a
        line.alpha = a2; lineCardinal.alpha = a2
        if (a > 0) {
            drawLinked(canvas, pa, ink, pb, cardinal)
        }
        if (a2 > 0) {
            drawPiece(canvas, pa, line)
            drawPiece(canvas, pb, lineCardinal)
        }
        // Only the fill paints are reset to full alpha afterward, so other code using ink or
        // cardinal starts out opaque.
        ink.alpha = 255
        cardinal.alpha = 255
    }

    /**
     * Animates toward solid and closed when [confidential], else toward the
     * outline while closing; [then] runs when the animation ends.
     */
    fun mark(confidential: Boolean, then: (() -> Unit)? = null) {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val o0 = openness
        val outline0 = outline
        // Openness always returns to 0, and the flag only chooses where outline ends and the order
        // of the two changes.
        val target = if (confidential) 0f else 1f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 360
            interpolator = DecelerateInterpolator()
            addUpdateListener { va ->
                val v = va.animatedValue as Float
                onProgress?.invoke(v)
                // When confidential, outline finishes by v = 0.625 and openness starts at v = 0.3.
                // Otherwise openness finishes by about v = 0.714 and outline starts at v = 0.4.
                // For example, with confidential and v = 0.5, outline is 80% done and openness is
                // about 29% done. The v value is already decelerated, so these thresholds refer to
                // eased progress.
                outline = outline0 + (target - outline0) *
                    (if (confidential) (1.6f * v).coerceAtMost(1f) else ((v - 0.4f) / 0.6f).coerceIn(0f, 1f))
                openness = o0 + (0f - o0) *
                    (if (confidential) ((v - 0.3f) / 0.7f).coerceIn(0f, 1f) else (v * 1.4f).coerceAtMost(1f))
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    then?.invoke()
                }
            })
        }.start()
    }

    fun open(then: (() -> Unit)? = null) {
        val haptic = SealSound.haptic(context)
        if (haptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        SealSound.play(context)
        // When animators are disabled system-wide, the end state is applied and then runs right
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            openness = 1f; scaleX = 1f; scaleY = 1f; then?.invoke(); return
        }
        var fired = false
        val o0 = openness
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = OPEN_MS
            interpolator = LinearInterpolator()
            addUpdateListener { va ->
                val t = va.animatedValue as Float
                val r = spring(t)
                // Starting from the current o0 lets an open that was interrupted continue
                // smoothly. For example, o0 = 0.4 and r = 0.5 give 0.7.
                openness = o0 + (1 - o0) * r
                val s = bounce(t); scaleX = s; scaleY = s
                // Second tick once the spring has nearly settled.
                if (!fired && r >= 0.98f) {
                    fired = true
                    if (haptic) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Exact end values are forced because spring(1) is not exactly 1.
                    openness = 1f; scaleX = 1f; scaleY = 1f; then?.invoke()
                }
            })
        }.start()
    }

    fun shake() {
        performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
            else HapticFeedbackConstants.LONG_PRESS
        )
        // The chained end actions move the view through 12, then -12, then 0 over 190 ms in total.
        animate().translationX(12f).setDuration(50)
            .withEndAction {
                animate().translationX(-12f).setDuration(80)
                    .withEndAction { animate().translationX(0f).setDuration(60).start() }
                    .start()
            }
            .start()
    }

    /**
     * Used only so the loop in drawLinked can destructure each piece with its paint, its mate and
     * the mate's region.
     */
    private data class Quad(val me: Piece, val paint: Paint, val other: Piece, val otherHalf: Path)

    companion object {
        const val C = "M108.37 74.11Q107.49 81.44 103.27 87.02Q99.06 92.59 92.13 95.67Q85.19 98.75 76.25 98.75Q66.56 98.75 59.3 95.16Q52.04 91.56 48.01 85.11Q43.97 78.66 43.97 70Q43.97 61.34 48.01 54.89Q52.04 48.44 59.3 44.84Q66.56 41.25 76.25 41.25Q85.19 41.25 92.13 44.33Q99.06 47.41 103.27 52.95Q107.49 58.48 108.37 65.89H91.21Q90.47 62.74 88.53 60.5Q86.59 58.26 83.51 57.05Q80.43 55.84 76.25 55.84Q71.55 55.84 68.18 57.53Q64.8 59.22 62.97 62.41Q61.14 65.6 61.14 70Q61.14 74.4 62.97 77.55Q64.8 80.71 68.18 82.43Q71.55 84.16 76.25 84.16Q80.43 84.16 83.51 83.02Q86.59 81.88 88.53 79.61Q90.47 77.33 91.21 74.11Z"
        const val CLOSED_DX = 30.4f
        const val CX = 76.17f
        const val CY = 70f
        const val GLYPH_X0 = 43.97f
        const val GLYPH_X1 = 108.37f
        const val GLYPH_Y0 = 41.25f
        const val GLYPH_Y1 = 98.75f
        const val LISERE = 2.2f
        const val OPEN_DX = 47.656f
        const val OPEN_MS = 460L

        /** Damped spring step response for t in [0, 1]. */
        internal fun spring(t: Float): Float {
            val one = 1.0
            // spring(0) = 1 - 1·(1 + 0) = 0. At about t = 0.244 the phase is π, giving 1 +
            // exp(-2.48) ≈ 1.084, the peak overshoot. At t = 1 the result is within about 4e-5 of
            // 1.
            val wd = sqrt(one - 0.3844) * 16.4
            val x = t.coerceIn(0f, 1f).toDouble()
            val decay = exp(-10.168 * x)
            val phase = x * wd
            return (one - decay * (cos(phase) + 10.168 / wd * sin(phase))).toFloat()
        }

        /** Decaying scale wobble around 1 for t in [0, 1]. */
        internal fun bounce(t: Float): Float {
            val x = t.coerceIn(0f, 1f).toDouble()
            // sin is zero at t = 0, 0.5 and 1, so the scale there is 1. At t = 0.25 it is about
            // 1.070, and at t = 0.75 about 0.980.
            return (1 + exp(-2.5 * x) * 0.13 * sin(x * (2 * PI))).toFloat()
        }

        /**
         * Fills [outA] and [outB] with the two half-planes on either side of the
         * line through the midpoint of the pieces' centres, perpendicular to the
         * line joining them.
         */
        internal fun halves(a: Piece, b: Piece, outA: Path, outB: Path) {
            val ax = a.x + CX
            val ay = a.y + CY
            val bx = b.x + CX
            val by = b.y + CY
            val dx = bx - ax
            val dy = by - ay
            // When the centres coincide, the length falls back to 1, so u becomes (0, 0) and both
            // paths collapse to nothing instead of dividing by zero.
            val len = hypot(dx, dy).takeIf { it > 0.001f } ?: 1f
            val ux = dx / len
            val uy = dy / len
            val nx = -uy
            val mx = (ax + bx) / 2
            val my = (ay + by) / 2
            for ((path, side) in listOf(outA to 1f, outB to -1f)) {
                path.rewind()
                // The edge runs ±400 units along the a-to-b direction through the midpoint, and
                // each region extends 400 units along the normal. With pieces side by side on one
                // row, outA is the area below the centres' row and outB the area above.
                val ex = ux * 400f
                val sx = mx - ex
                val ey = uy * 400f
                val sy = my - ey
                path.moveTo(sx, sy)
                val endX = ex + mx
                val endY = ey + my
                path.lineTo(endX, endY)
                val ox = side * nx * 400f
                val oy = side * ux * 400f
                path.lineTo(endX + ox, endY + oy)
                path.lineTo(sx + ox, sy + oy)
                path.close()
            }
        }
    }
}
