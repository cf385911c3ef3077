/*
 * Turns transcript segments into per-voice time spans and draws them as Android views. spans()
 * flattens segments into merged runs, lanes() groups those runs by each voice's share, and total()
 * gives the common seconds axis. Bar draws every span in one strip, while each Track draws one
 * lane's spans against a total the caller supplies. Both views place a span at start divided by
 * total times the width and, given a seek callback, turn a tap back into seconds through timeAt().
 * Lanes line up with the strip only when every Track gets the same total the Bar computes from the
 * full span list.
 */
package systems.belvivio.app.analyse

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.Triple
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.Voices

/**
 * The speaker strip: the meeting as (start, end, voice) spans, drawn end to
 * end. One voice per lane, largest share first; a meeting with more than
 * [MAX_LANES] voices folds the long tail into a closing lane.
 *
 * Both the mixed [Bar] and the single-voice [Track] draw the same spans on
 * the same axis.
 */
object SpeakerTimeline {

    /**
     * One contiguous run of a single voice. [key] is the speaker key this span
     * belongs to; [start]/[end] are in the segments' seconds, the axis a track
     * normalises against its own [total].
     */
    data class Span(val start: Double, val end: Double, val key: String)

    /**
     * Flatten [segments] into spans: each segment's shown voice ([Voices.shownKey])
     * from its start. A segment ends at its own end when it carries one,
     * otherwise at the next segment's start, otherwise at its own start.
     * Segments with no shown voice are skipped, and consecutive runs of the
     * same voice merge into one span. The [edits]/[merges] params are passed
     * through to [Voices.shownKey].
     */
    fun spans(
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit> = emptyMap(),
        merges: Map<String, String> = emptyMap(),
    ): List<Span> {
        /**
         * Spans come out in segment order and nothing here sorts them, so merging only joins runs
         * that are adjacent in the input list.
         */
        val out = mutableListOf<Span>()
        for ((i, s) in segments.withIndex()) {
            // A skipped segment leaves out untouched, so voice A, then a segment with no shown
            // voice, then A again still merge into one span that bridges the gap.
            val key = Voices.shownKey(s, edits, merges) ?: continue
            // The segment's own end if it has one, else the next segment's
            // start. `?: s.start` keeps a final segment with no end
            // zero-length rather than inventing a duration.
            val natural = s.end ?: segments.getOrNull(i + 1)?.start ?: s.start
            // Never let a span run backwards.
            val end = natural.coerceAtLeast(s.start)
            // Example: A from 0 to 5, then A with no end followed by B at 9, then B from 9 to 12
            // gives the second A an end of 9, merged into Span(0, 9, A), then Span(9, 12, B).
            val last = out.lastOrNull()
            // maxOf keeps a run from shrinking when a merged segment ends earlier than the run it
            // joins.
            when {
                // The same voice again: extend the previous span instead of
                // starting a new one.
                last != null && last.key == key -> out[out.lastIndex] = last.copy(
                    end = maxOf(last.end, end),
                )
                else -> out += Span(s.start, end, key)
            }
        }
        /**
         * Empty input, or input where no segment has a shown voice, returns an empty list.
         */
        return out
    }

    /**
     * The timeline as lanes, largest share first, one voice per lane. A
     * meeting with more than [max] voices folds the long tail into a
     * final [others] lane; at most [max] keeps each voice on its own.
     */
    fun lanes(
        spans: List<Span>,
        voices: List<Triple<String, String, Double>>,
        others: String,
        max: Int = MAX_LANES,
    ): List<Lane> {
        // Voices with equal shares keep their input order, because sortedByDescending is a stable
        // sort.
        val byShare = voices.sortedByDescending { it.third }
        if (byShare.size <= max) {
            return byShare.map { (k, n, s) -> Lane(k, n, s, spans.spansOf(setOf(k))) }
        }
        // max - 1 named voices, then one lane for everything beyond.
        val named = byShare.take(max - 1)
        // Example: seven voices with max 5 give four named lanes plus one tail lane holding the
        // other three, so the result never has more than max lanes.
        val tail = byShare.drop(max - 1)
        val lanes = named.map { (k, n, s) -> Lane(k, n, s, spans.spansOf(setOf(k))) }
        // The tail lane's share is the sum of the folded voices' shares, and its null key tells it
        // apart from a named voice.
        val tailShare = tail.sumOf { it.third }
        val tailKeys = tail.map { it.first }.toSet()
        // The tail lane's spans keep each voice's own key, so a colour lookup by span key still
        // resolves each folded voice separately.
        return lanes + Lane(null, others, tailShare, spans.spansOf(tailKeys))
    }

    /** The spans whose key is in [keys] — one lane's run of seconds. */
    private fun List<Span>.spansOf(keys: Set<String>): List<Span> =
        filter { it.key in keys }

