/*
 * Turns a note body into a vertical stack of native views. Markdown.blocks splits the text into
 * blocks, and render maps each block kind to one styled child view in source order. Every
 * text-bearing block goes through line, which applies spans from the Markdown.inline marks and
 * then highlights InlineValue matches. Link taps go back to the caller through onLink with the
 * target and a wiki flag. QuoteBar paints the quote gutter behind quote text.
 */
package systems.belvivio.app.notes

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.InlineValue
import systems.belvivio.app.ui.Ui

/** Rendu d’un corps de note en vues natives, dérivé d’[Markdown] — puces et citations
 *  en cardinal, bloc de code monospace, valeurs Conclave surlignées,
 *  liens et `[[wiki-liens]]` cliquables. */
object MarkdownView {

    fun render(ui: Ui, body: String, onLink: (target: String, wiki: Boolean) -> Unit): View {
        val col = LinearLayout(ui.context).apply { orientation = LinearLayout.VERTICAL }
        val blocks = Markdown.blocks(body)
        // An empty body gets a placeholder line, and the loop below then adds nothing.
        if (blocks.isEmpty()) {
            col.addView(ui.body(L.t(R.string.markdown_view_note_vide), size = 14f))
        }
        for (block in blocks) col.addView(
            when (block) {
                is Markdown.Block.Heading -> line(
                    ui, block.text, onLink,
                    size = when (block.level) { 1 -> 24f; 2 -> 20f; 3 -> 17f; else -> 15f },
                    serif = block.level <= 3
                ).apply { setPadding(0, ui.dp(if (block.level <= 2) 18 else 12), 0, ui.dp(4)) }

                is Markdown.Block.Paragraph -> line(ui, block.text, onLink)
                    .apply { setPadding(0, ui.dp(6), 0, ui.dp(6)) }

                is Markdown.Block.Item -> LinearLayout(ui.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // The indent grows 18dp per nesting level, so depth 0 gives 4dp and depth 2
                    // gives 40dp.
                    setPadding(ui.dp(4 + block.depth * 18), ui.dp(3), 0, ui.dp(3))
                    addView(TextView(ui.context).apply {
                        text = block.marker
                        textSize = 15f
                        typeface = ui.sans
                        // Only the "•" marker is drawn in cardinal, and any other marker text uses
                        // the secondary color.
                        setTextColor(ui.color(if (block.marker == "•") R.color.cardinal else R.color.text_secondary))
                        // The minimum width keeps item text aligned when markers differ in width.
                        minWidth = ui.dp(22)
                    })
                    // Zero width with weight 1 lets the text take the remaining row width and wrap
                    // inside it.
                    addView(line(ui, block.text, onLink), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }

                is Markdown.Block.Quote -> line(ui, block.text, onLink, secondary = true).apply {
                    // The 14dp left padding leaves room for the 3dp bar that QuoteBar paints at
                    // the left edge.
                    setPadding(ui.dp(14), ui.dp(6), 0, ui.dp(6))
                    background = QuoteBar(ui.color(R.color.cardinal), ui.dpf(3f))
                }

                is Markdown.Block.Code -> TextView(ui.context).apply {
                    // Code blocks skip inline parsing, so their text appears verbatim and
                    // selectable.
                    text = block.text
                    typeface = android.graphics.Typeface.MONOSPACE
                    textSize = 13f
                    setTextIsSelectable(true)
                    setTextColor(ui.color(R.color.text_primary))
                    setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                    background = GradientDrawable().apply { cornerRadius = ui.dpf(10f); setColor(ui.color(R.color.surface)) }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = ui.dp(6); bottomMargin = ui.dp(6) }
                }

                // Margins are applied only when the divider already carries margin-capable layout
                // params.
                Markdown.Block.Rule -> ui.divider().apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, ui.dp(10), 0, ui.dp(10)) }
            }
        )
        return col
    }

    /** Une ligne inline : emphases, code inline et valeurs Conclave (balisage de
     *  [InlineValue]), liens et `[[wiki-liens]]` (résolution : [onLink]). */
    private fun line(ui: Ui, src: String, onLink: (String, Boolean) -> Unit, size: Float = 15f, serif: Boolean = false, secondary: Boolean = false): TextView {
        val view = TextView(ui.context)
        val inline = Markdown.inline(src)
        val spanned = SpannableString(inline.text)
        for (mark in inline.marks) {
            // Empty or out-of-range marks are skipped, so setSpan only ever receives a valid range
            // within the text.
            if (mark.start >= mark.end || mark.end > spanned.length) continue
            when (mark.kind) {
                Markdown.Kind.BOLD -> spanned.setSpan(StyleSpan(Typeface.BOLD), mark.start, mark.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                Markdown.Kind.ITALIC -> spanned.setSpan(StyleSpan(Typeface.ITALIC), mark.start, mark.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                Markdown.Kind.CODE -> InlineValue.mark(ui, spanned, InlineValue.Run(mark.start, mark.end, InlineValue.Kind.CODE))
                Markdown.Kind.LINK, Markdown.Kind.WIKI -> {
                    // A link mark without a target still calls onLink, with an empty string.
                    val target = mark.target ?: ""
                    val wiki = mark.kind == Markdown.Kind.WIKI
                    val color = ui.color(R.color.cardinal)
                    spanned.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) = onLink(target, wiki)
                        // Links are colored cardinal and drawn without the default underline.
                        override fun updateDrawState(ds: TextPaint) { ds.color = color; ds.isUnderlineText = false }
                    }, mark.start, mark.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        // Values found in the plain text are only marked when they don't overlap inline code,
        // which is already marked above. For example, code at 4..10 and a value at 8..12 overlap
        // because 4 < 12 and 8 < 10, so the value is skipped.
        val codeRanges = inline.marks.filter { it.kind == Markdown.Kind.CODE }
        for (run in InlineValue.find(inline.text)) {
            if (codeRanges.none { it.start < run.end && run.start < it.end }) InlineValue.mark(ui, spanned, run)
        }
        view.text = spanned
        view.textSize = size
        view.typeface = if (serif) ui.serif else ui.sans
        // Serif headings use tighter spacing (1.1) than body text (1.3).
        view.setLineSpacing(0f, if (serif) 1.1f else 1.3f)
        view.setTextColor(ui.color(if (secondary) R.color.text_secondary else R.color.text_primary))
        // ClickableSpan only receives taps with LinkMovementMethod set, and text without any link
        // is made selectable instead.
        if (inline.marks.any { it.kind == Markdown.Kind.LINK || it.kind == Markdown.Kind.WIKI }) {
            view.movementMethod = LinkMovementMethod.getInstance()
        } else view.setTextIsSelectable(true)
        return view
    }

    /** Gouttière verticale des citations. */
    private class QuoteBar(color: Int, private val width: Float) : Drawable() {
        private val paint = Paint().apply { this.color = color }
        /**
         * The bar spans the full height of the bounds but only `width` pixels from x = 0, whatever
         * bounds.left is.
         */
        override fun draw(canvas: Canvas) { canvas.drawRect(0f, bounds.top.toFloat(), width, bounds.bottom.toFloat(), paint) }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }
}
