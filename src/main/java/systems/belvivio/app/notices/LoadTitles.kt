package systems.belvivio.app.notices

import android.content.Context
import systems.belvivio.app.sync.AutoShareNotices

/** Titles of the given recordings, keyed by id. */
internal suspend fun loadTitles(todo: List<String>, context: Context): Map<String, String> =
    todo.mapNotNull { id -> AutoShareNotices.titleOf(context, id)?.let { id to it } }.toMap()
