package systems.belvivio.app

import systems.belvivio.app.recorder.ParticipantsStore

/** Saves the participant names for the given recorder serial and session. */
internal suspend fun saveParticipants(
    store: ParticipantsStore,
    serial: String, sid: Long, names: List<String>,
): Boolean = store.save(serial, sid, names)
