/*
 * Requests the first page of recordings, sized by limit.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.Pages

suspend fun fetchFirstRecordings(api: ServerApi, limit: Int): ServerApi.RecordingsResult =
    api.fetchRecordings(Pages.first(limit))
