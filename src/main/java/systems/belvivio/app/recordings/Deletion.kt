/*
 * Marks where a recording's deletion stands: none, requested or failed.
 */
package systems.belvivio.app.recordings

/** Where the deletion of a recording stands. */
enum class Deletion {
    NONE, REQUESTED, FAILED
}
