/*
 * A past version from the corrections history: its text, read through Correct.entryPath, shown
 * before it is restored.
 */
package systems.belvivio.app.recorder

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.HubJson
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/** Ouvre la version passée [entry] ([head] : sa ligne d'historique) ; on peut la rétablir. */
internal fun TranscriptActivity.openPastVersion(entry: String, head: CharSequence) {
    lifecycleScope.launch {
        val raw = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).call("GET", Correct.entryPath(id, entry)) }
        val t = raw.body?.let { runCatching { HubJson.parseTranscript(it) }.getOrNull() }
        val text = t?.segments?.joinToString("\n") { s -> listOfNotNull(s.speaker, s.text).joinToString(": ") } ?: raw.error.orEmpty()
        AlertDialog.Builder(this@openPastVersion).setTitle(L.t(R.string.lexique_activity_retablir_cette_version)).setMessage("$head\n\n$text")
            .setPositiveButton(L.t(R.string.lexique_activity_retablir)) { _, _ -> restore(entry) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
