/*
 * Keeps a single dynamic launcher shortcut to the recording screen in step with the app's
 * configuration. When settings are not configured, the shortcut is removed; otherwise it is
 * rebuilt and pushed under the same fixed ID, so repeated calls replace it rather than add copies.
 */
package systems.belvivio.app.record

import android.content.Context
import android.content.Intent

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R

/**
 * Raccourci dynamique vers l'écran d'enregistrement.
 */
object RecordShortcut {

    /**
     * Publishing and removal both use this ID, so they always address the same shortcut.
     */
    private const val ID = "record"

    /**
     * Publie le raccourci, ou le retire si l'application n'est pas configurée.
     */
    fun publish(context: Context) {
        // Any exception from the settings or the shortcut manager is swallowed, and the caller
        // gets no signal of failure.
        runCatching {
            if (!AppSettings(context).isConfigured) {
                ShortcutManagerCompat
                    .removeDynamicShortcuts(context, listOf(ID))
                // runCatching is inline, so this return exits publish itself.
                return
            }

            val label = L.t(R.string.record_activity_name)
            // The intents form a back stack. The last one is what opens, with MainActivity beneath
            // it for Back.
            val shortcut = ShortcutInfoCompat.Builder(context, ID)
                .setShortLabel(label)
                .setLongLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_record))
                .setIntents(
                    arrayOf(
                        // L'accueil d'abord, sous l'écran d'enregistrement.
                        Intent(context, MainActivity::class.java)
                            .setAction(Intent.ACTION_MAIN),
                        Intent(context, RecordActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                    )
                )
                .build()

            // This adds the shortcut or updates the existing one with the same ID.
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
        }
        // Toute erreur est ignorée.
    }
}
