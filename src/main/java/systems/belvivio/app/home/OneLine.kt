/*
 * Shrinks a text view's font step by step until the text fits its measured width on one line. If
 * nothing fits, it uses two ellipsized lines at the largest size. Each measure pass sets size and
 * line count before TextView measures.
 */
package systems.belvivio.app.home

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Une valeur longue sur une ligne : la plus grande taille de [SIZES] qui tient dans la largeur,
 * sinon deux lignes terminées par des points de suspension. La décision tient dans [onMeasure].
 */
class OneLine(context: Context) : TextView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The available width excludes horizontal padding.
        val available = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Largeur non bornée : la plus grande taille, sans mesurer.
        val textSize = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) SIZES.first()
        else SIZES.firstOrNull { size ->
            paint.textSize = size * resources.displayMetrics.scaledDensity
            paint.measureText(text.toString()) <= available
        }
        // A null textSize means no size fit, so it falls back to 12sp with two lines.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize ?: SIZES.first())
        // Rien ne tient : deux lignes, puis points de suspension.
        maxLines = if (textSize != null) 1 else 2
        ellipsize = TextUtils.TruncateAt.END
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        // Tailles essayées, en sp, de la plus grande à la plus petite.
        val SIZES = floatArrayOf(12f, 11f, 10.5f)
    }
}
