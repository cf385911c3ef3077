/*
 * Requests the recap PDF without a private-key lambda, unlike fetchRecap, and stores any bytes
 * that come back.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.document.RecapDocument

/** Fetches the recap PDF and, when one came back, stores it on the device
 *  under [key] in the same step. */
internal suspend fun TranscriptActivity.fetchAndStoreRecap(rid: String, docId: String, key: String): ServerApi.RecapFetch {
    val got = ServerApi(settings.baseUrl, settings.deviceToken).fetchRecapPdf(rid, docId)
    // A null pdf skips storing, and nothing is written under key.
    got.pdf?.let { RecapDocument.store(applicationContext, key, it) }
    // The caller gets the fetch either way and can read the failure mode.
    return got
}
