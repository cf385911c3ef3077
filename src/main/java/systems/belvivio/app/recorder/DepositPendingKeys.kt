/*
 * Lets callers suspend on the TextKeys deposit without blocking their thread.
 */
package systems.belvivio.app.recorder

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.audio.TextKeys

/** Deposits any pending text keys off the main thread; failures are ignored. */
internal suspend fun depositPendingKeys(app: Context) {
    withContext(Dispatchers.IO) {
        runCatching { TextKeys(app).depositPending() }
        // Returning Unit discards the Result from runCatching.
        Unit
    }
}
