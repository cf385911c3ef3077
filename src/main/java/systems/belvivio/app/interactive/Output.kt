/*
 * Checks whether any integer message type in a collection falls in a fixed set.
 */
package systems.belvivio.app.interactive

/**
 * Tells whether a set of message types includes one that is treated as private.
 */
object Output {

    /** Message types treated as private. */
    private val PRIVATE = setOf(3, 4, 8, 7, 22, 23, 26)

    /**
     * Empty input gives false.
     */
    fun private(types: Collection<Int>): Boolean = types.any { it in PRIVATE }
}
