/*
 * Stores participant names for a recorder session, then sends them on, refreshing the on-screen
 * view after each stage.
 */
package systems.belvivio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.recorder.ParticipantsStore

/** Saves the names on IO, refreshes the view, and only when the save
 *  succeeded sends them, refreshing the view again afterwards. */
internal suspend fun MainActivity.participantsUpload(
    store: ParticipantsStore,
    serial: String, sid: Long, names: List<String>,
) {
    val saved = withContext(Dispatchers.IO) {
        saveParticipants(store, serial, sid, names)
    }
    // The view refreshes even after a failed save, but only while the activity is alive.
    if (!isFinishing && !isDestroyed) renderLocal()
    // A false save skips sending entirely.
    if (!saved) return
    // Send failures are ignored.
    withContext(Dispatchers.IO) {
        // sendParticipants holds any exception inside its Result, so a failed send still reaches
        // the second refresh.
        sendParticipants(store)
    }
    if (!isFinishing && !isDestroyed) renderLocal()
}
