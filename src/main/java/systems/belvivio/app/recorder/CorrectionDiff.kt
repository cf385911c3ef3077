/*
 * Builds a line-then-word diff between an original and an edited transcript as display rows. rows
 * normalizes whitespace and calls align, which matches lines through lcs, or pairs them by
 * position when the table would pass LINE_CELLS. Each paired line then goes through words and
 * fold, and runs of unchanged lines collapse into a Skipped count. words trims the shared ends and
 * runs lcs on the middle, unless the middle passes WORD_CELLS. emit merges neighbouring words of
 * one kind, and fold and changes both rely on those merged, space-joined runs.
 */
package systems.belvivio.app.recorder

/**
 * The inline diff behind a committed correction: what the edit changed relative to
 * the raw capture. Lines are aligned first, then each changed line is compared word
 * by word, not character by character.
 */
object CorrectionDiff {

    /**
     * ELIDED marks where fold dropped unchanged words; its text is always a single ellipsis.
     */
    enum class Kind { SAME, REMOVED, ADDED, ELIDED }

    /** One stretch of words. Adjacent equal-kind words are already merged in here. */
    data class Run(val kind: Kind, val text: String)

    sealed class Row {
        /** A line with at least one change in it. */
        data class Line(val runs: List<Run>) : Row()

        /** Unchanged lines hidden between two changed ones. */
        data class Skipped(val count: Int) : Row()
    }

    /**
     * [old] and [new] as the transcript stores them, one entry per caption line.
     *
     * [context] is how many unchanged words survive on either side of a change
     * *within a line*.
     */
    fun rows(old: List<String>, new: List<String>, context: Int = CONTEXT): List<Row> {
        // Compare whitespace-normalized lines, so spacing alone never counts as a change.
        val a = old.map { normalized(it) }
        val b = new.map { normalized(it) }
        val out = ArrayList<Row>()
        // Counts consecutive unchanged lines. flush turns them into one Skipped row before the
        // next change and once more at the end, so leading and trailing unchanged lines also
        // appear as Skipped.
        var hidden = 0
        fun flush() {
            if (hidden > 0) { out.add(Row.Skipped(hidden)); hidden = 0 }
        }
        for (line in align(a, b)) when (line) {
            is Line.Same -> hidden++
            is Line.Pair -> {
                flush()
                out.add(Row.Line(fold(words(a[line.i], b[line.j]), context)))
            }
            is Line.Removed -> {
                flush()
                // A line that normalizes to empty adds no row of its own, though it still ends the
                // current hidden stretch.
                if (a[line.i].isNotEmpty()) out.add(Row.Line(listOf(Run(Kind.REMOVED, a[line.i]))))
            }
            is Line.Added -> {
                flush()
                if (b[line.j].isNotEmpty()) out.add(Row.Line(listOf(Run(Kind.ADDED, b[line.j]))))
            }
        }
        flush()
        return out
    }

    /** Distinct changes, not changed words: "they thought" -> "we should". */
    fun changes(rows: List<Row>): Int = rows.sumOf { row ->
        if (row !is Row.Line) return@sumOf 0
        // Counts each switch from SAME or ELIDED into a changed run. REMOVED "they thought"
        // followed directly by ADDED "we should" is one change, and Skipped rows add 0.
        var count = 0
        var inChange = false
        for (run in row.runs) {
            val changed = run.kind == Kind.REMOVED || run.kind == Kind.ADDED
            if (changed && !inChange) count++
            inChange = changed
        }
        count
    }

    fun words(a: String, b: String): List<Run> {
        val aw = tokens(a)
        val bw = tokens(b)
        val out = ArrayList<Run>()
        // The unchanged ends are kept out of the quadratic part, so a change inside a
        // long line stays small even when the line is not.
        var head = 0
        // head is the length of the shared prefix: for "a b c d" against "a x d", head is 1, the
        // suffix loop stops at aEnd 3 and bEnd 2, and the middle is ["b","c"] against ["x"].
        while (head < aw.size && head < bw.size && aw[head] == bw[head]) head++
        var aEnd = aw.size
        var bEnd = bw.size
        // Both bounds stop at head, so prefix and suffix never overlap when one line is a prefix
        // of the other.
        while (aEnd > head && bEnd > head && aw[aEnd - 1] == bw[bEnd - 1]) { aEnd--; bEnd-- }
        for (w in aw.subList(0, head)) emit(out, Kind.SAME, w)
        val ma = aw.subList(head, aEnd)
        val mb = bw.subList(head, bEnd)
        // The product is the size of the lcs table, computed in Long so it cannot overflow Int.
        // Middles of 500 words each give 501*501 = 251001, which takes this fallback.
        if ((ma.size + 1).toLong() * (mb.size + 1) > WORD_CELLS) {
            // Too large to align word by word: the middle is shown as removed, then
            // added, while the shared ends still show as unchanged.
            ma.forEach { emit(out, Kind.REMOVED, it) }
            mb.forEach { emit(out, Kind.ADDED, it) }
        } else for (step in lcs(ma, mb)) when (step) {
            is Step.Same -> emit(out, Kind.SAME, ma[step.i])
            is Step.Removed -> emit(out, Kind.REMOVED, ma[step.i])
            is Step.Added -> emit(out, Kind.ADDED, mb[step.j])
        }
        // The suffix is read from aw because it is word for word equal to the end of bw.
        for (w in aw.subList(aEnd, aw.size)) emit(out, Kind.SAME, w)
        return out
    }

    /**
     * Joining with one space keeps a run's text as single-space-separated words, which fold splits
     * back apart.
     */
    private fun emit(out: MutableList<Run>, kind: Kind, text: String) {
        val last = out.lastOrNull()
        if (last != null && last.kind == kind) out[out.lastIndex] =
            last.copy(text = last.text + " " + text)
        else out.add(Run(kind, text))
    }

