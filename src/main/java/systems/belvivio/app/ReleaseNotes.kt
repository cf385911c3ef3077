/*
 * Turns release-notes markdown into a list of Line values, each with a kind and its plain, bold or
 * code runs, then renders that list as plain text or as styled spans. parse classifies each source
 * line and strips its block marker, then hands the rest to inline, which calls emphasis on every
 * plain or bold chunk. plain and styled both start from parse, so they agree on line order, bullet
 * prefixes and paragraph breaks.
 */
package systems.belvivio.app

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

/**
 * Tiny markdown parser for release notes. Covers ATX headings, bullets,
 * [text](url) links and images (kept as their visible text), autolinks, and
 * inline `code` / **bold** / _emphasis_. It never tries to be a full CommonMark engine.
 *
 * The parse returns a plain data model with no Android-view or Spannable
 * dependency. [plain] and [styled] are thin render helpers on top of that model.
 */
object ReleaseNotes {

    enum class Kind { TEXT, HEADING, BULLET }

    enum class Style { PLAIN, BOLD, CODE }

    data class Run(val text: String, val style: Style)

    data class Line(val kind: Kind, val runs: List<Run>) {
        /**
         * Concatenates the run texts with no separator, so style boundaries vanish and code text
         * appears without its backticks.
         */
        val text: String get() = runs.joinToString("") { it.text }
    }

    private const val BULLET = "• "

    /**
     * A marker must be followed by whitespace, so "#tag" stays a TEXT line.
     */
    private val heading = Regex("^#{1,6}\\s+")
    private val bullet = Regex("^[-*+]\\s+")
    private val link = Regex("\\[([^\\]]*)]\\([^)]*\\)")
    private val image = Regex("!\\[([^\\]]*)]\\([^)]*\\)")
    /**
     * Matches rules such as "---" or "* * *". It is checked before the bullet pattern, so a rule
     * is never read as a bullet.
     */
    private val rule = Regex("^([-*_])\\s*(\\1\\s*){2,}$")
    private val autolink = Regex("<(https?://[^>]+)>")

    fun parse(md: String?): List<Line> {
        if (md.isNullOrBlank()) return emptyList()
        val out = mutableListOf<Line>()
        // Normalising CRLF first keeps a stray carriage return out of the last run of each line.
        for (raw in md.replace("\r\n", "\n").split('\n')) {
            val line = raw.trim()
            // Leading blank lines add nothing because the output is still empty, and runs of blank
            // lines collapse to one break because the last line is already empty.
            if (line.isEmpty()) {
                // Blank lines become a single empty line as a paragraph break;
                // trailing ones are dropped below.
                if (out.isNotEmpty() && out.last().runs.isNotEmpty()) out.add(Line(Kind.TEXT, emptyList()))
                continue
            }
            // Drop structural noise that carries no readable text here.
            if (rule.matches(line) || line.startsWith("```")) continue

            // Quote markers are dropped, their text is kept.
            var body = line.removePrefix(">").trimStart()
            // Only one leading ">" is removed. A line that is only a quote marker is skipped.
            if (body.isEmpty()) continue

            val kind: Kind
            // Block markers are stripped before inline scanning, so "- **x**" becomes a BULLET
            // line whose only run is bold "x".
            if (heading.containsMatchIn(body)) {
                body = heading.replace(body, ""); kind = Kind.HEADING
            } else if (bullet.containsMatchIn(body)) {
                body = bullet.replace(body, ""); kind = Kind.BULLET
            } else {
                kind = Kind.TEXT
            }
            out.add(Line(kind, inline(body)))
        }
        // Trailing breaks are removed here, along with any final line whose inline scan produced
        // no runs.
        while (out.isNotEmpty() && out.last().runs.isEmpty()) out.removeAt(out.size - 1)
        return out
    }

