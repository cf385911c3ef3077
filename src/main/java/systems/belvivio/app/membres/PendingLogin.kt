package systems.belvivio.app.membres

/**
 * Demande au serveur la connexion en attente pour ce code.
 */
internal fun pendingLogin(activity: AssistantsActivity, code: String): MembresApi.Result<Assistants.Pending> =
    activity.api.pendingLogin(code)
