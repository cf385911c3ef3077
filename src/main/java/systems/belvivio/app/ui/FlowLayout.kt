/*
 * Places children in rows like wrapped text. onMeasure and onLayout walk the visible children with
 * the same break rule, so the measured height matches the rows that get laid out. The measured
 * width is always the full width the parent offers, and GONE children take no space.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays out its children left-to-right like text, WRAPPING onto new rows when they don't all fit.
 *
 * Honours child margins. Children measure at AT_MOST, so none can overflow the row width.
 */
internal class FlowLayout(context: Context) : ViewGroup(context) {

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)
    /**
     * Rejecting any other params makes addView convert them through generateLayoutParams(p), so
     * the margin casts below normally succeed.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var rowWidth = 0
        var rowHeight = 0
        var totalHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Width is capped at the inner width with AT_MOST, while the parent's height spec is
            // passed on unchanged.
            measureChild(child, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec)
            val lp = child.layoutParams as? MarginLayoutParams
            val cw = child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val ch = child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            // Breaks only when the row already holds something, so a child wider than the row
            // still gets a row to itself. With a 300px inner width and children 120px wide
            // including margins, two children fit (240), and the third would make 360, so it
            // starts a new row.
            if (rowWidth + cw > maxWidth && rowWidth > 0) {
                totalHeight += rowHeight; rowWidth = 0; rowHeight = 0
            }
            rowWidth += cw
            rowHeight = max(rowHeight, ch)
        }
        // Completed rows are already in totalHeight, and the last open row's height is added here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight + rowHeight + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as? MarginLayoutParams
            val cw = child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val ch = child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            // This must stay identical to the break rule in onMeasure; otherwise children land
            // beyond the measured height.
            if (x + cw > maxWidth && x > 0) { x = 0; y += rowHeight; rowHeight = 0 }
            val left = paddingLeft + x + (lp?.leftMargin ?: 0)
            val top = paddingTop + y + (lp?.topMargin ?: 0)
            // Margins shift the child's position, but the child itself occupies only its measured
            // size.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += cw
            rowHeight = max(rowHeight, ch)
        }
    }
}
