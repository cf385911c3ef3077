package systems.belvivio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the cached recordings on the IO dispatcher. */
internal suspend fun MainActivity.readKeptAll(): List<ServerApi.Recording> =
    withContext(Dispatchers.IO) { readCache() }
