/*
 * Runs a server search for the query and turns any thrown failure into null.
 */
package systems.belvivio.app

suspend fun MainActivity.searchHits(q: String): ServerApi.SearchResult? =
    runCatching { ServerApi(settings.baseUrl, settings.deviceToken).search(q) }.getOrNull()
