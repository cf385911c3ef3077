/*
 * Saves recap PDF bytes for this activity through RecapDocument, using the application context.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.document.RecapDocument

/** Stores the recap PDF on the device under [key]. */
internal suspend fun TranscriptActivity.storeDocument(key: String, pdf: ByteArray) {
    RecapDocument.store(applicationContext, key, pdf)
}
