/*
 * Lets the activity's request method be passed wherever a (RecapRequest) -> Unit function is
 * expected.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * Transmet une demande de résumé à [TranscriptActivity.request].
 */
class RecapRequestForwarder(
  private val activity: TranscriptActivity,
) : ((ServerApi.RecapRequest) -> Unit) {
  override fun invoke(request: ServerApi.RecapRequest) {
    activity.request(request)
  }
}
