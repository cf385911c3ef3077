/*
 * Tracks put-away entries in a private preference file whose keys are entry keys and whose values
 * are archive times; the presence of a key is the archived state that keys, isArchived and restore
 * read or drop.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.ask.AskStore

/**
 * The shelf: meetings put away, kept as a plain device preference that maps
 * an entry's key to the time it was archived.
 */
object Archive {
    private const val PREFS = "conclave_archive"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The keys [Entry.key] of what has been put away. */
    fun keys(context: Context): Set<String> = prefs(context).all.keys

    fun isArchived(context: Context, key: String): Boolean = prefs(context).contains(key)

    /**
     * Put away: stores the time under the entry's key and, for an entry known
     * to the server, forgets its offline copy and its ask data.
     */
    fun archive(context: Context, entry: Entry, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(entry.key, now).apply()
        // Entries without a server id only get the mark.
        entry.serverId?.let {
            OfflineStore.forget(context, it)
            AskStore.forget(context, it)
        }
    }

    fun restore(context: Context, key: String) {
        // Only the mark goes; the offline copy and ask data dropped on archiving are not brought
        // back.
        prefs(context).edit().remove(key).apply()
    }
}
