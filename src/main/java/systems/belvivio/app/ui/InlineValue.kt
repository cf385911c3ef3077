/*
 * Finds emails and runs of four-digit hex groups in text with two regexes and covers each with
 * spans. style marks everything find returns, code adds one value named by the caller, and of does
 * that for a bare value. mark chooses per run between ReplacementSpan pills made by span, one per
 * piece, and plain monospace on a background for a long CODE value. Span measures and draws each
 * pill from the surrounding paint, so lines keep their height. hang and Ui.value handle layout:
 * shifting a view whose text opens on a pill, and boxing a standalone value.
 */
package systems.belvivio.app.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ReplacementSpan
import android.text.style.TypefaceSpan
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.R
import kotlin.math.ceil

/**
 * Emails and public keys that sit in the middle of a sentence, drawn as pills. Other values
 * can be marked with [code].
 */
object InlineValue {

    /**
     * A [Kind.CODE] value longer than this is not drawn as a pill but as monospace text on a
     * plain background, since a pill cannot wrap.
     */
    const val MAX_UNBROKEN = 40

    /** Size of the monospace text in a pill, relative to the text around it. */
    const val MONO_SCALE = 0.9f

    /**
     * Nudges [tv] left by a pill's padding when its text opens on a value, so the value's
     * text lines up with the margin.
     */
    fun hang(ui: Ui, tv: TextView): TextView {
        // Only an email or key found by find counts; a value marked through code alone does not
        // shift the view.
        val opens = find(tv.text).firstOrNull()?.start == 0
        // This matches the padX of 4 that span gives every pill.
        if (opens) tv.translationX = -ui.dpf(4f)
        return tv
    }

    // An email address that is not part of a larger word.
    private val EMAIL = Regex(
        """(?<![\w.%+\-])[A-Za-z0-9._%+\-]+@[A-Za-z0-9\-]+(\.[A-Za-z0-9\-]+)*\.[A-Za-z]{2,}(?![\w\-])"""
    )

    // Four or more space-separated groups of four hex digits.
    private val KEY = Regex("""(?<![0-9A-Za-z])[0-9a-fA-F]{4}( [0-9a-fA-F]{4}){3,}(?![0-9A-Za-z])""")

    /** What kind of value a run is. */
    enum class Kind { EMAIL, KEY, CODE }

    /** A value inside [text], with where it sits. */
    data class Run(val start: Int, val end: Int, val kind: Kind)

    /** The values in [text], sorted by start. A key that overlaps an email is dropped. */
    fun find(text: CharSequence): List<Run> {
        /**
         * Regex ranges are inclusive, so one is added to the last index to make an exclusive end.
         */
        val mail = EMAIL.findAll(text).map { Run(it.range.first, it.range.last + 1, Kind.EMAIL) }.toList()
        val key = KEY.findAll(text).map { Run(it.range.first, it.range.last + 1, Kind.KEY) }
            .filter { k -> mail.none { it.start < k.end && k.start < it.end } }
        /**
         * Both lists are already in order, but emails and keys interleave, so the sorted merge is
         * what gives callers one start-ordered list.
         */
        return (mail + key).sortedBy { it.start }
    }

    /**
     * The character ranges a run's pills cover: each group of a key gets its own, so the
     * spaces between groups stay outside the pills.
     */
    fun pieces(run: Run, text: CharSequence): List<IntRange> {
        // Emails and code values get one piece spanning the whole run.
        if (run.kind != Kind.KEY) return listOf(run.start until run.end)
        // For "1234 5678 9abc def0" starting at 10, this yields 10..13, 15..18, 20..23 and 25..28,
        // shifted back from the subsequence into the full text.
        return Regex("""[0-9a-fA-F]{4}""")
            .findAll(text.subSequence(run.start, run.end))
            .map { (it.range.first + run.start)..(it.range.last + run.start) }
            .toList()
    }

    /** [text] with every email and key set in a pill; [text] itself when it has none. */
    fun style(ui: Ui, text: CharSequence): CharSequence {
        val runs = find(text)
        // No copy is made when there is nothing to mark, so callers may get back the very object
        // they passed.
        if (runs.isEmpty()) return text
        val out = SpannableString(text)
        runs.forEach { mark(ui, out, it) }
        return out
    }

    /**
     * [text] with [value] marked as a value, when [value] appears in it verbatim and is not
     * already covered by a pill.
     */
    fun code(ui: Ui, text: CharSequence, value: String?): CharSequence {
        val out = SpannableString(style(ui, text))
        // A null or blank value, or one not in text, gives -1; only the first occurrence is ever
        // used.
        val at = value?.takeIf { it.isNotBlank() }?.let { text.indexOf(it) } ?: -1
        // The !! holds because at is only non-negative when value was non-null; getSpans sees only
        // Span pills, so a value that overlaps an email or key is left unmarked.
        if (at >= 0 && out.getSpans(at, at + value!!.length, Span::class.java).isEmpty()) {
            mark(ui, out, Run(at, at + value.length, Kind.CODE))
        }
        return out
    }

