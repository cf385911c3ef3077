/*
 * Fetches the older phone recorder entries through one suspending call bound to a context.
 */
package systems.belvivio.app.settings

import android.content.Context
import systems.belvivio.app.record.PhoneRecorderFiles
import systems.belvivio.app.record.PhoneRecorderImport

/** Lists the older phone recorder entries. */
private class OlderListLoader(private val context: Context) {
    /**
     * No dispatcher switch happens here, so the caller picks the thread.
     */
    suspend fun load(): List<PhoneRecorderFiles.Entry> =
        PhoneRecorderImport.older(context)
}
