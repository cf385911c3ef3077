/*
 * Builds a ServerApi from the activity's settings and requests the recap PDF, giving it a way to
 * read this device's private key.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

/** Fetches the recap PDF and decrypts it with this device's private key.
 *  The returned fetch carries the failure mode when there is no PDF. */
internal suspend fun TranscriptActivity.fetchRecap(rid: String, docId: String): ServerApi.RecapFetch {
    val vault = AudioKeyVault(applicationContext)
    // The key is passed as a lambda, so the vault is read only if and when fetchRecapPdf calls it.
    return ServerApi(settings.baseUrl, settings.deviceToken).fetchRecapPdf(rid, docId) { vault.privateKey() }
}
