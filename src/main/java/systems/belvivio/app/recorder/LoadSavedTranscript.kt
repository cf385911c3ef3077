package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.HubJson
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.OfflineStore

/** The saved copy of a mode's transcript, read back on the caller's thread, with its parsed
 *  form and body. Null when nothing is saved or the saved text doesn't parse. */
internal suspend fun loadSavedTranscript(
    app: Context,
    rid: String,
    mode: String,
): Triple<OfflineStore.Saved<String>, ServerApi.Transcript, ParsedBody>? =
    OfflineStore.transcript(app, rid, mode)?.let { saved ->
        runCatching { HubJson.parseTranscript(saved.value) }.getOrNull()?.let { parsed ->
            Triple(saved, parsed, ParsedBody.of(saved.value))
        }
    }