    /**
     * The instant a tap at [x] on a bar [width] px wide lands, in the same
     * seconds spans use. Clamped to the bar so an overshooting touch pins to
     * 0 or [total].
     */
    fun timeAt(x: Float, width: Int, total: Double): Double =
        (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * total

    /**
     * The whole meeting's span — the last instant any voice speaks, floored at
     * 1 to avoid divide-by-zero on an empty one. The denominator every track
     * shares so all lanes line up.
     */
    fun total(spans: List<Span>): Double = spans.maxOfOrNull { it.end }?.coerceAtLeast(1.0) ?: 1.0

    /** One lane: a voice (or the folded tail, with a null [key]), its [share] and its [spans]. */
    data class Lane(val key: String?, val name: String, val share: Double, val spans: List<Span>)

    /**
     * A single colour lane: just its spans, in its own [color], normalised
     * against the shared [total] so it lines up with every other lane. When an
     * [onSeek] handler is attached, a tap on the bar maps the touched x back to
     * a time on [total] and hands it over; the callback does the seek, so the
     * bar stays a dumb view.
     */
    class Track(
        context: Context,
        val spans: List<Span>,
        val total: Double,
        val color: Int,
        private val onSeek: ((Double) -> Unit)? = null,
    ) : View(context) {
        /**
         * this@Track is needed because inside apply, color alone would name the Paint's own colour
         * property.
         */
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@Track.color }
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.surface) }
        /**
         * The path and rect are reused on every draw rather than allocated inside onDraw.
         */
        private val clip = Path()
        private val rect = RectF()

        init {
            // The view is clickable only with a seek handler, so a lane without one does not take
            // taps.
            if (onSeek != null) isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Skips drawing until layout has given the view a size.
            if (w <= 0f || h <= 0f) return
            // A corner radius of half the height gives the strip fully rounded ends.
            val r = h / 2
            clip.reset()
            rect.set(0f, 0f, w, h)
            clip.addRoundRect(rect, r, r, Path.Direction.CW)
            // save and restore bracket the clip so it does not carry over to anything drawn on
            // this canvas afterwards.
            canvas.save()
            canvas.clipPath(clip)
            // Base track, so gaps between this voice's own spans read as
            // silence — just like the mixed bar, but carrying only this colour.
            canvas.drawRect(0f, 0f, w, h, track)
            for (s in spans) {
                // Example: a total of 600 s on a 300 px track puts a span from 120 to 121 s at x0
                // 60 and x1 max(61, 60.5) = 61, one pixel wide.
                val x0 = ((s.start / total) * w).toFloat()
                val x1 = max(x0 + 1f, ((s.end / total) * w).toFloat())
                canvas.drawRect(x0, 0f, x1, h, ink)
            }
            canvas.restore()
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val seek = onSeek ?: return super.onTouchEvent(e)
            when (e.action) {
                MotionEvent.ACTION_DOWN -> return true            // claim the touch stream
                MotionEvent.ACTION_UP -> {
                    // Only ACTION_UP seeks. Moves and other actions are consumed by the final
                    // return true without seeking, and performClick then lets click listeners and
                    // accessibility see the tap.
                    seek(timeAt(e.x, width, total))
                    performClick()
                }
            }
            return true
        }
    }

    /**
     * The meeting as a strip: one horizontal bar, every voice that spoke laid out
     * by when across the full width, each in its own colour, clipped to a single
     * rounded track. Full-width from 0 to [total] — the same axis every [Track]
     * shares — so a voice's streak in a lane sits at exactly its place in the mix
     * above it.
     */
    class Bar(
        context: Context,
        val spans: List<Span>,
        private val color: (String) -> Int,
        private val onSeek: ((Double) -> Unit)? = null,
    ) : View(context) {
        /**
         * The Bar's axis comes from its own spans, so a Track lines up with it only when built
         * with this same total.
         */
        val total = SpeakerTimeline.total(spans)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.surface) }
        private val clip = Path()
        private val rect = RectF()

        init {
            // Marked important for accessibility so services such as screen readers see the strip
            // even though it only draws pixels.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            if (onSeek != null) isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0f || h <= 0f) return
            // One rounded outline for the whole strip; the spans inside are
            // square-cornered.
            val r = h / 2
            clip.reset()
            rect.set(0f, 0f, w, h)
            clip.addRoundRect(rect, r, r, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clip)
            // Base track, so gaps between voices read as silence.
            canvas.drawRect(0f, 0f, w, h, track)
            // Each span at its time on the full-width axis its lane shares, so a
            // voice's streak lines up with that voice's lane. Never thinner than
            // a pixel so a short turn still shows.
            for (s in spans) {
                // The colour callback runs once per span on every draw, so colours are looked up
                // by key each time and not cached here.
                paint.color = color(s.key)
                val x0 = ((s.start / total) * w).toFloat()
                val x1 = max(x0 + 1f, ((s.end / total) * w).toFloat())
                canvas.drawRect(x0, 0f, x1, h, paint)
            }
            canvas.restore()
        }

        // With a seek handler the whole meeting is one target: a tap maps
        // its x onto the shared axis and jumps there. Without one the view
        // keeps the default touch handling.
        override fun onTouchEvent(e: MotionEvent): Boolean {
            val seek = onSeek ?: return super.onTouchEvent(e)
            when (e.action) {
                // Returning true on down is what makes the later up event reach this view.
                MotionEvent.ACTION_DOWN -> return true
                MotionEvent.ACTION_UP -> {
                    // The seek uses the view's width at release time, so the mapping follows any
                    // relayout.
                    seek(timeAt(e.x, width, total))
                    performClick()
                }
            }
            return true
        }
    }

    // At most this many voice lanes; beyond it the rest share one.
    const val MAX_LANES = 5
}
