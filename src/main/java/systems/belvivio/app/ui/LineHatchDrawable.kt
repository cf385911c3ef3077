/*
 * Draws a field of parallel slanted lines, optionally bent by curl, wave and sweep offsets or
 * replaced by a solid fill, clipped to a rounded rect or the bounds. Each draw asks a HatchState
 * for a HatchFrame at the current uptime and renders that frame. Keyed instances share one
 * process-wide state and birth time per key, so a recreated drawable continues the animation
 * instead of restarting it. The companion's query and bookkeeping functions read and edit that
 * shared map for callers outside any drawable.
 */
package systems.belvivio.app.ui

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin

/**
 * Faint slanted rules drawn over a bubble, clipped to its shape.
 */
class LineHatchDrawable(
    color: Int,
    private val density: Float,
    /** Identity for per-message state; null for one-off blocks, which always start fresh. */
    private val key: String?,
    /** The stage to approach. */
    stage: HatchStage = HatchStage.QUEUED,
    part: Float = 0f,
    speedDp: Float = SPEED_DP,
    /** The color the fills wash toward. */
    private val fill: Int = color,
) : Drawable() {

    /**
     * Four corner radii, in px, that clip the drawing. Null (the default) clips to the bounds.
     */
    var corners: (() -> FloatArray)? = null

    private val tint = color
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val path = Path()
    private val shape = Path()
    private val box = RectF()
    private val radii = FloatArray(8)
    private var userAlpha = 255

    /** State of a one-off block, which has no key. */
    private val own = if (key == null) HatchState.first(stage, part, SystemClock.uptimeMillis(), speedDp) else null
    /**
     * For a keyed drawable, the time its key was first seen; a later drawable for the same key
     * reuses it, so it skips the fade once FADE_MS have passed.
     */
    private val bornAt: Long

    init {
        val now = SystemClock.uptimeMillis()
        if (key != null) {
            // Advance the shared state toward the new stage, or start it if there is none.
            synchronized(STATES) {
                // Several drawables may share a key; each construction advances the one stored
                // state rather than replacing it.
                STATES[key] = (STATES[key]?.advanced(stage, part, now, speedDp)
                    ?: HatchState.first(stage, part, now, speedDp))
            }
        }
        // getOrPut keeps the earliest time, so the fade-in is not restarted by redraws or new
        // instances.
        bornAt = if (key == null) 0L else synchronized(STATES) { BORN.getOrPut(key) { now } }
    }

    /**
     * If the key's entry was removed after construction, a WAITING state at time 0 stands in, so
     * drawing never fails on a missing entry.
     */
    private fun state(): HatchState =
        own ?: (synchronized(STATES) { key?.let { STATES[it] } }
            ?: HatchState.first(HatchStage.WAITING, 0f, 0L))

    /** Whether the shared state is still animating. */
    val moving: Boolean get() = key != null && motion() && state().moving(SystemClock.uptimeMillis())

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.width() <= 0 || b.height() <= 0) return
        val now = SystemClock.uptimeMillis()
        val motion = motion()
        val state = state()
        val f = state.frame(now, motion)
        // Keyed drawables fade in over FADE_MS from when their key was first seen.
        val appear = if (key == null || !motion) 1f else ((now - bornAt) / FADE_MS).coerceIn(0f, 1f)
        // The save and restore pair keeps the clip from leaking into whatever the canvas draws
        // next.
        canvas.save()
        box.set(b)
        val r = corners?.invoke()
        if (r != null) {
            for (i in 0 until 4) {
                // addRoundRect takes an x,y radius pair per corner, so each given radius is used
                // twice to make circular corners.
                radii[i * 2] = r[i]
                radii[i * 2 + 1] = r[i]
            }
            shape.reset()
            shape.addRoundRect(box, radii, Path.Direction.CW)
            canvas.clipPath(shape)
        } else {
            canvas.clipRect(b)
        }
        drawFrame(canvas, f, appear)
        canvas.restore()
        // Keep redrawing while fading in or while the state is still moving.
        if (key != null && motion && (appear < 1f || state.moving(now))) invalidateSelf()
    }

    private fun drawFrame(canvas: Canvas, f: HatchFrame, appear: Float) {
        // An unlined frame draws nothing, though the clip is still set and cleared.
        if (!f.lined) return
        val a = (userAlpha / 255f) * appear
        // The solid rect fills the whole box but is still cut by the rounded clip, and its alpha
        // is the fill color's alpha scaled by the user alpha and fade-in.
        if (f.fill >= 1f) { // fully filled: a solid rect instead of lines
            fillPaint.color = fill
            fillPaint.alpha = (Color.alpha(fill) * a).toInt()
            canvas.drawRect(box, fillPaint)
            return
        }
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // Partway through the fill, the stroke color mixes toward the fill color.
        val stroke = if (f.fill > 0f) mix(tint, fill, f.fill) else tint
        paint.color = stroke
        paint.strokeWidth = f.stroke * density

        val const = Color.alpha(stroke) * a // overall alpha
        val c = cos(f.theta).toFloat(); val s = sin(f.theta).toFloat()
        // Half the diagonal plus one stroke width, so lines at any angle reach past every corner
        // of the bounds.
        val span = hypot(bounds.width().toDouble(), bounds.height().toDouble()).toFloat() / 2f + f.stroke * density
        val step = f.squeeze * SPACING_DP * density
        val off = f.shift * density

        // Lines farther than this from the middle are faded by `band`.
        val bandY = (bounds.height() / 2f) - 5.25f * density

        // Line indices cover offsets from -span to span; e.g. 100x60 px at density 2 with squeeze
        // 1 and no shift gives span 61.3, step 12, so i runs -6..6 and draws 13 lines.
        var i = floor((-span - off) / step).toInt(); val iEnd = ceil((span - off) / step).toInt()
        // Lines are built as bent paths only while some waveform is visible.
        val warped = f.curl > 0.01f || f.wave > 0.01f || f.sweep > 0.01f
        // Sample spacing along a bent line.
        val stepZ = SEGMENT_DP * density
        // Angular frequencies of the sweep and the curl.
        val dz = (2.0 * PI) / (WAVELENGTH_DP * density)
        val ds = (2.0 * PI) / (CURL_DP * density)
        while (i <= iEnd) {
            // t is this line's signed distance from the center along the theta direction; the line
            // itself runs perpendicular to that.
            val t = i * step + off
            // abs(t * s) is the vertical distance of the line's foot from the center, compared
            // against half the height less 5.25 dp.
            val fade = if (f.band > 0f && abs(t * s) > bandY) (1f - f.band) * const else const
            // An alpha below 1 would truncate to 0, so the line is skipped; with band at 1 every
            // line outside bandY goes.
            if (fade < 1f) { i++; continue }
            paint.alpha = fade.toInt().coerceIn(0, 255)
            val ox = cx + t * c; val oy = cy + t * s
            if (!warped) {
                // The end points lie span away on either side along (s, -c), the line's own
                // direction.
                canvas.drawLine(ox + span * s, oy - span * c, ox - span * s, oy + span * c, paint)
            } else {
                path.reset()
                var z = -span
                var put = false
                // Samples from -span up to span in stepZ steps; the last sample can fall short of
                // span by less than one step.
                while (z <= span) {
                    val x = ox - z * s
                    val y = oy + z * c
                    // The summed offset d moves each sample along (c, s), across the line, so
                    // bends never change the line's length direction.
                    val d = f.curl * density * sin(ds * z + CURL_STEP * i + f.curlPhase) +
                        f.wave * density * signal(x = ((x - bounds.left) / density).toDouble(), j = i, p = f.phase.toDouble()) +
                        f.sweep * density * sin(dz * (x - bounds.left) - f.sweepPhase)
                    val px = x + c * d
                    val py = y + s * d
                    // The first sample starts the subpath; all later ones extend it.
                    if (!put) { path.moveTo(px.toFloat(), py.toFloat()); put = true } else path.lineTo(px.toFloat(), py.toFloat())
                    z += stepZ
                }
                canvas.drawPath(path, paint)
            }
            i++
        }
    }

    /**
     * Below API 26 there is no animator query, so motion is assumed; when off, lines draw at full
     * fade-in and the draw loop stops re-invalidating.
     */
    private fun motion() = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()

    /**
     * Lines and partial alpha leave most pixels partly see-through, so the drawable always reports
     * itself translucent.
     */
    @Suppress("DEPRECATION")
    @Deprecated("Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) { userAlpha = alpha; invalidateSelf() }

    /**
     * Both paints take the filter so lines and the solid fill are tinted alike.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    companion object {
        const val SPACING_DP = 6f
        const val STROKE_DP = 1.5f
        const val SPEED_DP = 40f   // default drift speed
        const val UPLOAD_SPEED_DP = 40f
        const val FADE_MS = 200f   // fade-in of a keyed drawable
        const val DECIPHER_MS = 900f
        const val READY_FILL_MS = 1_600f
        const val FILL_MS = 900f
        const val JIGGLE_MS = 300f
        const val VELOCITY_MS = 350f
        const val TURNOVER_MS = 900f
        const val EASE_MS = 650f
        const val BREATH_MS = 600f

        const val BREATH = 0.12f
        const val JIGGLE_RAD = 0.05
        const val WAVELENGTH_DP = 64f         // period of the sweep
        const val WAVE_DP = 1.6f
        const val SIGNAL_DP = 3.5f
        const val CURL_DP = 24f               // period of the curl
        const val CURL_DP_AMP = 3f
        const val VOICE_HZ = 1.0
        const val CURL_STEP = 0.9

        /** Sample spacing along a bent line. */
        private const val SEGMENT_DP = 2.5f

        const val INSET_DP = 6f

        /**
         * Process-wide maps keyed by message key; entries stay until forget or carry removes them.
         */
        private val STATES = HashMap<String, HatchState>()
        private val BORN = HashMap<String, Long>()

        /** A deterministic value in `[0, 1)` for line [j] and term [i]. */
        fun lineRandom(j: Int, i: Int): Double =
            (sin(j * 127.1 + i * 311.7) * 43_758.5453).let { it - floor(it) }

        /** The wave offset of line [j] at position [x] for phase [p]. */
        fun signal(x: Double, j: Int, p: Double): Double {
            // u counts phase in whole cycles.
            val u = p / (2 * PI)
            // The factors lie in [0,1], [0.2,1], [-1,1] and [-1,1], so the result stays within
            // [-1, 1] before scaling by wave and density; lineRandom gives each line its own
            // phases.
            return (sin(x * (2 * PI) / 220 + PI / 2 * u + lineRandom(j, 1) * (2 * PI)) * 0.5 + 0.5) *
                (sin(2.5132741228718345 * u + lineRandom(j, 2) * (2 * PI)) * 0.4 + 0.6) *
                sin(8.79645943005142 * x / 64f + lineRandom(j, 3) * (2 * PI)) *
                cos((lineRandom(j, 4) * 0.3 + 0.6) * (2 * PI) * u)
        }

        /** Whether a state is stored for [key]. */
        fun has(key: String) = synchronized(STATES) { STATES.containsKey(key) }
        fun stateOf(key: String) = synchronized(STATES) { STATES[key] }
        /** Drops the stored state and birth time for [key]. */
        fun forget(key: String) {
            synchronized(STATES) { STATES.remove(key); BORN.remove(key) }
        }

        /**
         * Whether [key] at [stage] still has something to show: false once the stage is ready and
         * the state is unlined or past [READY_FILL_MS].
         */
        fun wants(key: String, stage: HatchStage, now: Long = SystemClock.uptimeMillis()): Boolean {
            // With no stored state only a non-ready stage wants drawing; the advanced copy is used
            // only for this check and is not written back.
            val s = synchronized(STATES) { STATES[key] }?.advanced(stage, 0f, now) ?: return stage != HatchStage.READY
            // For example, a lined READY state entered 1000 ms ago still wants drawing, and at
            // 1700 ms it no longer does.
            return !(s.stage == HatchStage.READY && (!s.lined || !(now - s.since < READY_FILL_MS)))
        }

        /**
         * Milliseconds left of the ready fill of a received message, or null when there is none.
         */
        fun decipheringLeft(key: String, now: Long = SystemClock.uptimeMillis()): Long? {
            val s = synchronized(STATES) { STATES[key] } ?: return null
            if (!s.received || s.stage != HatchStage.READY) return null
            // E.g. a received READY state entered 600 ms ago has 1000 ms left; at 1600 ms or later
            // the zero or negative result turns into null.
            val left = READY_FILL_MS - (now - s.since)
            return left.toLong().takeIf { it > 0 }
        }

        /**
         * Moves the state and birth time stored under [from] to [to], unless [to] already has one.
         */
        fun carry(from: String, to: String) {
            synchronized(STATES) {
                // A no-op move, an occupied target or an empty source all return from carry
                // itself, so HeightMemory.carry is skipped in those cases too.
                if (from == to) return
                if (to in STATES) return
                STATES.remove(from)?.let { STATES[to] = it } ?: return
                // The birth time moves only alongside a state, keeping the fade-in of the carried
                // drawable where it was.
                BORN.remove(from)?.let { BORN[to] = it }
            }
            HeightMemory.carry(from, to)
        }

        /**
         * Drift speed in dp for a measured byte rate, falling back to an assumed rate for the
         * network type when none is measured.
         */
        fun speedFor(bytesPerSecond: Double?, wifi: Boolean): Float {
            // An unmeasured rate assumes 2e6 bytes/s on wifi and 20,000 otherwise.
            val measured = bytesPerSecond ?: if (wifi) 2e6 else 20_000.0
            // Logarithmic in rate: 20,000 B/s gives 10 + 18 * log10(3) ≈ 18.6 dp, 2e6 gives about
            // 51.5, a zero rate gives 10, and the result is held within 8..70.
            return (10 + 18 * log10(1 + measured / 10_000)).toFloat().coerceIn(8f, 70f)
        }

        /** Per-channel linear interpolation between two ARGB colors. */
        private fun mix(a: Int, b: Int, t: Float): Int {
            // Extracts the 8-bit channel at the given bit shift.
            fun ch(c: Int, shift: Int): Int = (c shr shift) and 0xFF
            fun lerp(a: Int, b: Int, t: Float, shift: Int): Int =
                (ch(a, shift) + (ch(b, shift) - ch(a, shift)) * t).toInt().coerceIn(0, 255)
            // E.g. halfway from opaque black to opaque white gives alpha 255 and each color
            // channel 127, since 127.5 is truncated.
            return (lerp(a, b, t, 24) shl 24) or (lerp(a, b, t, 16) shl 16) or
                (lerp(a, b, t, 8) shl 8) or lerp(a, b, t, 0)
        }
    }
}
