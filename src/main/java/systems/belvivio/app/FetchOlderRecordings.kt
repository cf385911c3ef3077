/*
 * Fetches recordings for a caller-built query, passed through unchanged.
 */
package systems.belvivio.app

suspend fun fetchOlderRecordings(api: ServerApi, query: String): ServerApi.RecordingsResult =
    api.fetchRecordings(query)
