/*
 * Dismisses the speaker hint for one voice of a recording and returns the server's result or, when
 * the call throws, error text from the exception.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.ErrorText

internal suspend fun dismissHintError(api: ServerApi, rid: String, voice: String): String? =
    runCatching { api.dismissSpeakerHint(rid, voice) }
        .fold(
            onSuccess = { it },
            onFailure = { ErrorText.exception(it, L.t(R.string.transcript_activity_ecarter_lindice)) },
        )
