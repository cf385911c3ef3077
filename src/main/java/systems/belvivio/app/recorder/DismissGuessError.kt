/*
 * Dismisses one speaker guess, keyed by the open entry's voice and guess name, and returns the
 * server's result or, when the call throws, error text with a localized fallback.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.ErrorText

internal suspend fun dismissGuessError(
    api: ServerApi,
    rid: String,
    open: SpeakerGuesses.Open,
): String? = runCatching { api.dismissSpeakerGuess(rid, open.voice, open.guess.name) }
    .fold(
        onSuccess = { it },
        onFailure = { ErrorText.exception(it, L.t(R.string.transcript_activity_ecarter_suggestion)) },
    )
