/*
 * Lays out one row for a recording card's speakers: a fixed-size icon, an optional bold names text
 * and an optional secondary text. onMeasure sizes the icon and the rest text first, then gives the
 * names whatever width is left, capped at the width of their own text. onLayout places the three
 * children left to right, each one centred vertically. The spoken description comes from
 * SpeakerLine.spoken, and callers can read empty to see whether either text exists.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.ceil
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * One line: the people icon, then the names (bold, truncated to what is left), then the rest.
 * The names only get the width that the icon and the rest leave over.
 */
class CardVoicesView(
    context: Context,
    private val ui: Ui,
    speakers: SpeakerLine.Line
) : ViewGroup(context) {
    private val icon = CardLineView.icon(context, ui, R.drawable.ic_meta_people)
    /**
     * Names is null when CardLine.names returns null or an empty string, so no empty bold text is
     * added. Rest only needs to be non-null to get a view.
     */
    private val names: TextView? = CardLine.names(speakers)?.takeIf { it.isNotEmpty() }?.let {
        text(bold = true).apply { text = it }
    }
    private val rest: TextView? = CardLine.rest(speakers)?.let {
        text(bold = false).apply { text = it }
    }

    private val iconSize = ui.dp(13)
    private val iconGap = ui.dp(4)
    private val namesGap = ui.dp(4)

    private fun text(bold: Boolean) = TextView(context).apply {
        typeface = if (bold) ui.sansMedium else ui.sans
        textSize = 12f
        includeFontPadding = false
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(ui.color(if (bold) R.color.text_primary else R.color.text_secondary))
        // The whole view carries the spoken description, so the single lines stay silent.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        addView(icon)
        listOfNotNull(names, rest).forEach(::addView)
        contentDescription = SpeakerLine.spoken(speakers)
    }

    /**
     * True when neither text exists and only the icon remains; the view then measures to the
     * icon's height.
     */
    val empty: Boolean get() = names == null && rest == null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        icon.measure(
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
        )

        rest?.measure(unconstrained, unconstrained)
        // Space kept for the rest text plus the gap before it, which is counted only when names
        // come first. For example, a rest text 60 px wide after names gives 60 + namesGap.
        val restWidth = rest?.let { it.measuredWidth + if (names != null) namesGap else 0 } ?: 0
        names?.let {
            // The names take what the icon and the rest leave, but no more than their own text needs.
            val available = (width - iconSize - iconGap - restWidth).coerceAtLeast(0)
            // Measuring the paint width directly, rounded up, keeps a short name from stretching
            // over all the leftover space. With width 300, icon 13, gap 4 and restWidth 64, 219 is
            // available, and a name 90 px wide measures at 90.
            val lineWidth = ceil(it.paint.measureText(it.text.toString())).toInt()
            it.measure(
                MeasureSpec.makeMeasureSpec(minOf(lineWidth, available), MeasureSpec.EXACTLY),
                unconstrained
            )
        }

        // The icon is always in the list, so maxOf never sees an empty list.
        val height = listOfNotNull(icon, names, rest).maxOf { it.measuredHeight }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // This holds the view's full height; each child gets y = (height − child height) / 2, so a
        // 13 px icon in a 16 px row sits at y 1.
        val center = bottom - top
        fun place(view: View, x: Int): Int {
            val y = (center - view.measuredHeight) / 2
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return x + view.measuredWidth
        }
        // The order and gaps match what onMeasure reserved; namesGap is added only after names.
        var x = place(icon, 0) + iconGap
        names?.let { x = place(it, x) + namesGap }
        rest?.let { place(it, x) }
    }
}
