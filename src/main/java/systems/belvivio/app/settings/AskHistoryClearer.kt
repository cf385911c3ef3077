/*
 * Wipes Ask's stored memory on the IO dispatcher, then shows a notice and redraws the Ask section
 * if the fragment is still attached.
 */
package systems.belvivio.app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.R
import systems.belvivio.app.ask.AskIndexWorker
import systems.belvivio.app.ask.AskIndexer
import systems.belvivio.app.ask.AskStore
import systems.belvivio.app.ui.Notice

/**
 * Clears Ask's memory off the main thread, then confirms and redraws the section.
 */
internal class AskHistoryClearer(private val fragment: SettingsFragment, private val app: Context) {

    suspend fun clear() {
        withContext(Dispatchers.IO) {
            // Cancel runs before the wipe and enqueue after it, all within one IO block, so the
            // worker is stopped for the wipe.
            AskIndexWorker.cancel(app)
            AskStore.forgetAll(app)
            // The counts of the cleared index go with it, so the row no longer reads "3 of 3".
            AskIndexer.Progress.clear(app)
            // Queue the index worker again once the store is empty.
            AskIndexWorker.enqueue(app)
        }
        // A detached fragment skips the notice and redraw, since requireContext would throw.
        if (!fragment.isAdded) return
        Notice.done(fragment.requireContext(), fragment.getString(R.string.ask_cleared))
        fragment.renderAsk()
    }
}
