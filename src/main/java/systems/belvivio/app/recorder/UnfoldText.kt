/*
 * Unfolds one exit of this recording through TextKeys and yields a String unless cancelled.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.Rescope
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.ui.ErrorText
import kotlin.coroutines.cancellation.CancellationException

// Dépli d'une sortie via audio.TextKeys ; en cas d'échec, le texte
// d'erreur tient lieu de résultat.
internal suspend fun RecordingDetailActivity.unfold(exit: Rescope.Exit): String = try {
    TextKeys(applicationContext).unfold(id, exit)
} catch (c: CancellationException) {
    throw c
} catch (t: Throwable) {
    // Any other Throwable becomes the text from ErrorText.exception with a localized label, returned
    // instead of rethrown.
    ErrorText.exception(t, L.t(R.string.recording_detail_activit_deplier_cette_version))
}
