/*
 * Holds the values the deciphering placeholders share: their spoken wording, the placeholder line
 * proportions, the seal's width-to-height ratio, and a cap-height measurement that the views use
 * to size the seal and align it with text.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Shared measurements and wording for the deciphering wait mark. */
internal object Deciphering {

    /** What a screen reader hears in place of the animated wait. */
    val SPOKEN: String
        get() = L.t(R.string.deciphering_dechiffrage_cours)

    /** The proportions of the rows it stands in for, as fractions of the full column. */
    val LINES = floatArrayOf(0.92f, 0.78f, 0.86f, 0.60f)

    /** Width of the seal mark as a multiple of its height. */
    val SEAL_ASPECT = 1.9488f

    /**
     * Cap height in pixels of [face] at [size] sp, measured from a rendered 'H'. Falls back to
     * 0.727 of the text size when the glyph has no bounds.
     */
    fun capHeight(context: Context, size: Float, face: Typeface): Float {
        val paint = Paint().apply {
            typeface = face
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.resources.displayMetrics)
        }
        val bounds = Rect()
        paint.getTextBounds("H", 0, 1, bounds)
        // The size is converted from sp to pixels first, so the result is in pixels. A zero-height
        // bound for 'H' takes the fallback.
        return bounds.height().toFloat().takeIf { it > 0f } ?: (paint.textSize * 0.727f)
    }
}
