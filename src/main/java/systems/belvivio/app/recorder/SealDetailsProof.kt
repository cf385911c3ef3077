/*
 * Builds a new client from the activity's current base URL and device token, then fetches the
 * proof for its id.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/** Récupère auprès du serveur la preuve de scellement de l'enregistrement affiché. */
internal suspend fun sealDetailsProof(activity: TranscriptActivity): ServerApi.Raw {
    val api = ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
    return api.fetchProof(activity.id)
}
