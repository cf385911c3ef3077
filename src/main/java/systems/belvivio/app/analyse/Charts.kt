/*
 * Builds the Analyse screen's charts as custom views and legend layouts from an
 * Analysis.Conversation and its speakers. Each chart view holds a progress fraction t that starts
 * at zero, and grow sets it from an animator once the view first attaches, invalidating on every
 * frame so onDraw reveals only that fraction. The speaking and themes builders stack a chart above
 * one legend row per speaker or theme. They pass the same colour function to chart and legend so
 * each swatch matches its block. The formatting helpers turn seconds and fractions into label and
 * axis text.
 */
package systems.belvivio.app.analyse

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Durations
import systems.belvivio.app.ui.Ui

/**
 * The animated charts for the Analyse screen.
 *
 * Three views: a voice timeline with one lane per speaker, a stacked share-of-voice bar, and a
 * theme track. Each view eases on from empty when it appears — the gentle "doing its work" cue —
 * and the numbers come from [Analysis.Conversation].
 */
object Charts {
    /** Six theme swatches; further themes reuse them in turn. Distinct enough to read at a glance. */
    val THEMES = intArrayOf(
        0xFF5B6E82.toInt(), 0xFF7C8A3A.toInt(), 0xFFB49A6C.toInt(),
        0xFF84507F.toInt(), 0xFF3F72B5.toInt(), 0xFFC28A2C.toInt(),
    )

    fun minutes(seconds: Double): String {
        // Truncates to whole seconds and clamps negatives to zero before handing off to
        // Durations.precise.
        val total = seconds.toInt().coerceAtLeast(0)
        return Durations.precise(total.toDouble())
    }

    /** `m:ss` for positions along the recording. */
    fun clock(seconds: Double): String {
        // Minutes are never rolled into hours: 125.9 s becomes 125, giving "2:05", and 3725 s
        // gives "62:05".
        val total = seconds.toInt().coerceAtLeast(0)
        return String.format(L.locale(), "%d:%02d", total / 60, total % 60)
    }

    /**
     * Takes a fraction from 0 to 1, so 0.456 rounds 45.6 up to 46 before L.percent formats it.
     */
    fun percent(share: Double): String = L.percent(Math.round(share * 100))

    /**
     * The result never exceeds max characters, ellipsis included: an 11-character name with max 10
     * keeps 9 characters plus "…".
     */
    private fun ellipsize(name: String, max: Int): String =
        if (name.length > max) name.take(max - 1) + "…" else name

