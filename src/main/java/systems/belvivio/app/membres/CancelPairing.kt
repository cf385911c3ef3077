/*
 * Asks the server to remove a pending pairing and swallows any thrown failure.
 */
package systems.belvivio.app.membres

/** Retire un lien resté en attente. Ce n'est qu'un ménage : un échec du retrait
 *  est ignoré. */
internal suspend fun AssistantsActivity.cancelPairingQuietly(link: Assistants.Pairing) {
    runCatching { api.cancelPairing(link.id) }
}
