package systems.belvivio.app.membres

import systems.belvivio.app.audio.TextKeys

/**
 * Déchiffre la portée de chaque assistant, rangée sous sa clé de portée.
 */
internal fun openedScopes(todo: List<Assistants.Assistant>, activity: AssistantsActivity, keys: TextKeys) =
    todo.associate { activity.scopeKey(it) to keys.scopeOfSealed(it.porteeScellee) }
