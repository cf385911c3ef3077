/*
 * The recording's details: each whole-chain check of its journal (chain, anchoring, timestamp) and
 * how each version was transcribed, from the access entries the Conclave keeps.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout
import android.widget.TextView
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.recordings.AccessEvents

/** One line per check of the journal's chain, under its summary line. */
internal fun RecordingDetailActivity.integrityRows(box: LinearLayout, i: AccessEvents.Integrity) {
    for (c in AccessEvents.integrityChecks(i)) box.addView(TextView(this).apply {
        text = listOfNotNull(c.title, c.detail, c.tech).joinToString(" · ")
        contentDescription = "integrity-check"
    })
}

/** How it was transcribed: one line per production the access entries name. */
internal suspend fun RecordingDetailActivity.productionsSection(box: LinearLayout) {
    val body = withContext(Dispatchers.IO) { runCatching { session.call("GET", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/access").body }.getOrNull() } ?: return
    val lines = SealedText.productions(body).ifEmpty { return }
    box.addView(ui.eyebrow(L.t(R.string.recording_detail_transcribed)))
    for (l in lines) box.addView(TextView(this).apply { text = l })
}
