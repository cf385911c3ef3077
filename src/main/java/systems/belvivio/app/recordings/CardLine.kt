/*
 * Pure pieces of a recording card's lines: the speakers split into names and the rest, the
 * footer's widths fitted to the room left, and whether the card still shows a draft. No views.
 */
package systems.belvivio.app.recordings

import kotlin.math.max

/**
 * What a recording card's footer and speaker line show, worked out from plain values.
 */
object CardLine {

    /** One part of the footer: the width it would like, and the least it can shrink to. */
    data class Part(val want: Float, val min: Float)

    /**
     * Widths for [parts] in [budget] once [fixed] is taken. Everything fits at its wanted
     * width when it can; otherwise the parts shrink toward their minimum, first part first,
     * then whole parts are dropped to 0 in the same order until the rest fits.
     */
    fun fit(budget: Int, fixed: Int, parts: List<Part>): List<Float> {
        val room = (budget - fixed).toFloat()
        val widths = parts.map { it.want }.toMutableList()
        for (i in parts.indices) {
            val over = widths.sum() - room
            if (over <= 0f) return widths
            widths[i] = max(minOf(parts[i].min, widths[i]), widths[i] - over)
        }
        for (i in parts.indices) {
            if (widths.sum() <= room) break
            widths[i] = 0f
        }
        return widths
    }

    /** The named speakers, joined; null when no one is named. */
    fun names(line: SpeakerLine.Line): String? =
        line.named.joinToString(", ").ifEmpty { null }

    /** After the names, "+ N" for the voices without one; the bare count when no one is named. */
    fun rest(line: SpeakerLine.Line): String? {
        val total = max(line.count, line.named.size)
        if (line.named.isEmpty()) return total.toString()
        val more = total - line.named.size
        return if (more > 0) "+ $more" else null
    }

    /** A draft: a provisional title on a transcript whose deep pass has not landed. */
    fun provisional(transcript: Transcript, provisionalTitle: Boolean): Boolean =
        provisionalTitle && transcript != Transcript.DEEP
}
