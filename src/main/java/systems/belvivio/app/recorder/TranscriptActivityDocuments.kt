/*
 * The transcript screen's documents, joined from the pieces of this package and of document/:
 * a document asked on a sealed recording goes out sealed for the Conclave's box.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.Rescope
import systems.belvivio.audio.AudioEnvelope

/** Asks for [request]; when the Conclave refuses it for a sealed text (texte_chiffre), the readable
 *  text goes again sealed for the Conclave's box, with the plain title. */
internal suspend fun TranscriptActivity.askDocument(request: ServerApi.RecapRequest): ServerApi.RecapFetch {
    val named = title.text.toString()
    val opened = body
    return withContext(Dispatchers.IO) {
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val got = api.requestRecap(id, request)
        val text = opened?.takeIf { got.sealedText }?.let { runCatching { Rescope.readable(JsonParser.parseString(it).asJsonObject) }.getOrNull() }
            ?: return@withContext got
        val box = runCatching { AudioKeyVault.boxKey(IntranetUploader(settings.baseUrl, settings.deviceToken, "").servedKeys()) }.getOrNull()
        val pinned = AudioKeyVault(applicationContext).pinned("rivoli") ?: box ?: return@withContext got
        val sealedText = runCatching {
            Rescope.sealForBox(text.toByteArray(), pinned, listOfNotNull(box).map { AudioEnvelope.kid(AudioEnvelope.unb64u(it)) }, "recap:$id")
        }.getOrElse { return@withContext got.copy(error = it.message ?: got.error) }
        api.requestSealedRecap(id, request, sealedText, named)
    }
}
