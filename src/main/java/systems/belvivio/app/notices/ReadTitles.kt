/*
 * Asks for the titles of several recordings in one request made under an assistant read grant,
 * passing the grant's id, access and assistant along with the ids.
 */
package systems.belvivio.app.notices

import android.content.Context
import systems.belvivio.app.membres.AssistantReads
import systems.belvivio.app.membres.ReadRequests
import systems.belvivio.app.membres.ReadRequestsSync

/** Titles for the given recordings under a read grant; an empty map when the request fails. */
internal suspend fun readTitles(context: Context, read: AssistantReads.Read, ids: List<String>): Map<String, String> =
    runCatching {
        ReadRequestsSync(context).titles(
            ReadRequests.Request(read.id, read.access, read.assistant, ids, null, null),
        )
    }.getOrDefault(emptyMap())
