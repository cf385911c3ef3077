/*
 * Changes kept while the Conclave could not be reached (a title, line edits, voice names and
 * merges) are sent once it answers again: after load has reconciled them with the server's text,
 * each unsent one is sent, then marked sent and read again (settle), or dropped when refused.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.ServerApi

/** Envoie les changements restés en attente (à l'ouverture) ; chacun est relu ou retiré (settle). */
internal suspend fun TranscriptActivity.resendUnsent() {
    val api = ServerApi(settings.baseUrl, settings.deviceToken)
    val answers = withContext(Dispatchers.IO) {
        persisted.unsent(System.currentTimeMillis()).mapNotNull { e ->
            val err = when (val c = e.change) {
                is LocalChanges.Change.Title -> resendUnsentError(api, id, c.title)
                is LocalChanges.Change.Edit -> api.proposeAndAccept(id, settings.pairing?.deviceName ?: "android", listOf(c.edit), null)
                is LocalChanges.Change.Speaker -> api.renameSpeakersWithStates(id, mapOf(c.voice to c.name), false).first
                is LocalChanges.Change.Merge -> api.mergeSpeakers(id, c.from, c.into)
                else -> return@mapNotNull null
            }
            e to err
        }
    }
    answers.forEach { (e, err) -> settle(e.key, e.at, err) }
}
