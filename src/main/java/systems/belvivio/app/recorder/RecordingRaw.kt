package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// La réponse brute du serveur pour cet enregistrement.
internal fun TranscriptActivity.recordingRaw() =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id)
