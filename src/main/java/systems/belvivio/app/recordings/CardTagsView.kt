/*
 * Lays out tag chips in one row, left to right, and shows only as many as fit beside an optional
 * trailing view. onMeasure measures every child without limits, reserves the trailing view's
 * width, counts the chips that fit and stores that count in shown. onLayout then places those
 * chips and the trailing view, so it relies on the count from the latest measure. Chips that do
 * not fit stay attached but get an empty rectangle.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import systems.belvivio.app.ui.Ui

/** The tag strip: as many chips as fit on one line, then the trailing view. */
class CardTagsView(context: Context, ui: Ui,
    /** The chips, laid out in list order. */
    private val chips: List<View>,
    /** Trailing view, always laid out after the shown chips; may be null. */
    private val last: View? = null,
) : ViewGroup(context) {

    /** How many chips fit on the line at the last measure. */
    private var shown = 0

    /**
     * The space between neighbouring chips, and between the last shown chip and the trailing view.
     */
    private val gap = ui.dp(6)

    /** One content description for the whole strip: the chip texts, joined. */
    init { chips.forEach(::addView); last?.let(::addView);
        // The trailing view's text is included when it is a TextView. Non-text children are
        // skipped, and the description is null when none of the children has text.
        contentDescription = (chips + listOfNotNull(last))
            .mapNotNull { (it as? TextView)?.text?.toString() }.joinToString(", ").ifEmpty { null } }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // Each child gets its natural size, so one long chip is never squeezed to fit.
        chips.forEach { it.measure(free, free) }; last?.measure(free, free)
        // The trailing view's width is reserved first; the chips give way to it.
        val room = width - (last?.let { it.measuredWidth + if (chips.isEmpty()) 0 else gap } ?: 0)
        var used = 0
        shown = 0
        for (chip in chips) {
            val next = used + chip.measuredWidth + if (shown > 0) gap else 0
            // The loop stops at the first chip that overflows, so a smaller chip after it is never
            // tried and list order is kept.
            if (next > room) break
            used = next; shown++
        }
        // The height comes from the tallest child, hidden chips included.
        setMeasuredDimension(width, (chips + listOfNotNull(last)).maxOfOrNull { it.measuredHeight } ?: 0)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { var x = 0
        chips.forEachIndexed { i, chip ->
            if (i < shown) { chip.layout(x, 0, x + chip.measuredWidth, chip.measuredHeight)
                // x moves one gap past each shown chip, so the trailing view starts a gap after
                // the last one, or at 0 when no chip fits.
                x += chip.measuredWidth + gap } else chip.layout(0, 0, 0, 0) }
        last?.layout(x, 0, x + last.measuredWidth, last.measuredHeight) }
}
