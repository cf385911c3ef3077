/*
 * Holds a FIFO of build closures that a caller drains a bounded number per frame with run, or all
 * at once with flush, counting each executed build in done. reset drops everything queued, zeroes
 * done and bumps generation, so builds that captured an older generation can tell they are stale.
 * FIRST and STEP are the per-frame budgets.
 */
package systems.belvivio.app.recorder

/**
 * The recorder's backdrop build queue: spreads queued builds across frames.
 *
 * [generation] bumps on every [reset], so builders that snapshot it can
 * notice a source change and yield.
 *
 * No Compose here — plain state a composable drives.
 */
class LineQueue {

    private val items = ArrayDeque<() -> Unit>()

    /** Builds run since the last [reset]. */
    var done: Int = 0
        private set

    /** Bumps on every [reset]. Builders snapshot it and yield when it moves. */
    var generation: Int = 0
        private set

    val pending: Int get() = items.size

    /** A brand-new source: every queued build is dropped. */
    fun reset() {
        items.clear()
        done = 0
        generation++
    }

    /** Queue a build (in whatever order the caller wants it built). */
    fun add(build: () -> Unit) {
        items.addLast(build)
    }

    /** Build up to [budget] items. Returns true while more remain. */
    fun run(budget: Int): Boolean {
        var b = 0
        while (items.isNotEmpty() && b < budget) {
            items.removeFirst().invoke()
            done++
            b++
        }
        // Returning whether items remain lets the caller schedule another frame. A budget of zero
        // or less runs nothing.
        return items.isNotEmpty()
    }

    /** Build everything now. */
    fun flush() {
        while (items.isNotEmpty()) {
            items.removeFirst().invoke()
            done++
        }
    }

    companion object {
        /** Builds in the first frame. */
        const val FIRST = 40

        /** Builds per frame after the first. */
        const val STEP = 30
    }
}
