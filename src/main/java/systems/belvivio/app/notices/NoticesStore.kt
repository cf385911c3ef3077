/*
 * Stores one string under its key in the private "local_changes" preferences file. Stores with
 * different keys share the file without touching each other's entries.
 */
package systems.belvivio.app.notices

import android.content.Context
import androidx.core.content.edit
import systems.belvivio.app.PersistedChanges

/**
 * Conserve les changements locaux des avis dans les préférences partagées,
 * sous une clé donnée ; écrire `null` efface l'entrée.
 */
class NoticesStore internal constructor(context: Context, private val key: String) : PersistedChanges.Store {

  private val prefs = context.applicationContext
    .getSharedPreferences("local_changes", Context.MODE_PRIVATE)

  override fun read(): String? = prefs.getString(key, null)

  override fun write(text: String?) {
    // The edit extension applies asynchronously by default, so the value may not be on disk yet
    // when this returns.
    prefs.edit { if (text == null) remove(key) else putString(key, text) }
  }
}
