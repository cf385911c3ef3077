package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.recorder.ContextPass
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.recordings.SearchText

// Picks the best stored transcript mode per id and returns its search text, or "" when none is stored.
suspend fun readTexts(ids: List<String>, context: Context): Map<String, String> =
    ids.associate { id -> id to OfflineStore.transcriptModes(context, id).let { modes ->
            (ContextPass.BEST_FIRST.firstOrNull(modes::contains) ?: modes.firstOrNull())
                ?.let { OfflineStore.transcript(context, id, it)?.value?.let(SearchText::of) }.orEmpty()
        } }
