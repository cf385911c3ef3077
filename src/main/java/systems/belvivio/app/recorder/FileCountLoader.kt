/*
 * Counts the files the server lists for a recording, using a new API client built from the current
 * settings on each call.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * Construit le client serveur à la demande et compte les fichiers listés
 * pour un enregistrement — zéro si la liste est absente.
 */
class FileCountLoader(
  private val activity: TranscriptActivity,
  private val rid: String,
) {
  fun count(): Int {
    val api = ServerApi(activity.settings.baseUrl, activity.settings.deviceToken)
    val listing = api.listFiles(rid).listing
    // A missing listing or file list counts as 0.
    return listing?.files?.size ?: 0
  }
}
