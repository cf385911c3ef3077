/*
 * Animates the seal mark drawn by SealView by choosing, on every draw, a two-layer Pose and
 * handing it to the base class's drawing and bounds hooks. Callers drive it with lock, load,
 * unlock and answer, which only record timestamps from SystemClock.uptimeMillis and request a
 * redraw. onDraw derives the pose from elapsed time, either from the idle loop or from the unlock
 * timeline in unlockFrame. When the unlock reaches SETTLED, onDraw switches to STATIC and posts
 * the waiting answer callback. The companion's functions are pure and map milliseconds to poses
 * through spring step responses and a damped tilt pulse.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import systems.belvivio.app.R

/**
 * The seal mark with motion: an idle loop of open/close gestures while loading,
 * and a one-shot unlock that releases the cardinal glyph, holds, rejoins the
 * loop once answered and lands on the next gesture boundary before settling
 * open ([Mode.STATIC]).
 */
class SealMotion(context: Context) : SealView(context) {

    /**
     * Picks the pose source in onDraw: STATIC draws the base seal, LOADING uses the idle loop and
     * UNLOCK uses the unlock timeline.
     */
    enum class Mode { STATIC, LOADING, UNLOCK }

    /** Applies [color] through [tintAll] and returns this view. */
    fun tint(color: Int): SealMotion = apply { tintAll(color) }

    /**
     * Drops any pending answer callback without running it, and clears the frame so no scale or
     * landing click carries over.
     */
    fun lock() {
        mode = Mode.STATIC
        answeredAt = null
        onSettled = null
        frame = null
        openness = 0f
    }

    /** Runs the idle loop until [lock] or [unlock]. */
    fun load() {
        mode = Mode.LOADING
        // This is the zero of the idle clock, so every load call restarts the cycle at gesture 0.
        loadStart = SystemClock.uptimeMillis()
        contentDescription = context.getString(R.string.loading)
        invalidate()
    }

    /**
     * @param quiet skip the haptic and tone at the start; the landing tone is
     * skipped as well.
     */
    fun unlock(quiet: Boolean = false) {
        mode = Mode.UNLOCK
        unlockStart = SystemClock.uptimeMillis()
        answeredAt = null
        // landSound means the landing click has already played; presetting it when quiet makes
        // onDraw skip that click.
        landSound = quiet
        if (!quiet) {
            if (SealSound.haptic(context)) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            SealSound.play(context)
        }
        invalidate()
    }

    /**
     * Runs [then] once the unlock has settled; right away when no unlock is
     * running.
     */
    fun answer(then: () -> Unit) {
        // A hidden view, or one under a hidden parent, draws no frames to settle on, so its unlock
        // rests open at once.
        if (mode == Mode.UNLOCK && !isShown) { mode = Mode.STATIC; openness = 1f }
        if (mode != Mode.UNLOCK) { then(); return }
        // Only the first answer fixes answeredAt, in ms since unlockStart; later calls only
        // replace the callback, so they cannot move the landing later.
        if (answeredAt == null) answeredAt = SystemClock.uptimeMillis() - unlockStart
        onSettled = then
        invalidate()
    }

    /** Read live: the system animator scale can change while we're attached. */
    private fun motion(): Boolean =
        Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()

