/*
 * Gives activity creation a suspending entry point that only delegates to loadTexts.
 */
package systems.belvivio.app

/** Loads the texts when the activity is created. */
internal suspend fun MainActivity.loadTextsOnCreate() {
    loadTexts()
}
