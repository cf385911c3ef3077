package systems.belvivio.app.gestion

import systems.belvivio.app.voix.VoixApi

// null si la lecture du partage par défaut échoue.
fun loadSharing(activity: GestionActivity): VoixApi.Sharing? =
    runCatching { VoixApi(activity.settings).defaultSharing().value }.getOrNull()
