/*
 * Saves the text as a template through the notes API and the draft store. Any exception becomes
 * null.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notes.NoteOutbox
import systems.belvivio.app.notes.NotesApi
import systems.belvivio.app.notes.NotesStore
import systems.belvivio.app.notes.Templates

/** Garde le texte comme modèle et renvoie le nom sous lequel il a été rangé, ou null en cas d'échec. */
internal suspend fun requestSentKept(
    context: Context,
    api: ServerApi,
    body: String,
): String? = runCatching {
    val saved = Templates.keep(NotesApi(api), NotesStore.drafts(context), body)
    // The outbox is flushed only when a name came back, so a failed save sends nothing.
    if (saved != null) NoteOutbox.flush(context)
    saved
}.getOrNull()
