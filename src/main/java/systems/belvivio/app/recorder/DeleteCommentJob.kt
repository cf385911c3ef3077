/*
 * Deletes one segment comment on the IO dispatcher, then hands the outcome to the activity
 * together with a localized message.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Suppression d'un commentaire : le travail s'exécute sur le répartiteur
 * d'entrées-sorties, puis le résultat est renvoyé à l'activité.
 */
class DeleteCommentJob(
  private val activity: TranscriptActivity,
  private val flow: SegmentCommentsFlow,
  private val comment: SegmentComments.Comment,
) {
  suspend fun run() {
    val outcome = withContext(Dispatchers.IO) { activity.deleteCommentOutcome(flow, comment) }
    // This runs after withContext returns, so it is back on the caller's context rather than the
    // IO pool.
    activity.commentDone(outcome, L.t(R.string.transcript_activity_commentaire_pas_supprime))
  }
}
