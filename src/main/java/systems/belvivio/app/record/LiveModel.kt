/*
 * Keeps the live transcript as speech updates arrive. update collapses whitespace and corrects
 * each piece of text. A partial piece replaces the open line. A final piece closes the overlapping
 * open line, then either merges into the last finished line or is added as a new one, and ring
 * checks it for triggers. Pings are tied back to lines only by time, so line(ping) and pings(line)
 * search the finished lines on every call. clear resets lines, pings and cooldowns but not the id
 * counters, so ids keep rising across clears.
 */
package systems.belvivio.app.record

/**
 * The transcript: the finished lines, the line still being heard, and the
 * triggers that rang on them.
 */
class LiveModel(triggers: List<String> = emptyList()) {

    /** Cleaned whenever it is set. */
    var triggers: List<String> = Pings.clean(triggers)
        set(value) {
            // The setter goes through Pings.clean as the constructor value does, so both are
            // handled the same way.
            field = Pings.clean(value)
        }

    /** Called the moment a trigger rings, with the text of the line it rang on. */
    var onPing: (LivePing, String) -> Unit = { _, _ -> }

    private val done = ArrayList<LiveLine>()
    private val rung = ArrayList<LivePing>()
    /**
     * Keyed by the trigger's words joined with single spaces, and holding the start second at
     * which it last rang.
     */
    private val lastPing = HashMap<String, Double>()
    private var nextId = 0
    private var nextPing = 0

    /** Corrections applied to every update before anything else reads the text. */
    @Volatile var vocabulary = LiveVocabulary()

    /** The line still being heard. It keeps its id until it is finished. */
    var current: LiveLine? = null
        private set

    /** Every trigger it rang, newest last. */
    val pings: List<LivePing> get() = rung

    /** The line a trigger rang on. */
    fun line(ping: LivePing): LiveLine? =
        done.lastOrNull { it.start <= ping.start + 0.05 && ping.start <= it.end + 0.05 }

    /** The triggers a line set off. */
    fun pings(line: LiveLine): List<LivePing> = rung.filter { line(it)?.id == line.id }

    /** The id of the ping to show; set to the newest one when it rings. */
    var focus: Int? = null

    /** Incremented whenever something to show has changed. */
    var version: Int = 0
        private set

    val lines: List<LiveLine> get() = done

    /** More than one language among the finished lines and the open one. */
    val bilingual: Boolean
        get() = (done + listOfNotNull(current)).mapNotNull { it.language }.toSet().size > 1

    fun update(text: String, start: Double, end: Double, isFinal: Boolean, language: LiveLanguage? = null) {
        // Whitespace collapsed, then corrected before anything else looks at it.
        val text = vocabulary.correct(text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" "))
        version++
        if (!isFinal) {
            // An empty partial drops the open line. Otherwise the open line keeps its id, so a new
            // id is taken only when no line is open.
            current = if (text.isEmpty()) null
            else LiveLine(current?.id ?: take(), start, end, text, language)
            return
        }
        // A finished phrase closes the open line it overlaps.
        current?.let { if (it.start < end + 0.05) current = null }

        // An empty final piece still closes the overlapping open line above, but it adds nothing
        // and rings nothing.
        if (text.isEmpty()) return
        val previous = done.lastOrNull()
        // Joined onto the previous line when the language matches, the gap is short,
        // the result stays under JOIN_MAX and the previous line has not ended a sentence.
        if (previous != null
            && previous.language == language
            && start - previous.end <= JOIN_GAP
            && previous.text.length + text.length < JOIN_MAX
            && (!previous.text.endsSentence() || previous.text.length < 40)
        ) {
            // Example: the previous line runs 10.0 to 12.0 with "Hello there", and the new piece
            // runs 12.8 to 14.0 with "how are you" in the same language. The gap is 0.8, which is
            // no more than 1.5, and 11 + 11 is under 320, so the line becomes 10.0 to 14.0, "Hello
            // there how are you", and keeps its id.
            done[done.size - 1] = previous.copy(end = maxOf(previous.end, end),
                                                text = "${previous.text} $text")
        } else {
            done.add(LiveLine(take(), start, end, text, language))
        }
        // Rings on the new phrase only, not on the whole merged line, using the phrase's own start
        // time.
        ring(text, start)
    }

    /** Rings each trigger found in the text, the same words at most once per PING_QUIET seconds. */
    private fun ring(text: String, start: Double) {
        if (triggers.isEmpty()) return
        for (hit in Pings.find(triggers, text)) {
            val person = Pings.words(hit.trigger).joinToString(" ")
            // Example: a trigger rang at 100.0. A hit at 125.0 is skipped because 25 < 30, and a
            // hit at 130.0 rings.
            if (lastPing[person]?.let { start - it < PING_QUIET } == true) continue
            lastPing[person] = start
            val ping = LivePing(++nextPing, start, hit.trigger, hit.heard)
            rung.add(ping)
            focus = ping.id
            // line(ping) finds the finished line by time with 0.05 seconds of slack. When no line
            // matches, the phrase itself is passed.
            onPing(ping, line(ping)?.text ?: text)
        }
    }

    /**
     * Pre-increment, so the first id is 1.
     */
    private fun take(): Int = ++nextId

    fun clear() {
        done.clear()
        rung.clear()
        lastPing.clear()
        current = null
        focus = null
        version++
    }

    val isEmpty: Boolean get() = done.isEmpty() && current == null

    companion object {
        /** Seconds beyond which a following phrase is another line, not a continuation. */
        const val JOIN_GAP = 1.5
        const val JOIN_MAX = 320

        /** Seconds within which the same trigger does not ring again. */
        const val PING_QUIET = 30.0

        /**
         * True only when the last character is one of . ? ! or the ellipsis. An empty string gives
         * false.
         */
        private fun String.endsSentence() =
            lastOrNull()?.let { it in ".?!…" } == true
    }
}
