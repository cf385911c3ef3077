/*
 * Builds the hidden-prompt sentence by formatting the given version number into one localized
 * string.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Phrases du réglage des thèmes. */
internal object ThemeTexts {
    fun hiddenPrompt(version: Int): String {
        return L.t(R.string.themes_activity_consigne_v_scellee_pour_conclave, version)
    }
}
