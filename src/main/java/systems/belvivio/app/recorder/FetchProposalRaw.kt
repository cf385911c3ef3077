package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// Envoie au serveur la décision prise sur la proposition ; appel bloquant, à lancer hors du fil principal.
internal fun TranscriptActivity.fetchProposalRaw(rid: String, take: Boolean) =
    ServerApi(settings.baseUrl, settings.deviceToken).call(
        "POST", FollowPrompt.path(rid), FollowPrompt.proposalBody(take),
    )
