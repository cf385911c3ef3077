/*
 * Applies the light, dark or system appearance chosen in the settings (preference "appearance"
 * among the values of R.array.appearance_values) to the whole app.
 */
package systems.belvivio.app.ui

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object Appearance {
    const val KEY = "appearance"
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    // The settings screen keeps its preferences in this file (SyncSettings.PREFS_NAME).
    private const val PREFS = "sync_settings"

    /** Applies the stored choice; at start. */
    fun apply(context: Context) =
        apply(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM) ?: SYSTEM)

    /** Applies [value] (a value of R.array.appearance_values). */
    fun apply(context: Context, value: String) {
        AppCompatDelegate.setDefaultNightMode(when (value) {
            LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        })
    }
}