    /** A value with no prose around it, marked as a whole. */
    fun of(ui: Ui, value: String): CharSequence =
        code(ui, value, value)

    /** Sets [run] in [out]: one pill per piece, or plain monospace for a long [Kind.CODE] value. */
    fun mark(ui: Ui, out: Spannable, run: Run) {
        // A 41-character value takes this path, while a 40-character one still becomes a pill.
        if (run.kind == Kind.CODE && run.end - run.start > MAX_UNBROKEN) {
            // A pill is a replacement span and never wraps, so a long value is set in a
            // mono face on a plain background instead.
            out.setSpan(TypefaceSpan("monospace"), run.start, run.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(
                BackgroundColorSpan(ui.color(R.color.inline_value)),
                run.start, run.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return
        }
        pieces(run, out).forEach {
            // Pieces are inclusive ranges, so one is added to last for the span's exclusive end.
            out.setSpan(span(ui, run.kind), it.first, it.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Emails keep the surrounding face; keys and code values are drawn monospace. Corner radius
     * and side padding are both the same 4f.
     */
    fun span(ui: Ui, kind: Kind) =
        Span(ui.color(R.color.inline_value), ui.dpf(4f), ui.dpf(4f), kind != Kind.EMAIL)

    /** A rounded pill behind a value; its text is monospace at [MONO_SCALE] when [mono]. */
    class Span(
        private val fill: Int,
        private val radius: Float,
        private val padX: Float,
        private val mono: Boolean,
    ) : ReplacementSpan() {

        // Built once per span, so every pill from this span shares one fill paint.
        private val back = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }

        /** The paint the text is drawn with: monospace at [MONO_SCALE], or [paint] itself. */
        private fun styled(paint: Paint) =
            if (!mono) paint
            else TextPaint(paint).apply {
                typeface = Typeface.MONOSPACE
                textSize = paint.textSize * MONO_SCALE
            }

        // Filling fm from the surrounding paint, not the smaller monospace one, keeps the line's
        // ascent and descent as they would be for plain text.
        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            // Width is the text in the styled paint plus padding on both sides, rounded up: text
            // 50.2 wide with padX 4 reserves 59.
            return ceil(styled(paint).measureText(text, start, end) + 2 * padX).toInt()
        }

        override fun draw(
            canvas: Canvas, text: CharSequence, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
            val t = styled(paint)
            val w = t.measureText(text, start, end)
            // The box runs from the surrounding paint's ascent to its descent about the baseline,
            // so pills match the line's text height; its width is not rounded, so it can be up to
            // one pixel short of what getSize reserved.
            val box = RectF(x, y + paint.ascent(), x + w + 2 * padX, y + paint.descent())
            canvas.drawRoundRect(box, radius, radius, back)
            // The text is inset by padX and sits on the same baseline y as the text around it.
            canvas.drawText(text, start, end, x + padX, y.toFloat(), t)
        }
    }
}

/**
 * A standalone value in a monospace box. Selectable unless [oneLine], which instead keeps it
 * to one line and ellipsizes the middle.
 */
fun Ui.value(
    text: String,
    size: Float = 12f,
    secondary: Boolean = true,
    oneLine: Boolean = false,
    copyable: Boolean = false,
): TextView {
    val tv = TextView(context).apply {
        this.text = text
        typeface = Typeface.MONOSPACE
        textSize = size
        // A one-line value is not selectable, so ellipsizing stays in charge of what shows.
        setTextIsSelectable(!oneLine)
        setTextColor(color(if (secondary) R.color.text_secondary else R.color.text_primary))
        setPadding(dp(8), dp(2), dp(8), dp(2))
        background = GradientDrawable().apply {
            cornerRadius = dpf(4f)
            // Uses the same inline_value colour as the pills, so a boxed value matches one set in
            // prose.
            setColor(color(R.color.inline_value))
        }
        if (oneLine) {
            maxLines = 1
            // MIDDLE keeps both ends of a long value, which is where keys and addresses differ
            // most.
            ellipsize = TextUtils.TruncateAt.MIDDLE
        }
        // A copyable value goes to the clipboard on a tap.
        if (copyable) tappable(this) {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(text, text))
            Notice.done(context, context.getString(android.R.string.copy))
        }
    }
    return tv.apply {
        // LinearLayout params are set here, so the view is meant for a LinearLayout parent, which
        // applies the top margin.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(4) }
    }
}
