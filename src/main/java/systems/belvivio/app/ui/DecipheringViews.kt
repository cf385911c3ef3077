/*
 * Builds the placeholder views shown while content is being deciphered, fetched or encrypted. Each
 * builder pairs a caption, usually a shimmering one, with either placeholder bars or a seal mark.
 * The seal is sized by Deciphering.capHeight and lowered by centreOnCapitals so it sits on the
 * caption's capital letters. The outermost view carries the announcement as its content
 * description, while the seals and bars are excluded from accessibility so nothing is read twice.
 */
package systems.belvivio.app.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.R

/**
 * The deciphering wait: the seal mark set on the capitals of a shimmering caption, announced as
 * [Deciphering.SPOKEN]. [title] sets the caption in the medium weight.
 */
internal fun Ui.deciphering(size: Float, title: Boolean = true): View {
    val row = FrameLayout(context)
    val text = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
    }
    val face = if (title) sansMedium else sans
    val shimmer = StatusShimmer(context, SealWords.DECIPHERING).apply {
        maxLines = 1
        typeface = face
        textSize = size
        setTextColor(color(R.color.text_secondary))
        setPadding(0, 0, 0, 0)
        Ui.beside(this)
    }
    // decipheringSeal gives the mark LinearLayout.LayoutParams, which both the margin cast and
    // centreOnCapitals rely on. centreOnCapitals reads the shimmer's paint, so it must run after
    // the typeface and size are set.
    val mark = decipheringSeal(size, face)
    (mark.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(4)
    centreOnCapitals(mark, shimmer, mark.layoutParams.height)
    text.addView(mark)
    text.addView(shimmer)
    row.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // The row announces Deciphering.SPOKEN, and the mark inside it is hidden from accessibility.
    row.contentDescription = Deciphering.SPOKEN
    return row
}

/**
 * The seal mark sized to the cap height of [face] at [size] sp, optionally tinted, and unlocked.
 */
internal fun Ui.decipheringSeal(size: Float, face: Typeface = sans, tint: Int? = null): SealMotion {
    val height = Math.round(Deciphering.capHeight(context, size, face))
    return SealMotion(context).apply {
        tight = true
        outline = 0f
        setPadding(0, 0, 0, 0)
        // The width is the height times SEAL_ASPECT, rounded up, so a 10 px cap height gives a
        // mark 20 px wide.
        layoutParams = LinearLayout.LayoutParams(
                Math.ceil((height * Deciphering.SEAL_ASPECT).toDouble()).toInt(), height)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (tint != null) this.tint(tint)
        unlock(true)
    }
}

/**
 * A deciphering caption over placeholder lines, for text that is still being deciphered.
 */
internal fun Ui.decipheringText(minHeight: Int = 0): View =
        placeholderText(deciphering(13f, title = false), Deciphering.SPOKEN, minHeight)

/**
 * A placeholder for a wait that reports its current [step], with [lines] rounds of placeholder
 * lines beneath it.
 */
internal fun Ui.fetchingText(step: String, lines: Int = 2, minHeight: Int = 0): View {
    val head = StatusShimmer(context, step).apply {
        maxLines = 1
        typeface = sans
        textSize = 13f
        setTextColor(color(R.color.text_secondary))
        setPadding(0, 0, 0, 0)
    }
    // The spoken text comes from StatusWords.base rather than from the raw step.
    return placeholderText(head, StatusWords.base(step), minHeight, rounds = lines)
}

/**
 * [head] over [rounds] sets of placeholder lines (at least one), announced as [spoken].
 */
