/*
 * Delays showing a reach cause until a grace period has passed since the last open or failure.
 * This gives a fresh check time to answer. UNLINKED is exempt because waiting cannot change it.
 */
package systems.belvivio.app

/**
 * The grace gate of a reach cause: it keeps the latest open and failure instants and holds back
 * a cause (other than [Reach.Cause.UNLINKED]) until [graceMs] have passed since the later of them.
 */
class ReachGate(
    private val graceMs: Long = GRACE_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The grace starts at construction, so causes are held back right after the gate is created.
     */
    @Volatile private var openedAt = clock()
    /**
     * Zero means no failure is pending, so `maxOf` falls back to `openedAt`.
     */
    @Volatile private var failingSince = 0L

    /** Restart the grace from now after an open. */
    fun open() { openedAt = clock() }

    /** Restart the grace from now after a failure. */
    fun failing() { failingSince = clock() }

    /** Clear the failure instant after a successful answer. */
    fun answered() { failingSince = 0L }

    /** What is left of the grace since the latest instant, clamped at zero. */
    fun graceLeft(): Long = (maxOf(openedAt, failingSince) + graceMs - clock()).coerceAtLeast(0L)

    /** The cause to show: null while the grace holds it back; null and UNLINKED pass through. */
    fun shown(cause: Reach.Cause?): Reach.Cause? =
        if (cause == null || cause == Reach.Cause.UNLINKED || graceLeft() <= 0L) cause else null

    /** Whether [cause] is still held back by the grace, i.e. being verified. */
    fun checking(cause: Reach.Cause?): Boolean =
        cause != null && cause != Reach.Cause.UNLINKED && graceLeft() > 0L

    companion object {
        /** The default grace, in milliseconds. */
        const val GRACE_MS = 10_000L
    }
}
