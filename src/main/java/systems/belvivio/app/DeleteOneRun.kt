/*
 * Loads the cached head, drops the id via CardActions.without keyed on each row's id, and saves
 * it; without a cache nothing is written. The recording's offline copies go at once.
 */
package systems.belvivio.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.recordings.CardActions
import systems.belvivio.app.recordings.OfflineStore

/**
 * Drops the recording with [id] from the cached head list, if one is cached.
 */
suspend fun deleteOneRun(
    ctx: Context,
    id: String,
) {
    val head = MainActivity.readHead(ctx)
    if (head != null) {
        MainActivity.writeHead(ctx, CardActions.without(head, id) { it.id })
    }
    withContext(Dispatchers.IO) { OfflineStore.prune(ctx, setOf(id)) }
}