private fun Ui.placeholderText(head: View, spoken: String, minHeight: Int, rounds: Int = 1): View {
    val frame = FrameLayout(context)
    frame.minimumHeight = minHeight
    val column = LinearLayout(frame.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(4), dp(16), dp(4), dp(8))
    }
    column.addView(head)
    // Zero or negative rounds still draw one set. Each set adds one bar per entry of
    // Deciphering.LINES, so fetchingText's default of 2 gives eight bars.
    repeat(rounds.coerceAtLeast(1)) {
        for (weight in Deciphering.LINES) {
            val line = LinearLayout(column.context)
            line.orientation = LinearLayout.HORIZONTAL
            val bar = View(line.context)
            val drawable = GradientDrawable()
            drawable.setCornerRadius(dpf(4f))
            drawable.setColor(color(R.color.divider))
            bar.background = drawable
            // The bars are decoration only, and the frame's description carries the meaning.
            bar.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            line.addView(bar, LinearLayout.LayoutParams(0, dp(10), weight))
            // A spacer with the remaining weight makes each row's weights add up to 1, so a 0.60
            // entry draws a bar across 60% of the column's inner width.
            line.addView(View(line.context), LinearLayout.LayoutParams(0, dp(10), 1f - weight))
            column.addView(line, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            })
        }
    }
    frame.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    frame.contentDescription = spoken
    return frame
}

/**
 * A shimmering status line of up to two lines, announced as its own [text].
 */
internal fun Ui.encrypting(text: String, size: Float): View =
        StatusShimmer(context, text).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            typeface = sans
            textSize = size
            setTextColor(color(R.color.text_secondary))
            setPadding(0, 0, 0, 0)
            Ui.beside(this)
            contentDescription = text
        }

/** The seal mark sized to the cap height of [face] at [size] sp, loading. */
internal fun Ui.sealDance(size: Float, face: Typeface = sans): SealMotion {
    val height = Math.round(Deciphering.capHeight(context, size, face))
    return SealMotion(context).apply {
        tight = true
        outline = 0f
        setPadding(0, 0, 0, 0)
        layoutParams = LinearLayout.LayoutParams(
                Math.ceil((height * Deciphering.SEAL_ASPECT).toDouble()).toInt(), height)
        // The words beside it say the same thing.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        load()
    }
}

/**
 * Sets the top margin of [mark], [markHeight] pixels tall, so that it is centred on the capitals
 * of [text].
 */
internal fun Ui.centreOnCapitals(mark: View, text: TextView, markHeight: Int) {
    // The mark's top margin is the baseline minus half the cap height minus half the mark height.
    // The baseline is the top padding plus the negated font top (with font padding) or ascent
    // (without it). For example, with no padding, a top of -14 px, a 10 px cap height and a 10 px
    // mark, the margin is 14 - 5 - 5 = 4 px. The text size is divided back into sp because
    // capHeight expects sp.
    val metrics = text.paint.fontMetrics
    // The baseline as set, below the text's top padding.
    val baseline = text.paddingTop + -(if (text.includeFontPadding) metrics.top else metrics.ascent)
    // capHeight takes sp, while the view's text size is in pixels.
    val capHeight = Deciphering.capHeight(
            context, text.textSize / context.resources.displayMetrics.scaledDensity,
            text.typeface ?: sans)
    (mark.layoutParams as LinearLayout.LayoutParams).topMargin =
            Math.round(baseline - capHeight / 2f - markHeight / 2f)
}

/**
 * The loading seal beside a one-line [text] that takes the rest of the row.
 */
internal fun Ui.decipheringAudio(text: String, size: Float): View {
    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
    }
    val label = TextView(context).apply {
        this.text = text
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        typeface = sans
        textSize = size
        setTextColor(color(R.color.text_secondary))
        setPadding(0, 0, 0, 0)
        Ui.beside(this)
    }
    // Uses sealDance, whose mark is loading, rather than the unlocked mark from decipheringSeal.
    val mark = sealDance(size)
    (mark.layoutParams as LinearLayout.LayoutParams).marginEnd = dp(4)
    centreOnCapitals(mark, label, mark.layoutParams.height)
    row.addView(mark)
    // With zero width and weight 1, the label takes all the width left after the mark, so long
    // text ellipsizes instead of pushing the mark out of the row.
    row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    row.contentDescription = text
    return row
}
