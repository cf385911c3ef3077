/*
 * Builds a recording's recap change layer by backing RecapList's layer with a per-recording
 * shared-preferences store.
 */
package systems.belvivio.app.recorder

import android.content.Context
import androidx.core.content.edit
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.ServerApi
import systems.belvivio.app.document.RecapList

private const val REDACT_INTRO_KEY = "intro_skip"

/** Couche de modifications locales des recaps d'un enregistrement, stockée dans les
 *  préférences `local_changes` (voir [PersistedChanges]). */
internal fun recapLayer(ctx: Context, recordingId: String): PersistedChanges<List<ServerApi.Recap>, RecapList.Asked> =
    RecapList.layer(object : PersistedChanges.Store {
        // The application context keeps the store from holding onto an activity.
        private val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)

        override fun read(): String? = prefs.getString("recaps:$recordingId", null)

        // Writing null removes the key, so the next read returns null.
        override fun write(text: String?) =
            prefs.edit { if (text == null) remove("recaps:$recordingId") else putString("recaps:$recordingId", text) }
    })
