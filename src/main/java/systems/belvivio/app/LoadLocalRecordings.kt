/*
 * Loads local recordings after caching the sealed titles once on the activity.
 */
package systems.belvivio.app

import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recordings.Local
import systems.belvivio.app.recordings.LocalRecordings
import systems.belvivio.app.recordings.SealedTitles

fun MainActivity.loadLocalRecordings(): Pair<RecorderPuller.Companion.Listing?, List<Local>> {
    // Titles load only while unset, and a failed load caches an empty map, so it is not retried.
    if (sealedTitles == null) sealedTitles = runCatching { SealedTitles.load(applicationContext) }.getOrDefault(emptyMap())
    // A failure yields no listing and an empty list.
    return runCatching { LocalRecordings.load(applicationContext) }.getOrDefault(null to emptyList())
}
