/*
 * Unfolds one exit of this recording through TextKeys and always yields a String.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.Rescope
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.ui.ErrorText

// Dépli d'une sortie via audio.TextKeys ; en cas d'échec, le texte
// d'erreur tient lieu de résultat.
internal suspend fun RecordingDetailActivity.unfold(exit: Rescope.Exit): String = try {
    TextKeys(applicationContext).unfold(id, exit)
} catch (t: Throwable) {
    // Any Throwable becomes the text from ErrorText.exception with a localized label, returned
    // instead of rethrown.
    ErrorText.exception(t, L.t(R.string.recording_detail_activit_deplier_cette_version))
}