    /** Keeps [context] words of unchanged text either side of a change, nothing more. */
    fun fold(runs: List<Run>, context: Int = CONTEXT): List<Run> {
        val out = ArrayList<Run>()
        runs.forEachIndexed { i, run ->
            if (run.kind != Kind.SAME) { out.add(run); return@forEachIndexed }
            val words = run.text.split(" ")
            val first = i == 0
            val last = i == runs.lastIndex
            // The first run needs only trailing context and the last only leading context. With
            // context 6, a middle SAME run of 14 words (over 6+6+1) becomes six words, an ellipsis
            // and six words, and a leading run of 8 words (over 0+6+1) becomes an ellipsis and its
            // last six.
            if (words.size <= (if (first) 0 else context) + (if (last) 0 else context) + 1) {
                out.add(run)
                return@forEachIndexed
            }
            // These are the words right after the previous change, and the ones at 120 come right
            // before the next.
            if (!first) out.add(Run(Kind.SAME, words.take(context).joinToString(" ")))
            out.add(Run(Kind.ELIDED, "…"))
            if (!last) out.add(Run(Kind.SAME, words.takeLast(context).joinToString(" ")))
        }
        return out
    }

    /** Collapses whitespace runs to single spaces and drops it at both ends. */
    internal fun normalized(s: String): String = tokens(s).joinToString(" ")

    /**
     * Splits on Char.isWhitespace and never yields empty tokens, so a blank or all-whitespace
     * string gives an empty list.
     */
    internal fun tokens(s: String): List<String> {
        val out = ArrayList<String>()
        val word = StringBuilder()
        for (c in s) if (c.isWhitespace()) {
            if (word.isNotEmpty()) {
                out.add(word.toString())
                word.clear()
            }
        } else word.append(c)
        if (word.isNotEmpty()) out.add(word.toString())
        return out
    }

    private sealed class Step {
        data class Same(val i: Int) : Step()
        data class Removed(val i: Int) : Step()
        data class Added(val j: Int) : Step()
    }

    /** The standard longest-common-subsequence walk, emitting removals before additions. */
    private fun lcs(a: List<String>, b: List<String>): List<Step> {
        val m = a.size
        val n = b.size
        val width = n + 1
        // t[i*width+j] holds the LCS length of a from i and b from j. The last row and column stay
        // 0 from the array's initialization and serve as the base case.
        val t = IntArray((m + 1) * width)
        for (i in m - 1 downTo 0) for (j in n - 1 downTo 0) {
            t[i * width + j] =
                if (a[i] == b[j]) t[(i + 1) * width + j + 1] + 1
                else maxOf(t[(i + 1) * width + j], t[i * width + j + 1])
        }
        val out = ArrayList<Step>()
        var i = 0
        var j = 0
        // Walks forward from (0,0): equal words are always taken together, and otherwise the step
        // keeps whichever side has the longer remaining common subsequence.
        while (i < m || j < n) when {
            i < m && j < n && a[i] == b[j] -> { out.add(Step.Same(i)); i++; j++ }
            // `>=`, not `>`: on a tie the removal is taken first.
            j >= n || (i < m && t[(i + 1) * width + j] >= t[i * width + j + 1]) ->
                out.add(Step.Removed(i++))
            else -> out.add(Step.Added(j++))
        }
        return out
    }

    private sealed class Line {
        object Same : Line()
        data class Removed(val i: Int) : Line()
        data class Added(val j: Int) : Line()
        data class Pair(val i: Int, val j: Int) : Line()
    }

    /**
     * Lines are matched by content; the removed and added lines between two matches
     * are then paired up in order, and each pair is diffed word by word.
     */
    private fun align(a: List<String>, b: List<String>): List<Line> {
        val steps =
            if ((a.size + 1).toLong() * (b.size + 1) > LINE_CELLS) {
                // Too long to align exactly: pair by position instead.
                val n = minOf(a.size, b.size)
                buildList {
                    for (i in 0 until n) {
                        if (a[i] == b[i]) add(Step.Same(i))
                        else { add(Step.Removed(i)); add(Step.Added(i)) }
                    }
                    for (i in n until a.size) add(Step.Removed(i))
                    for (j in n until b.size) add(Step.Added(j))
                }
            } else lcs(a, b)
        val out = ArrayList<Line>()
        // Indices gathered between two Same steps. flush pairs the k-th removed with the k-th
        // added: removed [3,4] with added [3] gives Pair(3,3) and then Removed(4).
        var removed = ArrayList<Int>()
        var added = ArrayList<Int>()
        // Pair them up in order so a rewritten caption is read as a rewritten caption,
        // not as a removal from one place and an unrelated addition somewhere else.
        fun flush() {
            val n = minOf(removed.size, added.size)
            for (k in 0 until n) out.add(Line.Pair(removed[k], added[k]))
            for (i in removed.drop(n)) out.add(Line.Removed(i))
            for (j in added.drop(n)) out.add(Line.Added(j))
            removed = ArrayList()
            added = ArrayList()
        }
        for (step in steps) when (step) {
            is Step.Same -> { flush(); out.add(Line.Same) }
            is Step.Removed -> removed.add(step.i)
            is Step.Added -> added.add(step.j)
        }
        flush()
        return out
    }

    /**
     * Default context for both rows and fold.
     */
    const val CONTEXT = 6

    /** The word matrix at or below this is solved exactly, above it gives up on lining up. */
    private const val WORD_CELLS = 250_000L

    /** Same, for whole lines. */
    private const val LINE_CELLS = 4_000_000L
}
