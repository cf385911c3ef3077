/*
 * Pure geometry and gesture math for a transcript line's mark column: palette slots for tags, how
 * many bars to stack and where each one sits, and the settle threshold and drag damping for the
 * row's side panel. Nothing holds state, so callers can recompute on every frame.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ui.TagPalette

/**
 * The non-time half of a transcript line's left-edge marks: stacked bars and
 * the people tags. Everything here is a pure function of its inputs.
 */
object LineMarks {
    /** Stroke factor shared with the waveform bars. */
    const val STICK = 0.25F

    /** Deterministic slot for a tag label, so every line and the overlay color alike. */
    fun slot(label: String) = TagPalette.hashSlot(SegmentTags.key(label))

    /** Bars drawn in a line's mark column: one per tag present, plus the flag. */
    fun count(tags: Int, flagged: Boolean): Int = tags.coerceAtLeast(0) + if (flagged) 1 else 0

    /** Slots for each DISTINCT tag (a duplicate display label is ONE chip). */
    fun slots(tags: List<String>): List<Int> = SegmentTags.distinct(tags).map(::slot)

    /**
     * The bar segments (top, bottom) laid top→bottom inside a line of [height]:
     * [n] equal bars stacked with gaps, the gap capped at half of the per-bar
     * share of the height so the count reads.
     */
    fun segments(n: Int, height: Float, gap: Float): List<Pair<Float, Float>> {
        // A zero or negative bar count or height yields no segments, so the division below never
        // runs on zero bars.
        if (n <= 0 || height <= 0f) return emptyList()
        // A single bar gets the whole height with no gap. Otherwise the gap is capped at
        // height/(2n), so each bar keeps at least half its share. For example, with n=3, height=30
        // and gap=4, the cap is 5, so the gap stays 4.
        val wanted = if (n > 1) gap.coerceAtMost(height / (2 * n)) else 0f
        // Continuing that example, each bar is (30 - 2·4)/3 ≈ 7.33, so the bars and gaps fill the
        // height exactly.
        val bar = (height - (n - 1) * wanted) / n
        val stride = bar + wanted
        // A stride of about 11.33 gives (0, 7.33), (11.33, 18.67) and (22.67, 30), so the last
        // bottom lands on the height.
        return (0 until n).map { val t = it * stride; t to t + bar }
    }

    /**
     * Does a release settle OPEN? [offset] is the current offset; [open] is
     * the panel width; [wasOpen] is the previous settled state. The threshold
     * is 45% of the width from closed and 60% from open, so the settled state
     * has a deadband.
     */
    fun opens(offset: Float, open: Float, wasOpen: Boolean): Boolean {
        // A zero or negative width gives no usable threshold, so the previous settled state
        // stands.
        if (open <= 0f) return wasOpen
        // With open = 100, a closed row opens from offset 45, and an open row stays open only from
        // 60 up.
        return offset >= open * if (wasOpen) 0.6f else 0.45f
    }

    /**
     * Cap a row drag rightward: free to the panel width, then a quarter
     * of the excess, so it tugs instead of tearing.
     */
    fun pull(dx: Float, open: Float): Float = when {
        // A leftward or zero drag is clamped to 0.
        dx <= 0f -> 0f
        // Up to the width the drag passes through unchanged. Past it, only a quarter of the excess
        // counts: with open = 100, dx = 140 gives 110.
        dx <= open -> dx
        else -> open + (dx - open) * 0.25f
    }
}
