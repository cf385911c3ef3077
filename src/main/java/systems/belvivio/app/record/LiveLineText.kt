/*
 * Builds styled text for the live transcript screen. range finds the first case-insensitive
 * occurrence of a heard phrase, and marked uses it to make each phrase bold. tagged puts a
 * smaller, coloured label in front of a line. Each call returns new text and keeps nothing between
 * calls.
 */
package systems.belvivio.app.record

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

/** The pieces of text the screen puts spans on. None of them carry state. */
object LiveLineText {

    /** Where heard sits in text, ignoring case. Null when it is empty or absent. */
    fun range(text: String, heard: String): IntRange? {
        if (heard.isEmpty()) return null
        val at = text.indexOf(heard, startIndex = 0, ignoreCase = true)
        // Example: text "Hi Anna there" with heard "anna" gives at = 3 and the range 3 until 7,
        // which is 3..6.
        return if (at >= 0) at until at + heard.length else null
    }

    /** A smaller, coloured tag in front of the text. */
    fun tagged(tag: String?, text: CharSequence, color: Int): CharSequence {
        if (tag == null) return text
        // Two spaces separate the tag from the text, and both spans cover only indices 0 until
        // tag.length.
        return SpannableStringBuilder(tag).append("  ").append(text).apply {
            setSpan(ForegroundColorSpan(color), 0, tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(0.75f), 0, tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** The words that set off a trigger, shown in bold. */
    fun marked(text: String, heard: List<String>): CharSequence {
        if (heard.isEmpty()) return text
        val out = SpannableString(text)
        // Only the first occurrence of each phrase is bolded, and phrases that are not found are
        // dropped. IntRange.last is inclusive, so the span end adds one.
        heard.mapNotNull { range(text, it) }.forEach { out.setSpan(StyleSpan(Typeface.BOLD), it.first, it.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return out
    }
}
