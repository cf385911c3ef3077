package systems.belvivio.app

import systems.belvivio.app.recorder.ParticipantsStore

/** Sends the stored participants, capturing any failure in the result. */
internal suspend fun sendParticipants(store: ParticipantsStore): Result<Unit> =
    runCatching { store.send() }
