/*
 * Keeps the set of always-on themes as boolean keys in private shared preferences.
 */
package systems.belvivio.app.audio

import android.content.Context

/**
 * Which themes are marked always-on, kept per device in shared preferences.
 */
object ThemeAlways {

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("theme_always", Context.MODE_PRIVATE)

    fun isOn(c: Context, theme: String): Boolean = prefs(c).getBoolean(theme, false)

    fun set(c: Context, theme: String, on: Boolean) {
        val edit = prefs(c).edit()
        // Turning a theme off removes its key rather than storing false, so the preferences hold
        // only themes that are on.
        if (on) edit.putBoolean(theme, true) else edit.remove(theme)
        edit.apply()
    }

    /** Every theme currently marked always-on for this device. */
    fun all(c: Context): Set<String> =
        prefs(c).all.filterValues { it == true }.keys
}
