/*
 * Runs voice Ask as a state machine over Phase. A wake phrase in recognised text opens a question,
 * tick closes it after silence or drops it when it stays too short, and found, chunk, written and
 * said carry it through searching, writing and answering back to listening. The caller feeds text,
 * onset, clock and tick from recognition and the answer's progress from Ask, and carries out every
 * Effect sent through onEffect. The word offsets into the current segment, the committed question
 * text, the count of spoken characters and the count of queued sentences are shared by these
 * calls. version changes whenever anything on screen has to change.
 */
package systems.belvivio.app.interactive

/**
 * The conversation between the wake phrase and the answer, with no ears on it.
 *
 * Recognised text, time and the answer's progress come in; what the app should do goes out
 * through [onEffect].
 */
class InteractiveSession(
    /** Decides how much silence ends a question. */
    private val turn: TurnEnd = SilenceTurnEnd,

    /** Whether the answer may be spoken aloud. */
    private val canSpeak: () -> Boolean = { false },

    /** Whether a loudspeaker is in use; while speaking on it, no wake phrase is taken. */
    private val loud: () -> Boolean = { false },
) {
    // All times here are seconds on the same clock that clock, onset and tick report.
    companion object {
        /** Fewer words than this are not a question. */
        const val MIN_WORDS = 2

        /** Seconds after waking at which a question is closed or dropped. */
        const val MAX_QUESTION = 15.0

        /** Seconds after waking at which a question still too short is dropped. */
        const val NO_QUESTION = 6.0

        /**
         * Where the words as [text] holds them begin, counting them as [from] did
         * (from whitespace runs, counted under [Words]' rules).
         *
         * Where no run starts exactly at [from], nothing is returned rather than cutting
         * where it did not count.
         */
        fun tail(text: String, from: Int): String {
            // A start of 0 or less means the whole segment is question.
            if (from <= 0) return text.trim()
            var at = 0
            // Each whitespace run adds as many words as Words.of finds in it, and runs where it
            // finds none are skipped without counting.
            for (run in Regex("\\S+").findAll(text)) {
                if (Words.of(run.value).isEmpty()) continue
                // Example: for "ok hey what time" and from 2, with one word per run, at reaches 2
                // on "what" and "what time" is returned.
                if (at == from) return text.substring(run.range.first).trim()
                at += Words.of(run.value).size
            }
            // Reached when from lies past the last word, or falls inside a run that counts as
            // several words.
            return ""
        }
    }

    // A question moves from LISTENING to QUESTION on a wake phrase, to SEARCHING when tick closes
    // it, to WRITING when found reports results, to ANSWER on the first chunk, and back to
    // LISTENING through finish or cancel.
    enum class Phase { LISTENING, QUESTION, SEARCHING, WRITING, ANSWER }

    /** What the user hears: taken, closed and cancelled sound different. */
    enum class Cue { TAKEN, CLOSED, CANCELLED }

    /** Everything the app does for the voice is a decision made here and performed elsewhere. */
    sealed class Effect {
        /** Ask the question against the meeting heard so far. */
        data class Ask(val question: String) : Effect()
        /** The span from waking to finishing, with the question asked in it. */
        data class Aside(val start: Double, val end: Double, val question: String) : Effect()
        /** The question was abandoned after it was asked. */
        object CancelAsk : Effect()
        data class Sound(val cue: Cue) : Effect()
        /** One sentence, spoken in full. */
        data class Speak(val sentence: String) : Effect()
        /**
         * Sent only when speech was on, and the count of queued sentences is reset with it.
         */
        object StopSpeaking : Effect()
    }

    // The latest time from clock, onset or tick, used to stamp the aside's end.
    private var now = 0.0
    // Set together with asideStart at a wake; tick measures the question's age from it.
    private var wokeAt = 0.0
    private var asideStart = 0.0

    var phase = Phase.LISTENING
        private set

    /** What the user asked. */
    var question = ""
        private set

    // Grows chunk by chunk and outlives finish and cancel; only a touch in LISTENING or a new wake
    // clears it.
    var answer = ""
        private set

    /** Set when the answer failed, instead of an answer. */
    var failed: String? = null
        private set

    // Read from canSpeak once, on an answer's first chunk, and cleared by stopSpeaking and finish.
    var speaking = false
        private set

    /** Bumped whenever the screen has to change. */
    var version = 0
        private set

    // Stays true after the session is back to listening while an answer or failure is still on
    // screen.
    val shown: Boolean get() = phase != Phase.LISTENING || answer.isNotEmpty() || failed != null

    var onEffect: (Effect) -> Unit = {}

    // -- Recognition ---------------------------------------------------------------------------

    /** The word in the segment where the question begins. */
    private var questionFrom = 0

    /** How many characters of [answer] have been handed to speech. */
    private var spoken = 0

    /** Whether this utterance already woke or stopped the session. */
    private var consumed = false

    /** The word in the segment where the current utterance begins. */
    private var utterance = 0

    /** The current segment's words and text, until it is final. */
    private var segment: List<String> = emptyList()
    // Kept so setQuestion can cut the question out of the raw text by word offset.
    private var segmentText = ""

    // Only moves the time; unlike tick it never closes or drops a question.
    fun clock(t: Double) {
        now = t
    }

    /** A new utterance began: words from here on are its own. */
    fun onset(at: Double) {
        // maxOf keeps the time from going backwards when an onset arrives stamped earlier than the
        // clock.
        now = maxOf(now, at)
        // Words already in the segment belong to earlier utterances, so wake and stop phrases are
        // only looked for from here on.
        utterance = segment.size
        consumed = false
    }

    /**
     * What is being spoken right now, widened on every partial and settled on every final.
     */
    fun text(text: String, final: Boolean) {
        val words = Words.of(text)

        // A hypothesis shorter than where the utterance opened: start counting from its beginning.
        if (utterance > words.size) utterance = 0

        // Each call replaces the segment with the newest hypothesis rather than adding to it.
        segment = words
        segmentText = text

        when (phase) {
            // consumed keeps a still-growing partial of the same utterance from waking a second
            // time.
            Phase.LISTENING -> if (!consumed) {
                // Offset from where this utterance opened, not where the segment did.
                WakePhrase.at(words, utterance)?.let { wake(utterance + it) }
            }

            // While a question is open, every partial rebuilds it from the committed finals plus
            // this segment's tail.
            Phase.QUESTION -> setQuestion()

            // A stop phrase while searching or writing withdraws the Ask already sent, not only
            // the question.
            Phase.SEARCHING, Phase.WRITING -> if (!consumed &&
                WakePhrase.stop(words, utterance)
            ) cancel(ask = true)

            Phase.ANSWER -> if (!consumed) barge(words)
        }

        if (final) {
            if (phase == Phase.QUESTION) {
                // On a final, the question's part of this segment moves into committed, and
                // questionFrom drops to 0 so the next segment counts wholly as question.
                committed.append(tail(text, questionFrom)).append(' ')
                questionFrom = 0
            }
            // Ending the segment here makes the next one start its word offsets from 0.
            segment = emptyList()
            segmentText = ""
            utterance = 0
            consumed = false
        }
    }

    // Sentences handed out as Speak and not yet reported by said; a written answer finishes only
    // once this is 0.
    private var pending = 0

    // -- Time ----------------------------------------------------------------------------------

    /**
     * Closes the question after enough silence or when it has run too long; drops it when it
     * stays too short.
     */
    fun tick(now: Double, gap: Double) {
        // The time is kept in every phase, but only an open question reacts to it.
        this.now = now
        if (phase != Phase.QUESTION) return

        val words = Words.of(question).size

        val elapsed = this.now - wokeAt

        // Example: with "what time" (two words) the question closes once gap reaches turn.silence
        // for it, or 15 s after waking even while talk goes on.
        if (words >= MIN_WORDS && (gap >= turn.silence(question) || elapsed >= MAX_QUESTION)) {
            close()
        } else if (words < MIN_WORDS && (elapsed >= NO_QUESTION || elapsed >= MAX_QUESTION)) {
            // Fewer than two words after 6 s drops the question; no CancelAsk goes out, as Ask was
            // never sent.
            cancel(ask = false)
        }
    }

    // -- What the rest of the app says back ----------------------------------------------------

    fun found(any: Boolean, nothing: String) {
        // Replies arriving outside SEARCHING, such as after a cancel, change nothing.
        if (phase != Phase.SEARCHING) return
        if (!any) {
            // With no results, the given text stands in as the failure, and finish still reports
            // the aside.
            failed = nothing
            finish()
            return
        }
        phase = Phase.WRITING
        version++
    }

    fun chunk(text: String) {
        if (phase != Phase.WRITING && phase != Phase.ANSWER) return
        if (phase == Phase.WRITING) {
            // The first chunk opens the answer and settles once whether it is spoken.
            phase = Phase.ANSWER
            speaking = canSpeak()
        }
        answer += text
        version++
        if (speaking) say(flush = false)
    }

    fun written(error: String? = null) {
        if (phase != Phase.WRITING && phase != Phase.ANSWER) return
        // An error only counts when nothing of the answer arrived.
        if (error != null && answer.isEmpty()) {
            failed = error
            finish()
            return
        }
        // Setting ANSWER here also covers an answer that ended without any chunk.
        phase = Phase.ANSWER
        written = true
        // The flush also speaks the trailing fragment that has no sentence end yet.
        if (speaking) say(flush = true)
        // With speech off or nothing queued the aside ends now; otherwise said ends it when the
        // queue drains.
        if (!speaking || pending == 0) finish()
        version++
    }

    /** A queued sentence finished speaking. */
    fun said() {
        // The guard keeps a said arriving after stopSpeaking reset the count from taking it below
        // zero.
        if (pending > 0) pending--
        if (phase == Phase.ANSWER && written && pending == 0) finish()
    }

    /** The screen was touched: clears, cancels or stops, depending on the phase. */
    fun touched() {
        when (phase) {
            Phase.LISTENING -> {
                // In LISTENING a touch only clears a finished answer or failure from the screen.
                answer = ""
                failed = null
                version++
            }
            // An open question has no Ask to withdraw, so only SEARCHING and WRITING send
            // CancelAsk.
            Phase.QUESTION, Phase.SEARCHING, Phase.WRITING -> cancel(phase != Phase.QUESTION)
            Phase.ANSWER -> {
                stopSpeaking()
                finish()
            }
        }
    }

    /** The audio route changed under speech: stop speaking. */
    fun unplugged() {
        // An answer still being written keeps arriving on screen but is no longer spoken, and
        // written then finishes it at once.
        if (speaking) {
            stopSpeaking()
            if (written) finish()
        }
    }

    // -- Internals -----------------------------------------------------------------------------

    private fun wake(at: Int) {
        if (phase == Phase.ANSWER) {          // a wake over an answer ends that answer first
            stopSpeaking()
            // The old answer's aside is reported before the state below is reset for the new
            // question.
            finish()
        }
        phase = Phase.QUESTION
        question = ""
        answer = ""
        failed = null
        // Clearing committed and the counters makes the new question start at this wake, with
        // nothing carried over.
        committed.setLength(0)
        questionFrom = at
        asideStart = now
        wokeAt = asideStart
        spoken = 0
        written = false
        pending = 0
        // consumed keeps the rest of this utterance from waking again or counting as a stop
        // phrase.
        consumed = true
        onEffect(Effect.Sound(Cue.TAKEN))
        setQuestion()
        version++
    }

    private val committed = StringBuilder()
    private var written = false

    /** The question is the committed finals plus the current segment's tail. */
    private fun setQuestion() {
        // Example: committed "what is " and a segment "the budget" with questionFrom 0 give "what
        // is the budget".
        val next = (committed.toString() + tail(segmentText, questionFrom)).trim()
        // version moves only on a real change, so repeated identical partials redraw nothing.
        if (next != question) {
            question = next
            version++
        }
    }

    private fun close() {
        phase = Phase.SEARCHING
        // The CLOSED cue goes out before the Ask itself.
        onEffect(Effect.Sound(Cue.CLOSED))
        onEffect(Effect.Ask(question))
        version++
    }

    // Unlike finish, a cancelled question reports no Aside.
    private fun cancel(ask: Boolean) {
        if (ask) onEffect(Effect.CancelAsk)
        onEffect(Effect.Sound(Cue.CANCELLED))
        phase = Phase.LISTENING
        question = ""
        version++
    }

    /**
     * Speech during the answer: a stop phrase ends the answer, a wake phrase starts a new question.
     */
    private fun barge(words: List<String>) {
        // A stop phrase counts only while the answer is being spoken; a silent answer is ended by
        // a touch.
        if (speaking && WakePhrase.stop(words, utterance)) {
            stopSpeaking()
            finish()
            return
        }
        if (speaking && loud()) return  // no wake phrase while speaking on a loudspeaker
        WakePhrase.at(words, utterance)?.let { wake(it + utterance) }
    }

    /** Speaks whole sentences as they complete; [flush] also speaks the trailing fragment. */
    private fun say(flush: Boolean) {
        // This local holds the text from spoken onward; this.pending is the count of queued
        // sentences.
        val pending = answer.substring(spoken)
        val (sentences, leftover) = Sentences.split(pending)
        val out = sentences.toMutableList()
        // Only whole sentences are consumed, so the leftover is looked at again when the next
        // chunk arrives.
        var cut = pending.length - leftover.length
        if (flush && leftover.isNotBlank()) {
            out += Sentences.speakable(leftover)
            cut = pending.length
        }
        // Example: with 20 unspoken characters of which the last 5 are leftover, spoken moves by
        // 15 without flush and by 20 with it.
        spoken += cut

        // Blank sentences are consumed but not queued, so each Speak sent is matched by one
        // expected said.
        for (sentence in out.filter { it.isNotBlank() }) {
            this.pending++
            onEffect(Effect.Speak(sentence))
        }
    }

    private fun stopSpeaking() {
        if (!speaking) return
        speaking = false
        // Queued sentences are dropped, so nothing waits on said any more.
        pending = 0
        onEffect(Effect.StopSpeaking)
        version++
    }

    /** Reports the aside and goes back to listening. */
    private fun finish() {
        // A second finish for the same question reports nothing.
        if (phase == Phase.LISTENING) return
        val asked = question
        val start = asideStart
        // end is never before start, even when clock moved the time back below the wake.
        val end = maxOf(now, start)
        onEffect(Effect.Aside(start, end, asked))
        // answer and failed are kept, so the result stays shown after returning to listening.
        phase = Phase.LISTENING
        speaking = false
        version++
    }
}
