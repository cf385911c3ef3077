/*
 * Reads the Ask model's saved and current status from the same context and redraws only on a
 * mismatch.
 */
package systems.belvivio.app

import android.content.Context

import systems.belvivio.app.ask.AskModel

/**
 * Re-renders the local list when the Ask model's status differs from its last
 * known state while a query is active.
 */
suspend fun askRowRefresh(app: Context, activity: MainActivity) {
    val state = AskModel.last(app)
    val status = AskModel.status(app)
    // An empty query skips the redraw.
    if (status != state && activity.query.words.isNotEmpty()) {
        activity.renderLocal()
    }
}
