/*
 * Keeps a passage of the transcript in the vault: a sealed note titled after the recording and
 * the line's time, whose source names the recording, its start and its end.
 */
package systems.belvivio.app.recorder

import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notes.Coffre
import systems.belvivio.app.notes.CoffrePage
import systems.belvivio.app.ui.Notice

/** L'entrée du menu d'une ligne qui garde le passage [seg] au coffre. */
internal fun TranscriptActivity.keepItems(seg: ServerApi.Segment): List<Pair<String, () -> Unit>> = listOf(CoffrePage.ADD_LABEL to {
    val at = seg.start.toLong()
    val clock = String.format(Locale.ROOT, "%d:%02d", at / 60, at % 60)
    val note = Coffre.Note(Coffre.newId(), Coffre.passageTitle(title.text.toString(), clock), seg.text, Instant.now().toString(),
        Coffre.Source(recording = id, start = seg.start, end = seg.end))
    lifecycleScope.launch {
        val saved = withContext(Dispatchers.IO) { NoteSaver(this@keepItems, note).save() }
        saved.error?.let { Notice.failed(this@keepItems, it) } ?: Notice.done(this@keepItems, Coffre.NAME)
    }
})
