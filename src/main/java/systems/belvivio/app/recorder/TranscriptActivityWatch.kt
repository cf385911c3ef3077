package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/** Corps de la correction en cours. */
internal fun TranscriptActivity.watchCorrectionBody(): String = correctionBody()

/** Corps brut de l'enregistrement tel que renvoyé par le serveur. */
internal fun TranscriptActivity.watchFastLockBody(): String =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body.orEmpty()
