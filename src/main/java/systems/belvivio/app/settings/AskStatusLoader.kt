/*
 * Reads Ask's model state and then its store size, returning both together.
 */
package systems.belvivio.app.settings

import android.content.Context
import systems.belvivio.app.ask.AskModel
import systems.belvivio.app.ask.AskModelState
import systems.belvivio.app.ask.AskStore

/** Reads Ask's model status and the size of its store. */
private class AskStatusLoader(private val app: Context) {

    suspend fun load(): Pair<AskModelState, Long> {
        val state = AskModel.status(app)
        // The two values come from separate reads, so they are not one atomic snapshot.
        return state to AskStore.size(app)
    }
}
