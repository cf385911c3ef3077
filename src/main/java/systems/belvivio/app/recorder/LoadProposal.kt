/*
 * Loads a document's proposal as a pair of strings, from the sealed flow when the activity is
 * sealed or otherwise by a server GET; runCatching turns any exception into null.
 */
package systems.belvivio.app.recorder

import android.content.Context

import systems.belvivio.app.ServerApi

/**
 * Charge la proposition d'un document : par le flux scellé si le
 * document l'est, sinon auprès du serveur. Null en cas d'échec.
 */
internal fun loadProposal(
    activity: TranscriptActivity,
    context: Context,
    rid: String,
): Pair<String?, String?>? = runCatching {
    if (activity.sealed) {
        RedactionFlow(context).followProposal(rid)
    } else {
        // A new client is built on each call from the current settings, aimed at the prompt path
        // plus /proposal.
        val response = ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
            .call("GET", "${FollowPrompt.path(rid)}/proposal")
        FollowPrompt.proposalText(response.body)
    }
}.getOrNull()
