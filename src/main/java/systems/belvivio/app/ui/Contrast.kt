/*
 * Computes WCAG contrast for sRGB colours and adjusts colours until they meet a minimum ratio.
 * luminance linearises and weights the channels, and ratio compares two luminances. legible and
 * onFill build on ratio to adjust or pick a foreground. over and mix blend channel by channel and
 * always return an opaque colour.
 */
package systems.belvivio.app.ui

import android.graphics.Color
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * WCAG 2.x contrast maths: relative luminance, contrast ratios and blending of opaque colours.
 */
object Contrast {

    /** WCAG AA for normal body text. */
    const val AA = 4.5

    /** sRGB to linear light. */
    private fun luminanceLin(c: Int): Double {
        val s = c / 255.0
        // Below 0.03928 the sRGB curve is linear and above it the gamma curve applies, so 0 maps
        // to 0.0 and 255 maps to 1.0.
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance of an OPAQUE colour, from 0 (black) to 1 (white). */
    fun luminance(argb: Int): Double {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // The alpha byte is never read, so a translucent colour is measured as if it were opaque.
        return 0.2126 * luminanceLin(r) + 0.7152 * luminanceLin(g) + 0.0722 * luminanceLin(b)
    }

    /** WCAG contrast ratio between two OPAQUE colours, from 1 (identical) to 21 (black on white). */
    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // Adding 0.05 to both luminances keeps the ratio finite for black: white against black
        // gives 1.05 / 0.05 = 21, and ties in onFill go to the light colour.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** Standard source-over: [fg] at [alpha] (0..255) floated over [bg]. */
    fun over(fg: Int, alpha: Int, bg: Int): Int {
        val a = alpha / 255.0
        fun ch(shift: Int) = (((fg shr shift) and 0xFF) * a + ((bg shr shift) and 0xFF) * (1 - a)).roundToInt()
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    private fun mix(a: Int, b: Int, t: Double): Int {
        fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).roundToInt()
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * [fg] strengthened until its ratio over EVERY one of [backgrounds] is at least [min], and the
     * colour as close to [fg] as that allows. With no backgrounds, [fg] comes back unchanged.
     */
    fun legible(fg: Int, backgrounds: IntArray, min: Double = AA): Int {
        if (backgrounds.isEmpty()) return fg
        // Fade towards black when every background is light, towards white otherwise.
        val toward = if (backgrounds.all { luminance(it) > 0.18 }) Color.BLACK else Color.WHITE
        // The alpha byte is forced to full so that ratio and mix work on an opaque colour.
        var out = 0xFF000000.toInt() or fg
        var t = 0.0
        // Each pass moves another 0.04 towards the target and always remixes from the original
        // colour. After at most 25 passes t reaches 1 and the result is the target itself, even if
        // a background still falls short.
        while (backgrounds.any { ratio(out, it) < min } && t < 1.0) {
            t = (t + 0.04).coerceAtMost(1.0)
            out = mix(0xFF000000.toInt() or fg, toward, t)
        }
        return out
    }

    /**
     * The colour to wear on a solid colour [fill]: [light] or [dark], whichever contrasts more
     * with it.
     */
    fun onFill(fill: Int, light: Int = 0xFFFFFFFF.toInt(), dark: Int = 0xFF16150F.toInt()): Int =
        if (ratio(light, fill) >= ratio(dark, fill)) light else dark
}