    override fun onDraw(canvas: Canvas) {
        frame = if (mode == Mode.UNLOCK)
            // Recomputed from the clock on every pass, so a missed frame never delays the
            // timeline.
            unlockFrame(SystemClock.uptimeMillis() - unlockStart, answeredAt, motion()) else null
        shown = when (mode) {
            Mode.STATIC -> null
            Mode.LOADING -> pose(SystemClock.uptimeMillis() - loadStart, motion())
            Mode.UNLOCK -> frame?.pose ?: released(0)
        }
        // The landing click: once, when the landing release begins.
        if (frame?.phase == Phase.LAND_RELEASE && !landSound) {
            landSound = true
            SealSound.play(context)
        }

        // Scale about the centre while a release pops.
        val s = width.toFloat(); val h = height.toFloat()
        canvas.save()
        // Scales about the view centre; save and restore keep the scale out of later drawing.
        frame?.let { if (it.scale != 1f) canvas.scale(it.scale, it.scale, s / 2, h / 2) }
        super.onDraw(canvas)
        canvas.restore()

        when {
            // Settled: stay open and hand off to the waiting callback on the
            // next loop pass.
            frame?.phase == Phase.SETTLED -> {
                // Switching to STATIC first means the next pass requests no more frames; the
                // callback is posted so it runs after this draw pass rather than inside it.
                mode = Mode.STATIC
                openness = 1f
                val hand = onSettled
                onSettled = null
                if (hand != null) post { hand() }
            }
            // With animators disabled or the view hidden, loading stops redrawing, but an unlock
            // falls through to the 50 ms poll so it still reaches SETTLED once drawn (a hidden
            // view is not drawn: answer settles it).
            mode != Mode.STATIC && motion() && isShown -> postInvalidateOnAnimation()
            // Without animation: keep polling until the unlock settles.
            mode == Mode.UNLOCK -> postInvalidateDelayed(50)
        }
    }

    override fun drawSeal(canvas: Canvas) {
        // With no pose, in STATIC, the base class draws its own seal.
        val p = shown ?: return super.drawSeal(canvas)
        drawLinked(canvas, p.a.piece, paintOf(p.a.glyph), p.b.piece, paintOf(p.b.glyph))
    }

    /**
     * Bounds given to the base class follow the animated pose whenever there is one.
     */
    override fun envelope(): FloatArray = shown?.let { Companion.envelope(it) } ?: super.envelope()

    private fun paintOf(g: Glyph): Paint = if (g == Glyph.INK) ink else cardinal

    /** Which paint a layer is drawn with. */
    enum class Glyph { INK, CARDINAL }

    /** A glyph and its placement, together. */
    data class Layer(val glyph: Glyph, val piece: Piece)

    /** The whole state of the mark at one instant: two layers. */
    data class Pose(val a: Layer, val b: Layer)

