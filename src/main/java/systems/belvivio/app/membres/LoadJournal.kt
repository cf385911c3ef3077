/*
 * Builds an assistant's journal in two IO steps, first its batches from the server and then the
 * sealed-note titles from local storage, and passes both to fillJournal. Titles are read only
 * after the batches arrive.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.recordings.SealedTitles

/** Le journal d'une réalité : ses lots, lus depuis le serveur, avec les titres des
 *  notes scellées, lus depuis le stockage local. Une lecture en échec garde le
 *  journal tel quel. */
internal suspend fun AssistantsActivity.loadJournal(
    journal: LinearLayout,
    a: Assistants.Assistant,
) {
    // Captured before the dispatcher switch so that loadTitles receives the application context
    // rather than the activity.
    val appContext = applicationContext
    val read = withContext(Dispatchers.IO) { api.reads(a.id) }
    // A null value returns early, which leaves the journal's existing rows untouched and skips the
    // title read.
    val batches = read.value ?: return
    val textes = withContext(Dispatchers.IO) { loadTitles(appContext) }
    fillJournal(journal, batches, textes)
}

/** Le titre de chaque note scellée, la clé étant son identifiant. Une note sans
 *  titre, ou qui porte la marque titre-absent, n'est pas inscrite ici. Un stockage
 *  scellé illisible donne une table vide. */
private fun loadTitles(context: Context): Map<String, String> =
    runCatching { SealedTitles.load(context) }
        .getOrDefault(emptyMap())
        .mapNotNull { (id, note) ->
            val title = note.title?.takeUnless { note.untitled } ?: return@mapNotNull null
            // Example: an entry titled "A" with untitled true is dropped, and with untitled false
            // it maps its id to "A".
            id to title
        }.toMap()
