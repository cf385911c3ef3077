/*
 * Sends the patched summary through proposeAndAccept with an empty list and a null argument.
 */
package systems.belvivio.app.recorder

import kotlin.coroutines.cancellation.CancellationException
import systems.belvivio.app.ServerApi

/**
 * Propose le résumé corrigé puis l'accepte. Renvoie la réponse du serveur, ou, en cas d'échec,
 * le message de l'exception (vide s'il n'y en a pas).
 */
internal suspend fun saveSummaryError(
    api: ServerApi,
    rid: String,
    author: String,
    patched: String,
): String? {
    return try {
        api.proposeAndAccept(rid, author, emptyList(), null, patched)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A failure without a message gives an empty string, not null.
        e.message ?: ""
    }
}
