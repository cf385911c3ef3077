/*
 * Answers one pending read request through ReadRequestsSync and always returns an Outcome: any
 * throw, including a null context, becomes a failed Outcome whose text ErrorText.exception builds
 * with the main_activity_repondre_demande string.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.membres.ReadRequests
import systems.belvivio.app.membres.ReadRequestsSync
import systems.belvivio.app.ui.ErrorText

/**
 * Runs one read-request decision, turning its failure into a [ReadRequests.Outcome] instead of a throw.
 */
internal fun answerReadRequest(
    app: Context?,
    pending: ReadRequestsSync.Pending,
    request: ReadRequests.Request,
    decision: ReadRequests.Decision,
): ReadRequests.Outcome {
    // The return inside getOrElse leaves the function early, so outcome only ever holds the value
    // answer returned.
    val outcome = runCatching { ReadRequestsSync(app!!).answer(pending, request, decision) }
        .getOrElse { t ->
            return ReadRequests.Outcome(
                false,
                ErrorText.exception(t, L.t(R.string.main_activity_repondre_demande)),
            )
        }
    return outcome
}
