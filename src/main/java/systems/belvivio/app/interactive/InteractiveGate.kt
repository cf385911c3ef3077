/*
 * Turns Ask's switch and index state into the first reason voice Ask is blocked, and turns index
 * progress into a percent capped at 99; with no total it reports 0.
 */
package systems.belvivio.app.interactive

/**
 * Why Ask cannot be used by voice yet, or nothing, when it can.
 */
object InteractiveGate {

    /**
     * Why the voice cannot listen for Ask yet, in the order it is checked.
     *
     * Ask off is told before the index is. [percent] is shown while the index is building.
     */
    enum class Block { ASK_OFF, INDEX_BUILDING, INDEX_WAITING }

    /** At 100 nothing is missing; at 99 something is, and that must not read as complete. */
    fun percent(indexed: Int, total: Int): Int =
        if (total > 0) (indexed * 100 / total).coerceIn(0, 99) else 0

    /**
     * With Ask off, ASK_OFF wins even over an existing index, and an existing index unblocks even
     * while a build is running.
     */
    fun block(askOn: Boolean, hasIndex: Boolean, running: Boolean): Block? = when {
        !askOn -> Block.ASK_OFF

        hasIndex -> null

        running -> Block.INDEX_BUILDING

        else -> Block.INDEX_WAITING
    }
}
