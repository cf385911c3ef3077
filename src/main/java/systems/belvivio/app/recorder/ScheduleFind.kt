/*
 * Runs the activity's find after a pause. A zero or negative delay runs it at once.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.delay

/** Attend le délai demandé, s'il est positif, puis lance la recherche. */
internal suspend fun scheduleFind(delayMs: Long, activity: TranscriptActivity, follow: Boolean) {
    if (delayMs > 0) delay(delayMs)
    activity.runFind(follow)
}
