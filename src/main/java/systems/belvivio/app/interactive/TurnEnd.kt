package systems.belvivio.app.interactive

/**
 * Decides when a turn is finished: the seconds of silence to wait before the
 * question is taken as complete.
 */
interface TurnEnd {
    /** Seconds of trailing silence to wait before finishing, for the question as
     *  transcribed right now. */
    fun silence(question: String): Double
}
