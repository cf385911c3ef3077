/*
 * Keeps one exponentially smoothed bytes-per-second estimate from cumulative progress totals,
 * resets whenever the session id changes or the total goes backwards, and answers whether the link
 * counts as fast.
 */
package systems.belvivio.app.ui

/**
 * Measured transfer rate: one smoothed bytes/s estimate over the progress
 * samples of a session. A new session starts from zero and forgets the
 * previous one's speed.
 */
object TransferRate {
    /** Smoothed throughput, bytes/s — null until the first sample lands. */
    @Volatile var bytesPerSecond: Double? = null
        private set

    private var session: Long? = null
    private var lastDone = 0L
    private var lastAt = 0L
    private var started = false

    /** «Fast link» by measurement: at or above 200 kB/s. */
    const val FAST = 200_000.0

    /** One delivered chunk (running total) — smoothed EMA, session-scoped. */
    fun note(sessionId: Long?, done: Long, nowMs: Long): Unit = synchronized(this) {
        if (!started || sessionId != session || done < lastDone) {
            started = true
            session = sessionId; lastDone = done; lastAt = nowMs; bytesPerSecond = null
            return
        }
        val dt = nowMs - lastAt
        // lastDone and lastAt are left unchanged, so the bytes from a skipped sample count in the
        // next one.
        if (dt < 250) return                      // too close to the last sample
        val sample = (done - lastDone) * 1000.0 / dt
        // For example, 100_000 bytes over 500 ms is 200_000 B/s; with a previous estimate of
        // 100_000 the new one is 130_000, still below FAST.
        bytesPerSecond = bytesPerSecond?.let { it * 0.7 + sample * 0.3 } ?: sample
        lastDone = done
        lastAt = nowMs
    }

    /**
     * Whether the link is fast: the measurement when one exists, else
     * the given [wifi] fallback.
     */
    fun fast(wifi: Boolean): Boolean = bytesPerSecond?.let { it >= FAST } ?: wifi
}