    /**
     * Strip inline links/images/autolinks but keep their visible text, then
     * scan the marked-up line into plain/bold/code runs. Single emphasis markers
     * are removed only as a matched pair; a lone marker (e.g. `a * b * c`) stays
     * literal.
     */
    internal fun inline(text: String): List<Run> {
        // Images are replaced before links. Otherwise the link pattern would match inside
        // "![alt](u)" and leave "!alt".
        val src = autolink.replace(link.replace(image.replace(text, "$1"), "$1"), "$1")

        val runs = mutableListOf<Run>()
        val buf = StringBuilder()
        var bold = false // inside **...**
        var i = 0

        fun flush() {
            if (buf.isEmpty()) return
            val t = emphasis(buf.toString())
            // A chunk that emphasis empties adds no run, so runs never hold empty text.
            if (t.isNotEmpty()) runs.add(Run(t, if (bold) Style.BOLD else Style.PLAIN))
            buf.clear()
        }

        while (i < src.length) {
            val c = src[i]
            when {
                c == '`' -> {
                    val close = src.indexOf('`', i + 1)
                    // With no closing backtick, indexOf returns -1 and the backtick is kept as
                    // literal text. Text inside a code span skips escapes and emphasis.
                    if (close > i) {
                        flush()
                        runs.add(Run(src.substring(i + 1, close), Style.CODE))
                        i = close + 1
                        continue
                    }
                    buf.append(c); i++
                }
                (c == '*' || c == '_') && src.startsWith("$c$c", i) -> {
                    flush()
                    bold = !bold
                    i += 2
                }
                // Backslash escapes a GFM-punctuation char so it renders literally
                // (e.g. `\*glob\*`, `\[1\]`) instead of being eaten as syntax.
                c == '\\' && i + 1 < src.length && src[i + 1] in "\\`*_[]()#+-.!" -> {
                    if (src[i + 1] == '*' || src[i + 1] == '_') {
                        flush()
                        runs.add(Run(src[i + 1].toString(), if (bold) Style.BOLD else Style.PLAIN))
                    } else buf.append(src[i + 1])
                    i += 2
                }
                else -> { buf.append(c); i++ }
            }
        }
        flush()

        // An unmatched `**` leaves bold open; drop the style so no run is tagged BOLD.
        if (bold) return runs.map { if (it.style == Style.BOLD) it.copy(style = Style.PLAIN) else it }
        return runs
    }

    /** Removes single `*`/`_` emphasis markers around a word run, keeping the text. */
    private fun emphasis(s: String): String {
        // Single markers are removed only after the start of the chunk, a space or "(", and only
        // around text that starts and ends with a non-space, so "a * b * c" is unchanged.
        val stars = Regex("(^|[\\s(])\\*(\\S(?:[^*]*\\S)?)\\*").replace(s, "$1$2")
        // The closing underscore must be followed by the end, a space or punctuation, so
        // "snake_case_name" keeps its underscores.
        return Regex("(^|[\\s(])_(\\S(?:[^_]*\\S)?)_(?=$|[\\s.,;:!?)])").replace(stars, "$1$2")
    }

    /**
     * Unstyled bullet/paragraph/heading lines as plain text. Heading markers are
     * stripped; blank lines kept as paragraph breaks.
     */
    fun plain(md: String?): String = render(parse(md))

    /**
     * Each empty line becomes an empty string, which shows as a blank line between paragraphs.
     */
    internal fun render(lines: List<Line>): String =
        lines.joinToString("\n") { (if (it.kind == Kind.BULLET) BULLET else "") + it.text }

    /**
     * Lightly styled text for display surfaces: headings render bold and slightly
     * larger, bullets get the "• " prefix, and inline bold/code styles are applied.
     */
    fun styled(md: String?): CharSequence {
        val sb = SpannableStringBuilder()
        parse(md).forEachIndexed { n, line ->
            if (n > 0) sb.append('\n')
            val start = sb.length
            if (line.kind == Kind.BULLET) sb.append(BULLET)
            for (run in line.runs) {
                val s = sb.length
                sb.append(run.text)
                when (run.style) {
                    Style.BOLD -> sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    Style.CODE -> sb.setSpan(TypefaceSpan("monospace"), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    Style.PLAIN -> {}
                }
            }
            // The length check stops a zero-length span on a heading with no runs. Bold covers the
            // whole heading, on top of any inline spans.
            if (line.kind == Kind.HEADING && sb.length > start) {
                sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(1.1f), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sb
    }
}
