/*
 * Writes the Ask on/off choice on the IO dispatcher, then redraws the Ask section on the caller's
 * dispatcher.
 */
package systems.belvivio.app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.ask.AskSettings

/** Saves the Ask switch off the main thread, then redraws the section. */
internal class AskSettingSaver(private val fragment: SettingsFragment, private val app: Context, private val on: Boolean) {

    suspend fun save() {
        // withContext suspends until the write completes, so the redraw sees the saved value.
        withContext(Dispatchers.IO) { AskSettings.changed(app, on) }
        fragment.renderAsk()
    }
}
