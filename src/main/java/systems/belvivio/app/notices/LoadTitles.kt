package systems.belvivio.app.notices

import android.content.Context
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.sync.AutoShareNotices

/** Titles of the given recordings, keyed by id. */
internal suspend fun loadTitles(todo: List<String>, context: Context): Map<String, String> =
    todo.mapNotNull { id -> (AutoShareNotices.titleOf(context, id) ?: sealedTitle(context, id))?.let { id to it } }.toMap()

/** An untitled recording's title sealed to this phone, opened as ReadRequestsSync.titles does. */
private fun sealedTitle(context: Context, id: String): String? = runCatching {
    val settings = AppSettings(context)
    val raw = ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body ?: return null
    val rec = HubJson.parseRecordings("{\"recordings\":[$raw]}").firstOrNull() ?: return null
    SealedTitles.signature(rec)?.let { openSealedTitles(context, listOf(id to it))[id] }?.takeUnless { it.untitled }?.title
}.getOrNull()
