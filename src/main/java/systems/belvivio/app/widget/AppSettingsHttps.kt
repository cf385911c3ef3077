/*
 * Checks whether the configured base URL uses the https scheme, reading the settings again on each
 * call.
 */
package systems.belvivio.app.widget

import android.content.Context
import java.util.Locale
import systems.belvivio.app.AppSettings

// Is the current Conclave address sealed with HTTPS?
internal object AppSettingsHttps {
    // Never throws; a settings read that fails counts as not secure.
    fun secure(context: Context): Boolean = runCatching {
        AppSettings(context).baseUrl.trim().lowercase(Locale.ROOT).startsWith("https:")
    }.getOrDefault(false)
}
