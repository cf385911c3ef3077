package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// Corps brut (ou null) de la prise, pour la section des versions.
internal suspend fun RecordingDetailActivity.fetchVersionsBody(): String? =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body
