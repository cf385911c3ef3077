/*
 * Plain immutable value types describe what the server returns: recordings with their metadata and
 * sharing state, a page of recordings, a table of raw JSON entries, search hits and per-route
 * counts. Nothing here fetches or parses. The result types hold an error string next to their
 * data.
 */
package systems.belvivio.app

import com.google.gson.JsonObject
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recordings.Origin
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.recordings.SpeakerLine

class ServerApi {
    /**
     * No field has a default, so every constructor call must pass all of them. Nullable Booleans
     * such as keep and unread can be null, which is distinct from false.
     */
    data class Recording(
        val id: String,
        val title: String,
        val date: String,
        val status: String,
        val durationSeconds: Double?,
        val displayTitle: String?,
        val titleBy: String?,
        val titleProvisional: Boolean,
        val summary: String?,
        val summaryStale: Boolean,
        val sessionId: Long?,
        val source: String?,
        val versions: List<Version>,
        val projects: List<String>,
        val todoCount: Int,
        val recap: Recap?,
        val owner: Owner?,
        val mine: Boolean,
        val sharing: Sharing,
        val shared: SharedWithMe?,
        val hasAudio: Boolean,
        val people: List<String>,
        val sealed: Boolean,
        val headerSealed: Boolean,
        // SHA-256 hex digest of the recording's fiche.
        val ficheSha256: String?,
        val sealedTitleWanted: Boolean,
        val sealedThemesOut: Boolean,
        val keep: Boolean?,
        // Number of attached documents.
        val documents: Int?,
        val origin: Origin?,
        val queuePlace: QueuePlace?,
        val progress: Progress?,
        val unread: Boolean?,
        val voices: SpeakerLine.Line?,
        val confidential: Boolean,
        val waitingKey: Boolean,
        val sensitivePassages: SensitivePassages.Row?,
    )
    /**
     * Error and page default to null, so a result built from a list alone reports no error and no
     * paging.
     */
    data class RecordingsResult(
        val recordings: List<Recording>,
        val error: String? = null,
        val page: Pages.Page? = null,
    )

    /**
     * Entries stay as untyped Gson objects, and SasTable() is an empty table with no error.
     */
    data class SasTable(
        val entries: List<JsonObject> = emptyList(),
        val error: String? = null,
    )

    /** A search match: snippet and match count. */
    data class SearchHit(val snippet: String, val count: Int)
    /**
     * Hits map a string key to its snippet and match count, and cut defaults to false.
     */
    data class SearchResult(
        val hits: Map<String, SearchHit>,
        // Whether the hit list was truncated.
        val cut: Boolean = false,
    )

    /** Count for one route. */
    data class RouteCount(val route: String, val n: Int)

}
