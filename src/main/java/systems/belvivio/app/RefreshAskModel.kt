/*
 * Brings the Ask feature up to date in two independent steps.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.ask.AskIndexWorker
import systems.belvivio.app.ask.AskModel

/** Refreshes the Ask model state, then enqueues the index worker; failures of
 *  either step are ignored. */
internal suspend fun refreshAskModel(app: Context) {
    // The status result is discarded.
    runCatching { AskModel.status(app) }
    // This call is wrapped separately, so a failing status check still lets the worker be
    // enqueued.
    runCatching { AskIndexWorker.enqueue(app) }
}
