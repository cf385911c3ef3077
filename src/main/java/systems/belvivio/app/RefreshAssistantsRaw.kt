/*
 * Fetches the raw assistants text on the IO dispatcher, so callers on the main thread are not
 * blocked.
 */
package systems.belvivio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.membres.MembresApi

suspend fun MainActivity.refreshAssistantsRaw(): String? = withContext(Dispatchers.IO) {
    // A thrown call, or a result whose first part has a null value, both yield null.
    runCatching { MembresApi(settings).assistants() }.getOrNull()
        ?.takeIf { it.first.value != null }?.second
}
