/*
 * Remembers the recordings the server reported gone during a text catch-up (TextCatchUp), so
 * later sweeps skip them: a string set in the preferences file "gone_recordings", one set per
 * server (ScopedKeys). install() hands the store to TextCatchUp at start.
 */
package systems.belvivio.app.audio

import android.content.Context
import systems.belvivio.app.ScopedKeys

object GoneRecordings {
    private const val KEY = "gone"

    fun install(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("gone_recordings", Context.MODE_PRIVATE)
        TextCatchUp.goneStore = object : TextCatchUp.GoneStore {
            override fun load(): Set<String> = prefs.getStringSet(ScopedKeys.key(app, KEY), null).orEmpty()
            override fun add(ids: Set<String>) {
                prefs.edit().putStringSet(ScopedKeys.key(app, KEY), load() + ids).apply()
            }
        }
    }
}