    companion object {
        /** The mark's fixed centre. */
        const val BOX_CX = 100f
        const val BOX_CY = 70f

        /** Five 1200 ms beats make a 6 s cycle. */
        const val BEAT = 1200L
        /**
         * 5 beats of 1200 ms; gesture() divides the position in this cycle by BEAT.
         */
        const val CYCLE = 6000L
        const val BEATS = 5

        /** Gain of the lagged tilt. */
        const val FOLLOW = 0.7f

        /**
         * pulse peaks at ±1, so TILT is the peak tilt in degrees and LEAN the peak horizontal
         * shift.
         */
        const val TILT = 5f
        const val LEAN = 1.6f

        /** Delay of the lagged tilt and lean, in ms. */
        const val LAG = 90L
        // Open/close travel spring: natural frequency (rad/s) and damping ratios.
        private const val OMEGA = 13.6
        /**
         * Both ratios are below 1, so the travel overshoots before it rests; closing is damped
         * slightly more.
         */
        private const val OPEN_ZETA = 0.7
        private const val CLOSE_ZETA = 0.78

        /** Tilt pulse: natural frequency (rad/s) and damping ratio. */
        private const val TILT_OMEGA = 14.0
        private const val TILT_ZETA = 0.45

        /**
         * CLOSED and OPEN differ in the cardinal layer: x 30.4 against 47.656, which is 30.4 plus
         * the 17.256 travel used by the gestures and by released.
         */
        val CLOSED = Pose(
            a = Layer(Glyph.INK, Piece(0f)),
            b = Layer(Glyph.CARDINAL, Piece(30.4f, deg = -1f)),
        )
        val OPEN = Pose(
            a = Layer(Glyph.INK, Piece(0f)),
            b = Layer(Glyph.CARDINAL, Piece(47.656f)),
        )

        /** Damped angular frequency of the tilt pulse. */
        private val TILT_WD = sqrt(1 - TILT_ZETA * TILT_ZETA) * TILT_OMEGA

        /** Height of the raw tilt pulse at its first peak. */
        private val TILT_PEAK = run {
            // The first peak of exp(-a·t)·sin(wd·t) lies where tan(wd·t) = wd/a. With a = 6.3 and
            // wd ≈ 12.5 that gives t ≈ 88 ms and a height near 0.51, which pulse divides by.
            val t = atan(TILT_WD / (TILT_ZETA * TILT_OMEGA)) / TILT_WD
            exp(-TILT_ZETA * TILT_OMEGA * t) * sin(TILT_WD * t)
        }

        /** Travel of the open or close spring [u] ms into a beat. */
        fun openness(opening: Boolean, u: Long): Double {
            // Scaling the remaining error by the settle envelope forces exact rest by 1200 ms. An
            // opening at u = 1200 has env 0 and returns exactly 1.
            val env = settle(u)
            return if (opening) 1 - (1 - step(u.toDouble(), OPEN_ZETA)) * env
            else (1 - step(u.toDouble(), CLOSE_ZETA)) * env
        }

        /** Mirrored gesture: the left layer turns, the right layer slides and leans. */
        internal fun mirrorOpenClose(left: Glyph, right: Glyph, opening: Boolean, u: Long): Pose {
            val env = settle(u)
            val o = openness(opening, u)

            // sign reverses the tilt and lean between opening and closing.
            val sign = if (opening) 1 else -1
            val tiltA = -sign * TILT * pulse(u.toDouble()) * env
            // Fed 90 ms later and at 0.7 gain, so the right layer answers the left layer's tilt.
            val tiltB = sign * TILT * FOLLOW * pulse((u - LAG).toDouble()) * env
            val lean = sign * LEAN * pulse((u - LAG).toDouble()) * env

            // The left layer turns through cos(o·π), from 1 when closed to -1 when open, while the
            // right layer slides by the clamped travel.
            return Pose(
                a = Layer(left, Piece(0f, 0f,
                    deg = cos(o.coerceIn(0.0, 1.0) * PI).toFloat(),
                    tiltDeg = tiltA.toFloat(),
                )),
                b = Layer(right, Piece(
                    x = (30.4f + 17.255999f * o).toFloat() + lean.toFloat(), y = 0f,
                    deg = -1f,
                    tiltDeg = tiltB.toFloat(),
                )),
            )
        }

        /** Plain gesture: the left layer leans, the right layer slides and turns. */
        internal fun openClose(left: Glyph, right: Glyph, opening: Boolean, u: Long): Pose {
            val env = settle(u)
            val o = openness(opening, u)

            val sign = if (opening) 1 else -1
            val tiltA = sign * TILT * pulse(u.toDouble()) * env
            val tiltB = -sign * TILT * FOLLOW * pulse((u - LAG).toDouble()) * env
            val lean = sign * LEAN * pulse((u - LAG).toDouble()) * env

            // Here the undelayed tilt goes to the right layer and the delayed tilt and lean to the
            // left, the reverse of mirrorOpenClose.
            return Pose(
                a = Layer(left, Piece(
                    x = lean.toFloat(), y = 0f, deg = 1f,
                    tiltDeg = tiltB.toFloat(),
                )),
                b = Layer(right, Piece(
                    x = (30.4f + 17.255999f * o).toFloat(),
                    y = 0f,
                    deg = cos((1 - o.coerceIn(0.0, 1.0)) * PI).toFloat(),
                    tiltDeg = tiltA.toFloat(),
                )),
            )
        }

        /** Fades the motion out between 900 and 1200 ms into a beat. */
        internal fun settle(u: Long): Double =
            0.5 * (1 + cos(PI * ((u - 900.0) / 300.0).coerceIn(0.0, 1.0)))

        /** The gesture in play at [t] (0/1 open/close, 2/3 mirrored open/close, 4 rest). */
        fun gesture(t: Long): Int = (t.mod(CYCLE) / BEAT).toInt()

        /** The idle pose at [t]; still when motion is reduced. */
        fun pose(t: Long, animate: Boolean = true): Pose {
            // With reduced motion the loop shows CLOSED throughout.
            if (!animate) return CLOSED
            // u restarts each beat. For t = 7500, the cycle position is 1500, which is gesture 1,
            // so the close runs 300 ms into its beat.
            val u = t.mod(BEAT)
            return when (gesture(t)) {
                0 -> openClose(Glyph.INK, Glyph.CARDINAL, true, u)
                1 -> openClose(Glyph.INK, Glyph.CARDINAL, false, u)
                2 -> mirrorOpenClose(Glyph.INK, Glyph.CARDINAL, true, u)
                3 -> mirrorOpenClose(Glyph.INK, Glyph.CARDINAL, false, u)
                else -> CLOSED
            }
        }

        /** Least time from the answer to the settle. */
        const val CONFIRM_MS = 450L

        /** Duration of a release. */
        const val RELEASE_MS = 460L

        /**
         * The release-and-hold span: an unanswered unlock leaves it for the loop here, and no
         * unlock settles earlier.
         */
        const val UNLOCK_HOLD_MS = 700L

        /** Frames at rest, open or closed. */
        private fun unlockStill(phase: Phase): Frame = Frame(OPEN, 1f, phase)
        private fun unlockClosed(phase: Phase): Frame = Frame(CLOSED, 1f, phase)

        /**
         * One frame of the unlock — [e] ms since the unlock began, [answered]
         * ms after it began the answer arrived (null while unanswered).
         */
        fun unlockFrame(e: Long, answered: Long?, motion: Boolean = true): Frame {
            if (answered == null || answered <= UNLOCK_HOLD_MS) {
                // The settle time is at least 700 ms and at least 450 ms after the answer. An
                // answer at 300 settles at max(700, 750) = 750.
                val landUntil = answered?.let { maxOf(UNLOCK_HOLD_MS, it + CONFIRM_MS) }
                if (landUntil != null && e >= landUntil) return unlockStill(Phase.SETTLED)
                // Without animation the release shows the closed pose.
                if (e < RELEASE_MS)
                    return if (motion) Frame(released(e), pop(e), Phase.RELEASE)
                    else unlockClosed(Phase.RELEASE)
                // Answered early: hold open until landUntil. Unanswered: hold until 700, then fall
                // through to the loop.
                if (answered != null || e < UNLOCK_HOLD_MS) return unlockStill(Phase.HOLD)
            }

            // The +500 offset makes e = 700 fall at idle time 1200, the start of the closing
            // gesture, so the loop picks up from the open hold by closing.
            val u = e + 500                                     // idle clock
            // Unanswered: keep looping.
            if (answered == null) {
                return if (motion) Frame(pose(u), 1f, Phase.LOOP)
                else unlockStill(Phase.LOOP)
            }
            // The landing waits for the next boundary where the loop has just closed. An answer at
            // 1000 maps to idle 1500, so the landing starts at idle 2400, which is e = 1900.
            val peakStart = landing(answered + 500)
            if (u < peakStart) {
                return if (motion) Frame(pose(u), 1f, Phase.LOOP)
                else unlockStill(Phase.LOOP)
            }

            val v = u - peakStart                               // landing clock
            // w is the landing start in unlock time, which is peakStart minus 500.
            val w = e - v                                       // landing start
            // Without animation the landing release shows the open pose.
            if (v < RELEASE_MS)
                return if (motion) Frame(released(v), pop(v), Phase.LAND_RELEASE)
                else unlockStill(Phase.LAND_RELEASE)
            // Continuing the example, it settles at max(1900 + 460, 1000 + 450) = 2360.
            return unlockStill(
                if (e >= maxOf(w + RELEASE_MS, answered + CONFIRM_MS)) Phase.SETTLED else Phase.HOLD
            )
        }

        /** The scale of a release [ms] into it. */
        private fun pop(ms: Long): Float = SealView.bounce(ms / RELEASE_MS.toFloat())

        /** The cardinal glyph's release from closed to open at [ms] into it. */
        fun released(ms: Long): Pose {
            // The turn clamps p to 0..1 but the position does not, so any spring overshoot moves
            // the glyph past open without over-turning it.
            val p = SealView.spring(ms / RELEASE_MS.toFloat())
            val deg = cos((1f - p.coerceIn(0f, 1f)) * PI).toFloat()
            return Pose(
                Layer(Glyph.INK, Piece(0f)),
                Layer(Glyph.CARDINAL, Piece(17.255999f * p + 30.4f, deg = deg)),
            )
        }

        /** Where, in the cycle's clock, the landing comes next. */
        fun landing(t: Long): Long {
            // In the rest beat (u ≥ 4800) the seal is already closed, so the landing is t itself.
            // Otherwise it is the start of beat 4 (4800) or beat 2 (2400), each reached right
            // after a closing gesture.
            val u = t.mod(CYCLE)
            return when {
                u >= 4 * BEAT -> t
                u >= 2 * BEAT -> t - u + 4 * BEAT
                else -> t - u + 2 * BEAT
            }
        }

        /** Underdamped spring step response at t = [ms] (rest = 1). */
        internal fun step(ms: Double, zeta: Double): Double {
            // Zero before the start, so a spring has not moved yet at negative times.
            if (ms <= 0.0) return 0.0
            val t = ms / 1000.0
            val wd = sqrt(1 - zeta * zeta) * OMEGA
            return 1 - exp(-zeta * OMEGA * t) * (cos(t * wd) + zeta * OMEGA / wd * sin(t * wd))
        }

        /** Tilt pulse at t = [ms], normalised to peak ±1. */
        internal fun pulse(ms: Double): Double {
            // Zero for non-positive times, so the 90 ms lagged pulse stays still at the start of
            // each beat.
            if (ms <= 0.0) return 0.0
            val t = ms / 1000.0
            return exp(-TILT_ZETA * TILT_OMEGA * t) * sin(TILT_WD * t) / TILT_PEAK
        }

        /** Bounds (left, top, right, bottom) of both pieces of [p]. */
        fun envelope(p: Pose): FloatArray = envelope(p.a.piece, p.b.piece)

        fun envelope(a: Piece, b: Piece): FloatArray {
            // Only piece x and y count, so turns and tilts leave the bounds unchanged.
            val xs = floatArrayOf(minOf(a.x, b.x) + 43.97f, maxOf(a.x, b.x) + 108.37f)
            val ys = floatArrayOf(minOf(a.y, b.y) + 41.25f, maxOf(a.y, b.y) + 98.75f)
            return floatArrayOf(xs[0], ys[0], xs[1], ys[1])
        }

        /** Pan that moves the centre of [p]'s bounds onto the mark's centre. */
        fun centering(p: Pose): Pair<Float, Float> {
            val env = envelope(p)
            // For CLOSED the x bounds are 43.97 to 138.77, centred at 91.37, which gives a pan of
            // (8.63, 0).
            return BOX_CX - (env[0] + env[2]) / 2 to BOX_CY - (env[1] + env[3]) / 2
        }
    }

    /** Phases of the unlock. */
    enum class Phase { RELEASE, HOLD, LOOP, LAND_RELEASE, SETTLED }

    /** One composed frame: the pose, its scale, and the phase. */
    data class Frame(val pose: Pose, val scale: Float, val phase: Phase)

    var mode = Mode.STATIC
        private set
    private var loadStart = 0L
    private var unlockStart = 0L
    /**
     * The time, in ms since unlockStart, at which the first answer arrived; null until then.
     */
    private var answeredAt: Long? = null
    private var frame: Frame? = null
    private var onSettled: (() -> Unit)? = null
    private var landSound = false
    /**
     * Set on every onDraw and read by drawSeal and envelope; null means the base seal is drawn.
     */
    private var shown: Pose? = null
}
