/*
 * Fetches the correction history for the activity's id with a GET call and parses the response
 * body into entries.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * Charge l'historique des corrections depuis le serveur ; `null` si l'appel
 * renvoie une erreur.
 */
class CorrectedHistoryLoader(private val activity: TranscriptActivity) {
  fun load(): List<Correct.Entry>? {
    val api = ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
    val raw = api.call("GET", Correct.historyPath(activity.id))
      .takeIf { it.error == null }
    return raw?.let { Correct.history(it.body) }
  }
}
