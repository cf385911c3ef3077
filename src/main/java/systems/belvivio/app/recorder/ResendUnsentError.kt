package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/** Renomme l'enregistrement ; renvoie la réponse du serveur, ou le message « injoignable » en cas d'échec. */
internal suspend fun resendUnsentError(api: ServerApi, rid: String, displayName: String): String? =
    runCatching { api.renameRecording(rid, displayName) }
        .getOrElse { L.t(R.string.direct_mode_conclave_injoignable) }
