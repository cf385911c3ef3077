package systems.belvivio.app.membres

/**
 * Demande au serveur un nouvel appairage.
 */
internal fun createPairing(activity: AssistantsActivity): MembresApi.Result<Assistants.Pairing> =
    activity.api.createPairing()
