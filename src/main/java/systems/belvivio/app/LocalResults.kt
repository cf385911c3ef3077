/*
 * Looks up local hits for asked among raw's ids; any thrown error yields an empty map.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.ask.AskSearch

suspend fun localResults(
    context: Context,
    asked: String,
    raw: HashMap<String, String>,
): Map<String, String> =
    runCatching { AskSearch.listHits(context, asked, raw.keys) }.getOrDefault(emptyMap())
