/*
 * The recordings opened on this phone, laid over the server's rows: a row opened here no longer
 * reads as unread, even before the server says so. The ids live in one private preferences set.
 */
package systems.belvivio.app.recordings

import android.content.Context
import systems.belvivio.app.ServerApi

object ReadState {

    private const val PREFS = "read_state"
    private const val KEY = "read"

    private fun read(ctx: Context): Set<String> =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, null).orEmpty()

    /** Notes that [id] was opened here. */
    fun markRead(ctx: Context, id: String) {
        val ids = read(ctx)
        if (id in ids) return
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, ids + id).apply()
    }

    /** [rows] with those opened here marked read; any failure gives the rows unchanged. */
    fun view(ctx: Context, rows: List<ServerApi.Recording>): List<ServerApi.Recording> {
        val ids = runCatching { read(ctx) }.getOrDefault(emptySet())
        if (ids.isEmpty()) return rows
        return rows.map { if (it.unread == true && it.id in ids) it.copy(unread = false) else it }
    }
}
