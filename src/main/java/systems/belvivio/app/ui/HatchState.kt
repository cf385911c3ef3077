/*
 * Computes each animation frame of the hatch from an immutable state and a timestamp. velocity,
 * offset, squeeze, wave and sweep are closed-form easings from values captured at since, and theta
 * adds a timed turn toward PI/2. advanced returns a new copy that rebases every easing at the
 * current time, so callers must replace the state they hold with its result. frame combines the
 * easings into a HatchFrame, and moving tells the caller whether to keep requesting frames. The
 * easings read t as milliseconds, and a t before since reads as zero elapsed.
 */
package systems.belvivio.app.ui

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.sin

/**
 * The hatch controller's memory. It is handed the time and returns the frame to draw.
 *
 * `offset`, `squeeze` and `wave` are closed forms that ease out to the state we are moving
 * to, so switching state mid-motion carries velocity and never replays an intro.
 */
data class HatchState(
    val stage: HatchStage,

    // Animation clock origin. Every easing rebases here when the state changes.
    val since: Long,

    val x0: Float = 0f,
    val v0: Float = 0f,
    val sq0: Float = 1f,
    val w0: Float = 0f,
    val phase0: Double = 0.0,

    val turnFrom: Double = 0.0,

    // When the turn toward PI/2 began, or null if none has.
    val turnAt: Long? = null,

    val lined: Boolean,

    // How far the offset lay from centre when the turn began, so the turn brings it home.
    val turnDelta: Float = 0f,

    // Whether this stage plays the receive reveal.
    val received: Boolean = false,

    // The speed the motion runs at, sampled at the moment of the state change: a running
    // animation keeps its speed, and the next motion picks up the new one.
    val speedDp: Float = 40f,

    // The upload sweep at the moment of the state change.
    val s0: Float = 0f,
) {
    /**
     * Whether the hatch is still in motion at [t], so the caller keeps drawing frames.
     */
    fun moving(t: Long): Boolean {
        // An unlined state always draws the default frame, so it never needs more frames.
        if (!lined) return false
        val elapsed = ms(t)
        return when {
            // Velocity is in offset units per second, since offset integrates it over seconds;
            // below 0.3 the remaining drift counts as rest.
            velocity(t).absoluteValue > 0.3f -> true

            // The stage drives a motion of its own.
            stage.velocity(speedDp) != 0f -> true

            // Encrypting wanders, uploading grows and waving waves: none is at rest.
            stage == HatchStage.ENCRYPTING ||
                stage == HatchStage.UPLOADING ||
                stage.waving -> true

            // Still sweeping...
            sweep(t) > 0.001f -> true

            // ... or turning and settling.
            turnAt != null && t - turnAt < 1200f -> true

            // A squeeze still decaying has no velocity to show it by.
            (1 - squeeze(t)).absoluteValue > 0.002f -> true

            // The reveal is still playing.
            received && elapsed < receiveMs -> true

            // A wave still fading out.
            !received && wave(t).first > 0.01f -> true

            else -> false
        }
    }

    /** How long the receive reveal runs. */
    private val receiveMs: Float
        get() = if (stage == HatchStage.READY) 1600f else 900f

    /**
     * Exponential approach from v0 to the stage's target with a 350 ms time constant: with v0 0
     * and target 40, at 350 ms this gives 40 - 40 * e^-1 ≈ 25.3.
     */
    fun velocity(t: Long): Float {
        val target = stage.velocity(speedDp)
        return (target + (v0 - target) * exp(-ms(t) / 350.0)).toFloat()
    }

    fun offset(t: Long): Float {
        val target = stage.velocity(speedDp)
        val u = ms(t) / 1000.0
        val tau = 0.35
        // This is the integral of velocity, with tau 0.35 s matching its 350 ms constant, so
        // position and speed agree: x0 0, v0 0, target 40 and u 1 give 40 - 14 * (1 - e^-2.86) ≈
        // 26.8.
        return (x0 + target * u + (v0 - target) * tau * (1 - exp(-u / tau))).toFloat()
    }

    fun squeeze(t: Long): Float {
        val t0 = ms(t)
        // Squeeze relaxes toward 1 with a 150 ms time constant from wherever the last state change
        // left it.
        val sq = 1 + (sq0 - 1) * exp(-t0 / 150.0)
        if (stage == HatchStage.ENCRYPTING) {
            // While encrypting, a sin² grip of up to 0.12 pulses every 600 ms and fades in over
            // the first 150 ms, so it starts from zero instead of jumping.
            val grip = (0.12f * sin(Math.PI * t0 / 600).let { it * it }).toFloat() *
                (t0 / 150.0).toFloat().coerceAtMost(1f)
            return sq.toFloat() - grip
        }
        return sq.toFloat()
    }

    fun wave(t: Long): Pair<Float, Double> {
        val t0 = ms(t)
        // The phase advances one cycle per second and is carried forward through phase0, so a
        // state change never restarts the cycle.
        val phase = phase0 + 2 * Math.PI * t0 / 1000.0
        val target = if (stage.waving) 1.0 else 0.0
        // Amplitude eases to 1 on waving stages and to 0 otherwise, with a 650 ms time constant.
        return (target + (w0 - target) * exp(-t0 / 650.0)).toFloat() to phase
    }

    /**
     * The upload fill, 0 to 1, easing toward the cap instead of climbing at a steady rate.
     */
    fun sweep(t: Long): Float {
        val target = if (stage == HatchStage.UPLOADING) 1f else 0f
        // p reaches 1 at 650 ms and then holds, so the fill lands exactly on its target; at 325
        // ms, p 0.5 gives smooth 0.5, halfway.
        val p = (ms(t) / UPLOAD_TAU).coerceAtMost(1.0)
        // Starting from s0 lets a state that leaves UPLOADING ease the fill back down from where
        // it stood.
        return (s0 + (target - s0) * smooth(p)).toFloat()
    }

    /**
     * Where the envelope stands. Once a turn has begun it eases from [turnFrom] to PI/2,
     * then overshoots a little and settles.
     */
    fun theta(t: Long): Double {
        val breathe = 900.0
        // With no turn begun, the angle stays at turnFrom, which first sets to PI/2 for flat
        // stages and 0 otherwise.
        val turnAt = turnAt ?: return turnFrom
        val dt = (t - turnAt).coerceAtLeast(0)
        val settle = smooth((dt / breathe).coerceAtMost(1.0))
        val eased = turnFrom + (PI / 2 - turnFrom) * settle
        val over = (dt - breathe).toDouble()
        // The overshoot plays only in the 300 ms after the 900 ms ease; before that the angle is
        // still climbing, and after it the angle rests at PI/2.
        if (over <= 0 || over >= 300.0) return eased
        val damp = exp(-over / 120)
        // A 200 ms oscillation, damped exponentially and by a linear ramp that reaches zero at 300
        // ms, then scaled by 0.05.
        val bounce = kotlin.math.sin(2 * Math.PI * over / 200) * damp * (1 - over / 300.0)
        return eased + 0.05 * bounce
    }

    /**
     * How far the envelope has turned flat, on a turn already begun or on a stage that
     * rests there.
     */
    private fun turned(t: Long): Double = when {
        // Uses the same 900 ms smoothstep as theta, so hold and the offset's return to centre
        // track the turn.
        turnAt != null -> smooth(((t - turnAt).coerceAtLeast(0) / 900.0).coerceAtMost(1.0))
        stage.flat -> 1.0
        else -> 0.0
    }

    /**
     * The controller's decision. READY is terminal, an advance never walks backward, and
     * the rest is motion.
     */
    fun advanced(next: HatchStage, part: Float, t: Long, speed: Float = speedDp): HatchState {
        if (stage == HatchStage.READY) return this
        if (next.ordinal < stage.ordinal) return this

        // Re-reached: keep the motion unless the speed changed noticeably.
        if (next == stage) {
            // If the stage has no velocity at speed 1, a new speed cannot change its motion, so
            // the state is kept.
            if (stage.velocity(1f) == 0f) return this
            // A changed speed takes the motion from where it stands, rebasing position and
            // velocity like every push.
            if ((speed - speedDp).absoluteValue > speedDp * 0.2f) {
                // At speedDp 40 the new speed must differ by more than 8: 47 keeps the running
                // motion and 50 rebases it.
                return copy(
                    since = t,
                    x0 = offset(t),
                    v0 = velocity(t),
                    sq0 = squeeze(t),
                    w0 = wave(t).first,
                    phase0 = wave(t).second,
                    speedDp = speed,
                    s0 = sweep(t),
                )
            }
            return this
        }

        val wasLined = lined
        // The phase is read from the old state so the new state's wave continues the same cycle.
        val p = wave(t).second
        // While lined, the amplitude is read back from the drawn frame.
        val w = if (lined) frame(t).wave / 3.5f else wave(t).first

        var turn = turnFrom
        var turnAt = turnAt
        // A turn starts only once: when a flat stage is reached, no turn has begun and the angle
        // is short of PI/2. Starting from the current theta keeps the angle continuous.
        if (next.flat && turnAt == null && theta(t) < PI / 2 - 0.001) {
            turn = theta(t)
            turnAt = t
        }

        // A turn that starts now records how far the offset lies from centre.
        var turnDelta = turnDelta
        // This holds only when the turn was started just above by this same call.
        if (turnAt != null && turnAt == t && this.turnAt == null) {
            val x = offset(t)
            // With offset 7.5, centred gives 1.5 and turnDelta is -6, so frame draws the turn from
            // 1.5 and shrinks it to 0.
            turnDelta = centred(x) - x
        }

        // Every easing is rebased at t from its current value, so nothing jumps. lined stays true
        // once set, and received needs the state to have been lined before this advance.
        return copy(
            stage = next,
            since = t,
            x0 = offset(t),
            v0 = velocity(t),
            sq0 = squeeze(t),
            w0 = w,
            phase0 = p,
            turnFrom = turn,
            turnAt = turnAt,
            lined = lined || next != HatchStage.READY,
            turnDelta = turnDelta,
            received = next.receives && wasLined,
            speedDp = speed,
            s0 = sweep(t),
        )
    }

    /**
     * The frame to draw at [t].
     *
     * When [animate] is off no clock is read: a flat stage reads its final angle, READY
     * reads settled and everything else rests.
     */
    fun frame(t: Long, animate: Boolean = true): HatchFrame {
        if (!lined) return HatchFrame()
        if (!animate) {
            return if (stage == HatchStage.READY) {
                HatchFrame(settled = 1f)
            } else if (stage.flat) {
                HatchFrame(theta = PI / 2, hold = 1f)
            } else {
                HatchFrame()
            }
        }

        val t0 = ms(t)
        val turn = theta(t)
        var x = offset(t)

        // While the envelope turns flat, the offset is brought home to centre.
        val turned = turned(t)
        // Adding turnDelta moves the offset into the band from -3 to 3, and the factor then scales
        // it to 0 as turned reaches 1.
        if (stage.flat) x = ((x + turnDelta) * (1 - turned)).toFloat()

        // A half-spin over the turn.
        val spin = turnAt?.let { begin ->
            val s = (t - begin).coerceAtLeast(0) / 900.0
            // The spin peaks at 3 halfway through the 900 ms turn and is zero once it ends.
            if (s < 1) (3f * sin(PI * s)).toFloat() else 0f
        } ?: 0f

        val (amp, phase) = wave(t)
        val stroke = amp * 3.5f

        // A received envelope dips the wave and springs before it settles.
        val p = (t0 / receiveMs).coerceAtMost(1.0)
        val fold = if (received) smooth(p) else 1.0
        // A received frame blends the stroke out as fold reaches 1 and adds a hump of 2 that peaks
        // mid-reveal: at p 0.5, fold is 0.5, giving stroke * 0.5 + 2.
        val line = if (received) (stroke * (1 - fold) + 2f * sin(PI * p)).toFloat() else stroke

        val spinSpeed = when {
            // On READY with a reveal, the spin speeds up from 1.5 to 6.5 as the reveal completes.
            stage == HatchStage.READY && received -> 1.5f + 5f * fold.toFloat()
            else -> 1.5f
        }

        // settled turns 1 once receiveMs has passed on READY, whether or not a reveal played.
        // audit reads the absolute t rather than since, so it never restarts on a state change.
        return HatchFrame(
            theta = turn,
            offset = x,
            push = squeeze(t),
            spin = spin,
            reveal = t0 / 140.0,
            wave = line,
            phase = phase,
            spinSpeed = spinSpeed,
            hold = turned.toFloat(),
            settled = if (stage == HatchStage.READY && p >= 1) 1f else 0f,
            upload = sweep(t) * 1.6f,
            audit = t * 3.9269908169872414 / 1000.0,
        )
    }

    /** The offset wrapped into the band from -3 to 3, for the start of a turn. */
    private fun centred(x: Float): Float {
        // Kotlin's % keeps the sign of x, so negatives fold as well: -4 gives m -4, then c -4 + 6
        // = 2.
        val m = x % 6f
        val c = if (m > 3f) m - 6f else m
        return if (c < -3f) c + 6f else c
    }

    /**
     * Clamped at zero, so a t before since reads as the origin rather than running the easings
     * backward.
     */
    private fun ms(t: Long) = (t - since).coerceAtLeast(0).toDouble()

    /** Smoothstep, so every easing leaves and lands with no corner. */
    private fun smooth(u: Double) = u * u * (3 - 2 * u)

    /**
     * A fresh state starts at the stage's target velocity, at PI/2 on a flat stage with no turn to
     * animate, and full on UPLOADING. A READY start is unlined and terminal, so it always draws
     * the default frame.
     */
    companion object {
        /**
         * The state a stage starts in at [t].
         */
        fun first(stage: HatchStage, part: Float, t: Long, speedDp: Float = 40f) = HatchState(
            stage = stage,
            since = t,
            v0 = stage.velocity(speedDp),
            sq0 = 1f,
            w0 = 0f,
            phase0 = 0.0,
            turnFrom = if (stage.flat) PI / 2 else 0.0,
            lined = stage != HatchStage.READY,
            received = false,
            speedDp = speedDp,
            s0 = if (stage == HatchStage.UPLOADING) 1f else 0f,
        )

        /** How the upload fill eases toward its cap. */
        private const val UPLOAD_TAU = 650
    }
}
