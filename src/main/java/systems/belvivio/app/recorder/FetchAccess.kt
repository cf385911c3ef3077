package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

// Points d'accès de la prise : endpoint et décodage vivent dans
// `ServerApi.fetchAccess`.
internal suspend fun RecordingDetailActivity.fetchAccess(api: ServerApi): ServerApi.AccessResult =
    api.fetchAccess(id)
