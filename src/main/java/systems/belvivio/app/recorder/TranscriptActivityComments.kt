/*
 * A line's comments: each with its author and date (SegmentComments.byline), a tap on them offers
 * their deletion (deleteComment), and a copy of the text carries them (SegmentComments.appended).
 */
package systems.belvivio.app.recorder

import androidx.appcompat.app.AlertDialog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/** The comments on [seg]'s span. */
internal fun TranscriptActivity.commentsOn(seg: ServerApi.Segment): List<SegmentComments.Comment> =
    comments.filter { Redactions.hits(seg.start, seg.end ?: seg.start + 0.5, listOf(Redactions.Range(null, it.start, it.end))) }

/** One comment as a line shows it: its text, then who and when. */
internal fun shownComment(c: SegmentComments.Comment): String = "💬 ${c.text} — ${SegmentComments.byline(c)}"

/** Offers the deletion of one of [said], the comments of a line. */
internal fun TranscriptActivity.askDeleteComments(said: List<SegmentComments.Comment>) {
    AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_comments_supprimer))
        .setItems(said.map(::shownComment).toTypedArray()) { _, i -> deleteComment(said[i]) }.show()
}

/** The text to copy: with comments, each line with its own appended. */
internal fun TranscriptActivity.copiedText(t: ServerApi.Transcript): String =
    if (comments.isEmpty()) t.text else t.segments.joinToString("\n") { s -> SegmentComments.appended(s.text, commentsOn(s)) }
