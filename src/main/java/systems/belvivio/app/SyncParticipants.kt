/*
 * Pushes the queued participant sign-ups, then pulls the remote state. Any exception thrown by
 * either step becomes a failed Result instead of propagating.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.recorder.ParticipantsClient
import systems.belvivio.app.recorder.ParticipantsStore
import systems.belvivio.app.recorder.ParticipantsWorker

/**
 * Vide la file des inscriptions vers le serveur (et la replanifie si le serveur demande de
 * réessayer), puis rapatrie l'état distant.
 */
internal suspend fun syncParticipants(context: Context): Result<Unit> =
    runCatching {
        val store = ParticipantsStore(context)
        // A RETRY outcome schedules the worker for a later attempt, but the remote pull below
        // still runs.
        if (store.flush() == ParticipantsClient.Outcome.RETRY) ParticipantsWorker.enqueue(context)
        store.pullRemote()
    }
