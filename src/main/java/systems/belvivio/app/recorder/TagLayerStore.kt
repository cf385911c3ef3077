/*
 * Stores the annotation state for PersistedChanges in SharedPreferences under a key built from the
 * activity's id, read again on every call.
 */
package systems.belvivio.app.recorder

import android.content.SharedPreferences

import systems.belvivio.app.PersistedChanges

/** Les annotations du transcript vivent dans les préférences (« annotations:<id> »). */
internal class TagLayerStore(private val prefs: SharedPreferences, private val activity: TranscriptActivity) :
    PersistedChanges.Store {
    override fun read(): String? = prefs.getString("annotations:${activity.id}", null)
    override fun write(text: String?) {
        val editor = prefs.edit()
        // A null text removes the key instead of storing null; apply writes asynchronously.
        if (text == null) editor.remove("annotations:${activity.id}") else editor.putString("annotations:${activity.id}", text)
        editor.apply()
    }
}
