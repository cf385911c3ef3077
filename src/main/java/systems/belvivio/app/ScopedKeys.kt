/*
 * Builds preference keys specific to the current scope host and reads values back, using the
 * unscoped slot when no scoped value exists.
 */
package systems.belvivio.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Namespaces preference keys by the scope host, so each host gets its own slot.
 * With no scope host, [key] falls back to the bare name.
 *
 * Reads fall back to the unscoped legacy slot.
 */
object ScopedKeys {
    fun key(context: Context, base: String): String {
        val h = AppSettings.scopeHost(context)
        // For example, base "token" with scope host "h" gives "token@h".
        return if (h.isNotEmpty()) "$base@$h" else base
    }

    /**
     * Read the effective value: the scoped slot, falling back to the legacy
     * unscoped slot.
     */
    fun read(prefs: SharedPreferences, context: Context, base: String): String? =
        prefs.getString(key(context, base), null) ?: prefs.getString(base, null)
}
