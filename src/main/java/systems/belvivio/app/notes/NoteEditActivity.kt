/*
 * Writes a note: the current one (EXTRA_PATH, its draft or the server's copy) or a new one in
 * EXTRA_DIR, named from its title. Saving keeps the text as a draft based on the version read
 * (NoteDrafts) and hands it to NoteOutbox, which sends it; the note page then shows it saved,
 * proposed, in conflict or refused.
 */
package systems.belvivio.app.notes

import android.os.Bundle
import com.google.android.material.textfield.TextInputEditText
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Ui

class NoteEditActivity : NotesScreen() {
    private lateinit var baseId: String
    private var path: String? = null
    private var from: String? = null
    private lateinit var title: TextInputEditText
    private lateinit var body: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseId = intent.getStringExtra(EXTRA_BASE).orEmpty()
        path = intent.getStringExtra(EXTRA_PATH)?.takeIf { it.isNotEmpty() }
        val dir = intent.getStringExtra(EXTRA_DIR).orEmpty()
        val models = (path ?: dir).startsWith("${Templates.FOLDER}/") || dir == Templates.FOLDER
        header(intent.getStringExtra(EXTRA_BACK) ?: Notes.PLACE, cachedBase(baseId)?.name ?: Notes.ONE,
            path?.let { Notes.title(it) } ?: Notes.addLabel(models, false))
        title = TextInputEditText(this).apply { setSingleLine(); Ui.placeholder(this, L.t(R.string.share_sheet_titre)) }
        body = TextInputEditText(this).apply { minLines = 10; Ui.placeholder(this, L.t(R.string.coffre_page_texte)) }
        if (path == null) content.addView(title)
        content.addView(body)
        content.addView(ui.buttons(ui.primary(L.t(R.string.note_edit_activity_enregistrer)) { save(dir) }, top = 16))
        val p = path ?: return
        val draft = drafts.get(baseId, p)
        if (draft != null) { body.setText(draft.markdown); from = draft.from; return }
        var shown = ""
        NotesStore.note(this, baseId, p)?.let { runCatching { Notes.note(baseId, it) }.getOrNull() }?.let { n ->
            shown = n.markdown.orEmpty(); body.setText(shown); from = n.version
        }
        notes({ it.note(baseId, p) }) { r ->
            val n = r.value
            if (n == null) { if (from == null) toast(if (r.missing) ServerApi.UPDATE_NEEDED else r.error ?: L.t(R.string.note_activity_note_indisponible)); return@notes }
            if (from == null || body.text?.toString().orEmpty() == shown) { body.setText(n.markdown.orEmpty()); from = n.version }
        }
    }

    private fun save(dir: String) {
        val markdown = body.text?.toString().orEmpty()
        val p = path ?: Notes.pathFor(dir, title.text?.toString().orEmpty())
        if (p == null) { toast(L.t(R.string.note_edit_activity_titre_manquant)); return }
        drafts.save(NoteDrafts.Draft(baseId, p, markdown, if (path == null) null else from, path == null))
        NoteOutbox.flush(this)
        done(L.t(R.string.note_edit_activity_enregistree))
        if (path == null) openNote(this, baseId, p, intent.getStringExtra(EXTRA_BACK) ?: Notes.PLACE)
        finish()
    }
}
