package systems.belvivio.app.membres

import systems.belvivio.app.audio.TextKeys

/**
 * Déchiffre la portée scellée de l'assistant que la demande remplace.
 */
internal fun previousPortee(activity: AssistantsActivity, old: Assistants.Assistant) =
    TextKeys(activity.applicationContext).scopeOfSealed(old.porteeScellee)