    /** Runs [effect] from 0 to 1 over [duration] ms when the view is attached — the ease-on cue. */
    private fun grow(view: View, duration: Long = 700, effect: (Float) -> Unit) {
        // The listener removes itself after the first attach, so the animation plays once per grow
        // call and does not replay if the view is detached and attached again.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val a = ValueAnimator.ofFloat(0f, 1f)
                a.duration = duration
                a.interpolator = Ui.EASE
                a.addUpdateListener {
                    effect(it.animatedValue as Float)
                    // Invalidation is what makes onDraw pick up the new progress value on each
                    // animation frame.
                    v.invalidate()
                }
                a.start()
                v.removeOnAttachStateChangeListener(this)
            }
            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }

    /** The share-of-voice bar: one stacked, rounded strip of who held the floor. Draws in on attach. */
    class StackedBar(private val ui: Ui, private val parts: List<Pair<Float, Int>>) : View(ui.context) {
        private var t = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val clip = Path()

        init {
            grow(this) { t = it }
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            clip.reset()
            // The clip widens from the left edge to w*t with fully rounded ends, so the segments
            // are revealed left to right rather than each being scaled.
            val view = RectF(0f, 0f, w * t, h)
            clip.addRoundRect(view, h / 2, h / 2, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clip)
            var x = 0f
            // Each part's right edge is trimmed by the gap, and coerceAtLeast keeps a tiny share
            // from getting negative width. With w=300 and share 0.5, the part spans 0 to 150 but
            // is drawn to 148.
            val gap = ui.dpf(2f)
            // Parts are drawn in list order, and they fill the width only if the shares add up to
            // about 1.
            for ((share, colour) in parts) {
                paint.color = colour
                val end = x + w * share
                canvas.drawRect(x, 0f, (end - gap).coerceAtLeast(x), h, paint)
                x = end
            }
            canvas.restore()
        }
    }

    /**
     * One lane per speaker across the recording: who held the floor, and when, in their own colour.
     * Draws in on attach.
     */
    class VoiceLanes(private val ui: Ui, private val c: Analysis.Conversation) : View(ui.context) {
        private var t = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val text =
            Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = ui.dpf(11f); typeface = ui.sans; color = ui.color(R.color.text_secondary) }
        private val lane = ui.dp(22)
        private val labelW = ui.dpf(74f)

        init {
            // One lane per speaker plus 18dp reserved for the time axis; three speakers give 66dp
            // plus 18dp.
            minimumHeight = lane * c.speakers.size + ui.dp(18)
            grow(this) { t = it }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The height spec is ignored, so the parent cannot shrink this view below its lanes.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), lane * c.speakers.size + ui.dp(18))
        }

        override fun onDraw(canvas: Canvas) {
            if (c.duration <= 0) return
            // Shadows View.width with the plotting width to the right of the label column.
            val width = width - labelW
            // Maps speaker name to lane index. Segments whose speaker is absent are skipped, and
            // with duplicate names toMap keeps the last index.
            val rows = c.speakers.mapIndexed { index, speaker -> speaker.name to index }.toMap()
            c.speakers.forEachIndexed { index, speaker ->
                val top = index * lane.toFloat()
                // The label baseline sits at 62% of the lane, level with the bottom of the grey
                // track drawn between 38% and 62%.
                canvas.drawText(ellipsize(speaker.shown, 10), 0f, top + lane * 0.62f, text)
                paint.color = ui.color(R.color.divider)
                canvas.drawRoundRect(
                    RectF(labelW, top + lane * 0.38f, labelW + width, top + lane * 0.62f),
                    ui.dpf(3f),
                    ui.dpf(3f),
                    paint,
                )
            }
            // Playhead in seconds. With duration 600 and t 0.5, reveal is 300: a segment from 280
            // to 320 is drawn from 280 to 300, and one starting at 310 is skipped.
            val reveal = c.duration * t
            for (segment in c.segments) {
                if (segment.start > reveal) continue
                val index = rows[segment.speaker] ?: continue
                val top = index * lane.toFloat()
                paint.color = c.color(segment.speaker)
                val start = labelW + (segment.start / c.duration * width).toFloat()
                val end = labelW + (min(segment.end, reveal) / c.duration * width).toFloat()
                // The 2dp minimum keeps very short turns visible; bars span 26% to 74% of the
                // lane, over the thinner track.
                canvas.drawRoundRect(
                    RectF(start, top + lane * 0.26f, max(end, start + ui.dpf(2f)), top + lane * 0.74f),
                    ui.dpf(3f),
                    ui.dpf(3f),
                    paint,
                )
            }
            // The axis baseline sits 14dp below the last lane, inside the 18dp reserved by
            // measurement.
            val axis = lane * c.speakers.size + ui.dpf(14f)
            text.textAlign = Paint.Align.LEFT
            canvas.drawText("0:00", labelW, axis, text)
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(clock(c.duration / 2), labelW + width / 2, axis, text)
            text.textAlign = Paint.Align.RIGHT
            canvas.drawText(clock(c.duration), labelW + width, axis, text)
            // The text paint is shared with the speaker labels, which are drawn first on the next
            // frame and rely on left alignment.
            text.textAlign = Paint.Align.LEFT
        }
    }

    /** The theme track: each theme a block along the recording, coloured by what it was about. */
    class ThemeTrack(private val ui: Ui, private val c: Analysis.Conversation, private val color: (Analysis.Theme) -> Int) : View(ui.context) {
        private var t = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            grow(this) { t = it }
        }

        override fun onDraw(canvas: Canvas) {
            // A zero or negative duration draws nothing, which also keeps the divisions below from
            // dividing by zero.
            if (c.duration <= 0) return
            val w = width.toFloat()
            val h = height.toFloat()
            val inset = ui.dpf(1f)
            val radius = ui.dpf(6f)
            paint.color = ui.color(R.color.divider)
            // The full divider-coloured track is always drawn first, so unrevealed time shows as
            // background.
            canvas.drawRoundRect(RectF(0f, 0f, w, h), radius, radius, paint)
            for (theme in c.themes) {
                val left = (theme.start / c.duration * w).toFloat()
                // The right end is clipped to the playhead, and themes not yet reached give right
                // <= left and are skipped. The 1dp inset on each side separates adjacent blocks.
                val right = (min(theme.end, c.duration * t) / c.duration * w).toFloat()
                if (right <= left) continue
                paint.color = color(theme)
                canvas.drawRoundRect(RectF(left + inset, 0f, right - inset, h), radius, radius, paint)
            }
        }
    }

    /** the share-of-voice bar plus one row per speaker, in order — with their time, turns and share. */
    fun speaking(ui: Ui, speakers: List<Analysis.Speaker>, color: (Analysis.Speaker) -> Int): View {
        val column = LinearLayout(ui.context).apply { orientation = LinearLayout.VERTICAL }
        // The bar is full width (-1) and 14dp high, coloured by the same callback as the speaker
        // dots below.
        column.addView(StackedBar(ui, speakers.map { it.share.toFloat() to color(it) }), LinearLayout.LayoutParams(-1, ui.dp(14)).apply { topMargin = ui.dp(12) })
        speakers.forEachIndexed { _, speaker ->
            val row = LinearLayout(ui.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(12), 0, 0) }
            row.addView(View(ui.context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color(speaker)) } }, LinearLayout.LayoutParams(ui.dp(10), ui.dp(10)).apply { marginEnd = ui.dp(10) })
            row.addView(
                LinearLayout(ui.context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Zero width with weight 1 lets the text column take the remaining space,
                    // pushing the percentage to the row's end.
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(ui.title(speaker.shown, 15f))
                    // Recognition by voice takes precedence over the unnamed state.
                    val who = when {
                        speaker.recognized -> L.t(R.string.charts_reconnue_par_sa_voix)
                        speaker.unnamed -> L.t(R.string.charts_pas_encore_nommee)
                        else -> L.t(R.string.charts_nommee_main)
                    }
                    // The string gets the formatted time, the turn count, a plural suffix when
                    // there is more than one turn, and the status line.
                    addView(ui.body(L.t(R.string.charts_prise_parole, minutes(speaker.seconds), speaker.turns, if (speaker.turns > 1) "s" else "", who), size = 12f))
                },
            )
            row.addView(ui.title(percent(speaker.share), 15f))
            column.addView(row)
        }
        return column
    }

    /** the theme track plus a legend: one colour per distinct theme, with its name and span */
    fun themes(ui: Ui, c: Analysis.Conversation, label: (String?) -> String): View {
        val column = LinearLayout(ui.context).apply { orientation = LinearLayout.VERTICAL }
        // The key is the topic, else the domain, else "—". distinct keeps first-appearance order,
        // so keys A, B, A, C map to colours 0, 1, 0, 2, and a seventh distinct key wraps back to
        // colour 0.
        val distinct = c.themes.map { it.topic ?: it.domain ?: "—" }.distinct()
        fun colourFor(topic: String) = THEMES[distinct.indexOf(topic).coerceAtLeast(0) % THEMES.size]

        // Track and legend derive colour from the same key and colourFor, so blocks and swatches
        // match.
        column.addView(ThemeTrack(ui, c) { colourFor(it.topic ?: it.domain ?: "—") }, LinearLayout.LayoutParams(-1, ui.dp(26)).apply { topMargin = ui.dp(12) })
        for (theme in c.themes) {
            val row = LinearLayout(ui.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(10), 0, 0) }
            row.addView(View(ui.context).apply { background = GradientDrawable().apply { cornerRadius = ui.dpf(3f); setColor(colourFor(theme.topic ?: theme.domain ?: "—")) } }, LinearLayout.LayoutParams(ui.dp(14), ui.dp(10)).apply { marginEnd = ui.dp(10) })
            // A present topic is shown with its first letter capitalised; otherwise the label
            // callback receives the domain, which may be null.
            val name = theme.topic?.replaceFirstChar { it.uppercase() } ?: label(theme.domain)
            row.addView(ui.body(name, false, 14f).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
            // Rows follow c.themes, so a theme that recurs gets one row per occurrence, each with
            // its own span.
            row.addView(ui.body("${clock(theme.start)}–${clock(theme.end)}", size = 12f))
            column.addView(row)
        }
        return column
    }
}
