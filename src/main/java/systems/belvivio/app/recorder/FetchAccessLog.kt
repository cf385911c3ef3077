package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// Journal de contrôle d'accès de la prise, appel distinct de fetchAccess.
internal suspend fun RecordingDetailActivity.fetchAccessLog(api: ServerApi): ServerApi.AccessLogResult =
    api.fetchAccessLog(id)
