/*
 * Applies Search.fold to every text, keeping each id key.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.Search

suspend fun foldTexts(read: Map<String, String>): Map<String, String> =
    read.mapValues { Search.fold(it.value) }
