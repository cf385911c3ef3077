/*
 * Backs each recording's LocalChanges layer with a string in the private local_changes preferences
 * file, keyed rec:<id>, and builds an overlay view from what is stored.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.ServerApi

/**
 * Persists [LocalChanges] per recording in shared preferences, one
 * entry per id under the key `rec:<id>`.
 */
object LocalChangesStore {

    private const val PREFS = "local_changes"

    /** Live changes for one recording's record. */
    fun of(ctx: Context, id: String): PersistedChanges<ServerApi.Transcript, LocalChanges.Change> {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return LocalChanges.layer(object : PersistedChanges.Store {
            override fun read(): String? = prefs.getString("rec:$id", null)
            override fun write(text: String?) {
                // Writing null deletes the key, so a cleared layer leaves no entry behind. apply()
                // commits asynchronously.
                prefs.edit().apply { if (text == null) remove("rec:$id") else putString("rec:$id", text) }.apply()
            }
        })
    }

    /** The overlay for one recording from STORED state.
     *  Null when nothing is stored for it. */
    fun pending(ctx: Context, id: String): LocalChanges.View? {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains check returns null for a recording that was never stored, instead of
        // building an empty view.
        if (!prefs.contains("rec:$id")) return null
        // Entries are read as of the current time, and only their changes feed the view.
        val changes = of(ctx, id).entries(System.currentTimeMillis()).map { it.change }
        return LocalChanges.view(changes)
    }
}
