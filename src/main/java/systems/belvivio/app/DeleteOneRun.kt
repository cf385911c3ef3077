/*
 * Loads the cached head, drops the id via CardActions.without keyed on each row's id, and saves
 * it; without a cache nothing is written.
 */
package systems.belvivio.app

import android.content.Context

import systems.belvivio.app.recordings.CardActions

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
}
