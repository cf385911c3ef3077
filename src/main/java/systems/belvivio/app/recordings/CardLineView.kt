/*
 * Lays out one card's footer as a single row. An optional lead view overhangs the left edge,
 * followed by time, clock and duration, device icon and label, a role pill or unread dot, and
 * fixed-size trailing views pinned to the right. onMeasure works out the width left after the lead
 * and trailing views and decides whether the row is tight. It then has CardLine.fit split that
 * width among device text, device icon and time, storing the results in widths. onLayout reads
 * widths, tight and gapNow as onMeasure left them, so each layout relies on a measure before it.
 * The companion supplies the icon, ink-inset and chip factories.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.ui.Ui

/**
 * One card's footer line.
 */
internal class CardLineView(
    context: Context,
    private val ui: Ui,
    time: String?,
    duration: String?,
    device: Pair<Int, String>?,
    private val trailing: List<View>,
    role: String? = null,
    roleColor: Int? = null,
    private val lead: View? = null,
    unread: Boolean = false,
) : ViewGroup(context) {

    /**
     * Each text part exists only when its argument is non-null. The clock icon and duration text
     * both come from duration, so one never appears without the other.
     */
    private val timeText = time?.let { text().apply { setText(it) } }
    private val clockIcon = duration?.let { icon(context, ui, R.drawable.ic_meta_clock) }
    private val clockInk = ink(R.drawable.ic_meta_clock)

    /**
     * Falls back to FULL insets when there is no device. It is then never used, because deviceIcon
     * is null too.
     */
    private val deviceInk = device?.let { ink(it.first) } ?: Ink.FULL
    private val durationText = duration?.let { text().apply { setText(it) } }

    private val deviceIcon = device?.let { icon(context, ui, it.first) }
    private val deviceText = device?.let { text().apply { setText(it.second) } }

    /** A pill tinted by the role's color. */
    private val roleText = role?.let { pill(it, roleColor) }

    /** Unread marker, shown only when there is no role pill. */
    private val dot = if (unread && role == null) View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ui.color(R.color.cardinal)) }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    } else null

    /**
     * These sizes are read by both measure and layout, so they must stay in step.
     */
    private val dotSize = ui.dp(DOT_DP)
    private val iconSize = ui.dp(13)

    /**
     * leadIcon is the width the lead takes in the row. leadBox is the larger square it is measured
     * into, centred on that width.
     */
    private val leadIcon = ui.dp(LEAD_DP)
    private val leadBox = ui.dp(34)

    private val iconGap = ui.dp(4)
    private val partGap = ui.dp(10)
    /**
     * Used as the row height and as the exact square every trailing view is measured into.
     */
    private val box = ui.dp(38)

    /**
     * Widths fitted to the device text, the device icon and the time, in that order.
     */
    private val widths = FloatArray(3)

    /**
     * Lets the lead at negative x and trailing views past the right edge draw outside this view's
     * bounds.
     */
    init {
        clipChildren = false
        lead?.let(::addView)
        listOfNotNull(timeText, clockIcon, durationText, deviceIcon, deviceText, roleText, dot).forEach(::addView)
        // Trailing views are added last, so by default they draw over earlier children.
        trailing.forEach(::addView)
        // The parts are joined with ". " into one description for the row. The children are hidden
        // from accessibility, so this is what a screen reader hears. With no parts, it becomes
        // null rather than an empty string.
        contentDescription = listOfNotNull(
            time,
            duration?.let { L.t(R.string.card_line_view_duree, it) },
            device?.second,
            role,
            if (dot != null) L.t(R.string.main_activity_nouveau) else null,
        ).joinToString(". ").ifEmpty { null }
    }

    private fun text() = TextView(context).apply {
        typeface = ui.sans; textSize = TEXT_SP; includeFontPadding = false
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        setTextColor(ui.color(R.color.text_secondary))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * A pill outlined in the role's color at alpha 110.
     */
    private fun pill(words: String, integer: Int?) = TextView(context).apply {
        text = words; typeface = ui.sansMedium; textSize = 11f; includeFontPadding = false; isSingleLine = true
        // The text takes the role colour when one is given. Otherwise it and the stroke fall back
        // to theme colours.
        setTextColor(integer ?: ui.color(R.color.text_secondary))
        setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2))
        background = GradientDrawable().apply {
            // The radius is far larger than the pill's height, so the ends are fully round.
            cornerRadius = ui.dpf(99f)
            setStroke(ui.dp(1), if (integer != null) ColorUtils.setAlphaComponent(integer, 110) else ui.color(R.color.divider))
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the spec's size is used, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val ic = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
        listOfNotNull(clockIcon, deviceIcon).forEach { it.measure(ic, ic) }
        val tr = MeasureSpec.makeMeasureSpec(box, MeasureSpec.EXACTLY)
        trailing.forEach { it.measure(tr, tr) }
        lead?.measure(MeasureSpec.makeMeasureSpec(leadBox, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leadBox, MeasureSpec.EXACTLY))

        // This is the width left for the row's parts. Example in ui.dp units: width 300 with two
        // trailing views gives 2·38 − 7 + 4 = 73 off, and a lead takes 18 more, leaving 209.
        val budget = width -
            (if (trailing.isEmpty()) 0 else trailing.size * box - ui.dp(OVERHANG) + ui.dp(4)) -
            (if (lead != null) leadIcon else 0)

        // These parts are measured at natural size and are never shrunk. Only device text, device
        // icon and time go through the fit.
        durationText?.measure(unbounded, unbounded)
        roleText?.measure(unbounded, unbounded)
        dot?.measure(MeasureSpec.makeMeasureSpec(dotSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dotSize, MeasureSpec.EXACTLY))
        // With a role pill that doesn't fit, gaps shrink and the clock glyph is dropped.
        tight = roleText != null && fixedFor(partGap, icons = true) + wanted(partGap) > budget - (if (lead != null) partGap else 0)
        gapNow = if (tight) ui.dp(6) else partGap
        val fixed = fixedFor(gapNow, icons = !tight)
        // The device icon share gets the same value in both slots of its Part.
        val iconShare = if (deviceIcon != null) (iconSize + iconGap + gapNow).toFloat() else 0f
        // The order of this list must match widths: device text, device icon, time.
        val want = listOf(
            CardLine.Part(deviceText.fullWidth(), ui.dpf(28f)),
            CardLine.Part(iconShare, iconShare),
            CardLine.Part(timeText?.let { it.fullWidth() + gapNow } ?: 0f, timeText?.let { it.fullWidth() + gapNow } ?: 0f),
        )
        // The results are copied into widths by index.
        CardLine.fit(budget - (if (lead != null) gapNow else 0), fixed, want).forEachIndexed { i, v -> widths[i] = v.toFloat() }
        deviceText.exact(unbounded, widths[0])
        // The time's share includes its leading gap. That gap is removed here because onLayout
        // adds it separately through gap().
        timeText.exact(unbounded, (widths[2] - gapNow).coerceAtLeast(0f))
        // The height is always box, whatever the height spec.
        setMeasuredDimension(width, box)
    }

    /**
     * Measures the full unellipsized text with the paint, not the view's measured width. A null
     * view counts as 0.
     */
    private fun TextView?.fullWidth() = this?.let { it.paint.measureText(it.text.toString()) } ?: 0f

    /** True when a role pill is shown and the line doesn't fit at the normal gap. */
    private var tight = false
    /**
     * Counts one gap between each pair of the clock, role and dot parts. With one or none present
     * the count is 0, because −1 is coerced. The measured widths it reads must come after the
     * measure calls above.
     */
    private fun fixedFor(gap: Int, icons: Boolean): Int =
        (listOfNotNull(clockIcon, roleText, dot).size - 1).coerceAtLeast(0) * gap +
            (if (clockIcon != null && icons) iconSize + iconGap else 0) +
            (durationText?.measuredWidth ?: 0) + (roleText?.measuredWidth ?: 0) + (dot?.measuredWidth ?: 0)
    /**
     * Set in onMeasure and read by gap() in onLayout.
     */
    private var gapNow = 0
    /**
     * Adds up the same natural widths as the first values of the want list, for the tight test.
     */
    private fun wanted(gap: Int) =
        (if (deviceIcon != null) iconSize + iconGap + gap else 0) + deviceText.fullWidth() +
            (timeText?.let { it.fullWidth() + gap } ?: 0f)

    /**
     * The width is rounded up so a fractional fit is not narrower than the text. A negative width
     * becomes 0.
     */
    private fun TextView?.exact(spec: Int, width: Float) =
        this?.measure(MeasureSpec.makeMeasureSpec(kotlin.math.ceil(width).toInt().coerceAtLeast(0), MeasureSpec.EXACTLY), spec)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val h = b - t
        // Vertical middle of the capitals of the first text on the line.
        val baseline = (timeText ?: durationText ?: deviceText)?.let { it.baseline + (h - it.measuredHeight) / 2f - capHeight(it) / 2f } ?: h / 2f

        var x = 0
        fun place(view: View) {
            // Children are centred vertically, matching the centring the baseline formula assumes.
            val top = ((h - view.measuredHeight) / 2)
            view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
            x += view.measuredWidth
        }
        // Every part but the first is preceded by a gap.
        var first = true
        fun gap() { if (!first) x += gapNow; first = false }

        lead?.let {
            // Example in ui.dp units: (34 − 18) / 2 = 8 and top (38 − 34) / 2 = 2, so the box
            // spans −8 to 26.
            val by = (leadBox - leadIcon) / 2
            val top = (h - leadBox) / 2
            // The lead's box is centred on its icon and overhangs the left edge.
            it.layout(-by, top, -by + leadBox, top + leadBox)
            // The next part starts after the lead's width and gets a gap, because first is
            // cleared.
            x = leadIcon
            first = false
        }

        // Time is shown only when the fit gave it width. Otherwise it is hidden.
        timeText?.takeIf { widths[2] > 0f }?.let { gap(); place(it) } ?: hide(timeText); clockIcon?.let {
            gap()
            // A tight line hides the clock glyph but keeps the duration.
            if (tight) {
                hide(it)
            } else {
                // placeIcon returns the x just past the glyph's ink plus iconGap, so the duration
                // follows with no part gap.
                x = placeIcon(baseline, it, clockInk, x)
            }
            durationText?.let(::place)
        }
        deviceIcon?.takeIf { widths[1] > 0f }?.let {
            gap()
            x = placeIcon(baseline, it, deviceInk, x)
            // The label can be dropped while the icon stays, when its share is 0.
            deviceText?.takeIf { widths[0] > 0f }?.let(::place) ?: hide(deviceText)
        }
        // A zero icon share drops the whole device part, label included.
        if (deviceIcon != null && widths[1] <= 0f) {
            hide(deviceIcon)
            hide(deviceText)
        }

        roleText?.let { gap(); x = placePill(baseline, it, x) }
        dot?.let {
            gap()
            // The dot is centred on the caps' middle rather than the row's middle.
            val top = (baseline - dotSize / 2f).roundToInt()
            it.layout(x, top, x + dotSize, top + dotSize)
            x += dotSize
        }

        // The right edge starts OVERHANG past the view's width. Walking in reverse puts the last
        // trailing view rightmost. Example in ui.dp units: width 300 with two views gives lefts at
        // 269 and 231.
        var right = r - l + ui.dp(OVERHANG)
        trailing.asReversed().forEach { right -= box; it.layout(right, (h - it.measuredHeight) / 2, right + it.measuredWidth, (h - it.measuredHeight) / 2 + it.measuredHeight) }
    }

    /**
     * Places an icon by its ink rather than its box and returns the x after it.
     */
    private fun placeIcon(baseline: Float, view: View, ink: Ink, x: Int): Int {
        // Ink insets are in a 24-unit grid, scaled to iconSize. Example: iconSize 26 px and phone
        // insets 5.5 give 6 px each side. The box starts at x − 6, and the next x is x + 14 +
        // iconGap.
        val scale = iconSize.toFloat() / 24f
        val start = x - (ink.left * scale).roundToInt()
        val top = (baseline - iconSize / 2f).roundToInt()
        view.layout(start, top, start + iconSize, top + iconSize)
        return start + iconSize - (ink.right * scale).roundToInt() + iconGap
    }

    private fun placePill(baseline: Float, view: TextView, x: Int): Int {
        // Shifts the pill so that the middle of its caps lands on the row's caps middle.
        val top = (baseline - (view.baseline - capHeight(view) / 2f)).roundToInt()
        view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
        return x + view.measuredWidth
    }
    /**
     * Gives a dropped part empty bounds so it doesn't keep its place from an earlier layout.
     */
    private fun hide(view: View?) { view?.layout(0, 0, 0, 0) }

    /** Measured from the bounds of an "H". */
    private fun capHeight(view: TextView): Float =
        Rect().also { view.paint.getTextBounds("H", 0, 1, it) }.height().toFloat()

    companion object {
        const val DOT_DP = 8
        const val LEAD_DP = 18
        const val TEXT_SP = 12f
        // A slot value telling chip to use theme colours instead of TagPalette.
        const val NEUTRAL = -1
        // How far trailing views extend past the right edge, in ui.dp units. It is also credited
        // back to the width budget.
        const val OVERHANG = 7

        /** Left and right inset of a glyph's ink, in the icon's 24-unit grid. */
        data class Ink(val left: Float, val right: Float) {
            companion object { val FULL = Ink(2f, 2f) }
        }

        /**
         * Ink insets of the meta icons.
         */
        fun ink(res: Int) = when (res) {
            // Each listed icon maps to its insets. Any other resource gets FULL.
            R.drawable.ic_meta_clock, R.drawable.ic_meta_mac -> Ink(2f, 2f)
            R.drawable.ic_meta_import -> Ink(3.5f, 5.5f)
            R.drawable.ic_meta_tutorial -> Ink(2f, 2f)
            R.drawable.ic_meta_phone -> Ink(5.5f, 5.5f)
            R.drawable.ic_meta_mic, R.drawable.ic_card -> Ink(4.5f, 4.5f)
            else -> Ink.FULL
        }

        fun icon(context: Context, ui: Ui, res: Int) = ImageView(context).apply {
            // Tinted with the secondary text colour and hidden from accessibility like the text
            // parts.
            setImageResource(res)
            setColorFilter(ui.color(R.color.text_secondary))
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        // Any category not listed, null included, maps to ic_card.
        fun deviceIcon(category: String?) = when (category) {
            "Mac" -> R.drawable.ic_meta_mac
            Origin.PHONE -> R.drawable.ic_meta_phone
            Origin.WIRELESS_MICS -> R.drawable.ic_meta_mic
            "Import" -> R.drawable.ic_meta_import
            Origin.TUTORIAL -> R.drawable.ic_meta_tutorial
            else -> R.drawable.ic_card
        }

        /**
         * A filled tag chip; [NEUTRAL] takes the secondary text and inline value colors.
         */
        fun chip(context: Context, ui: Ui, label: String, slot: Int): TextView = TextView(context).apply {
            text = label; typeface = ui.sansMedium; textSize = 11f; includeFontPadding = false; isSingleLine = true
            // Any slot other than NEUTRAL is passed to TagPalette for both text and fill colours.
            val neutral = slot == NEUTRAL
            setTextColor(if (neutral) ui.color(R.color.text_secondary) else TagPalette.text(context, slot))
            setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3))
            background = GradientDrawable().apply {
                cornerRadius = ui.dpf(99f)
                setColor(if (neutral) ui.color(R.color.inline_value) else TagPalette.tint(context, slot))
            }
        }

        /**
         * A chip outlined in the given color, not filled.
         */
        fun reviewChip(context: Context, ui: Ui, label: String, color: Int) = TextView(context).apply {
            text = label; typeface = ui.sansMedium; textSize = 11f; includeFontPadding = false; isSingleLine = true
            setTextColor(color); setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2))
            // The stroke uses the colour at alpha 110 of 255, like the role pill, while the text
            // keeps it fully opaque.
            background = GradientDrawable().apply { cornerRadius = ui.dpf(999f); setStroke(ui.dp(1), ColorUtils.setAlphaComponent(color, 110)) }
        }
    }
}
