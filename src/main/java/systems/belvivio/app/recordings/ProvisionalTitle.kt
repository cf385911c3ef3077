/*
 * Builds a title followed by a localized provisional mark, joined by two non-breaking spaces. It
 * returns either plain text or a styled span in which only the mark is shrunk and coloured.
 */
package systems.belvivio.app.recordings

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import systems.belvivio.app.L
import systems.belvivio.app.R

object ProvisionalTitle {
    /**
     * Getters look the string up on every access, so the current localization is used.
     */
    val MARK: String get() = L.t(R.string.provisional_title_titre_provisoire)
    val DOC_MARK: String get() = L.t(R.string.provisional_title_provisoire)

    fun text(title: String, mark: String = MARK): String = "$title\u00A0\u00A0$mark"

    fun span(title: String, color: Int, mark: String = MARK): CharSequence {
        val t = text(title, mark)
        // The span start is counted back from the end. For a 5-char title and a 9-char mark, the
        // text is 16 chars and start is 7, so the two spaces stay unstyled.
        val start = t.length - mark.length
        return SpannableString(t).apply {
            setSpan(RelativeSizeSpan(0.72f), start, t.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(color), start, t.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
