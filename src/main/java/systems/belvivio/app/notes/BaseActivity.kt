/*
 * One knowledge base, one folder level at a time (BaseExplorer): its folders, templates folder,
 * lexicon, home note and notes, with the drafts not sent yet, and the button that writes or
 * proposes a new note. Without EXTRA_BASE it lists the bases themselves; page() gives the same
 * list as MainActivity's notes tab. Trees and bases are cached in NotesStore and shown offline.
 */
package systems.belvivio.app.notes

import android.net.Uri
import android.view.View
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

class BaseActivity : NotesScreen() {
    override val refreshes get() = true

    private lateinit var baseId: String
    private lateinit var dir: String
    private var base: Notes.Base? = null
    private var bases: List<Notes.Base>? = null
    private var tree: Notes.Tree? = null
    private var error: String? = null
    private var missing = false
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseId = intent.getStringExtra(EXTRA_BASE).orEmpty()
        dir = intent.getStringExtra(EXTRA_DIR).orEmpty()
        base = cachedBase(baseId)
        bases = NotesStore.bases(this)?.first?.let { runCatching { Notes.bases(it) }.getOrNull() }
        tree = NotesStore.tree(this, baseId)?.let { runCatching { Notes.tree(it) }.getOrNull() }
        render()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun reload(done: (String?) -> Unit) = load(done)

    override fun onDrafts(done: List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) = load()

    private fun load(done: ((String?) -> Unit)? = null) {
        notes({ api -> api.bases().also { r -> r.raw?.let { NotesStore.putBases(applicationContext, it) } } }) { r ->
            r.value?.let { all -> bases = all; base = all.firstOrNull { it.id == baseId } ?: base }
            if (baseId.isEmpty()) { loaded = true; error = r.error; missing = r.missing; render(); done?.invoke(r.error.takeIf { bases != null }) }
            else render()
        }
        if (baseId.isEmpty()) return
        notes({ api -> api.tree(baseId).also { r -> r.raw?.let { NotesStore.putTree(applicationContext, baseId, it) } } }) { r ->
            loaded = true
            r.value?.let { tree = it }
            error = r.error
            missing = r.missing
            render()
            done?.invoke(r.error.takeIf { tree != null })
        }
    }

    private fun render() {
        val back = intent.getStringExtra(EXTRA_BACK) ?: Notes.NOTES_TAB
        if (baseId.isEmpty()) {
            val animate = header(back, Notes.NOTES_TAB, Notes.PLACE)
            content.addView(basesList(this, ui, bases, loaded, error, missing))
            Ui.stagger(content, animate, 1)
            return
        }
        val name = base?.name?.ifBlank { null } ?: baseId
        val title = if (dir.isEmpty()) name else dir.substringAfterLast('/')
        val animate = header(back, if (dir.isEmpty()) Notes.PLACE else name, title)
        base?.let { b -> Notes.subtitle(b)?.let { intro(it) } }
        val t = tree
        if (t == null) {
            content.addView(when {
                !loaded -> waiting(L.t(R.string.base_activity_recuperation_base))
                missing -> ui.empty(name, ServerApi.UPDATE_NEEDED)
                else -> ui.empty(name, error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
            })
            return
        }
        if (error != null) content.addView(ui.body(L.t(R.string.base_activity_hors_ligne), size = 12f))
        val pending = drafts.of(baseId)
        val items = BaseExplorer.items(t, dir, pending.filter { it.isNew }.map { it.path })
        val now = System.currentTimeMillis()
        content.addView(ui.section {
            items.forEachIndexed { i, item ->
                if (i > 0) addView(ui.divider())
                addView(when (item) {
                    is BaseExplorer.Item.Dir -> ui.row(item.row.name, item.row.at?.let { Notes.ago(it, now) }, chevron = true) {
                        openBase(this@BaseActivity, baseId, title, item.row.path)
                    }
                    is BaseExplorer.Item.Templates -> ui.row(Templates.FOLDER, Templates.count(item.count), chevron = true) {
                        openBase(this@BaseActivity, baseId, title, Templates.FOLDER)
                    }
                    is BaseExplorer.Item.Lexicon -> ui.row(L.t(R.string.tab_pages_lexique), chevron = true) {
                        openNote(this@BaseActivity, baseId, Notes.LEXICON_HIT, title)
                    }
                    is BaseExplorer.Item.Home -> ui.row(Notes.title(item.path), Notes.line(item.updated, now, item.path), chevron = true) {
                        openNote(this@BaseActivity, baseId, item.path, title)
                    }
                    is BaseExplorer.Item.File -> {
                        val draft = pending.firstOrNull { it.path == item.row.entry.path }
                        val detail = if (draft != null) L.t(R.string.base_activity_brouillon)
                            else Notes.line(item.row.entry.updated, now, item.row.entry.path)
                        ui.row(if (item.isNote) Notes.title(item.row.entry.path) else item.row.name, detail, chevron = true) {
                            openNote(this@BaseActivity, baseId, item.row.entry.path, title)
                        }
                    }
                })
            }
        })
        if (BaseExplorer.empty(items)) content.addView(ui.empty(title, Notes.EMPTY))
        val b = base
        if (b != null && b.editable) {
            val label = Notes.addLabel(dir == Templates.FOLDER, b.proposes && !b.canWrite)
            content.addView(ui.buttons(ui.primary(label) {
                start(this, NoteEditActivity::class.java, title) {
                    putExtra(EXTRA_BASE, baseId)
                    putExtra(EXTRA_DIR, dir)
                }
            }, top = 20))
            if (dir == Templates.FOLDER) content.addView(ui.buttons(ui.ghost(L.t(R.string.base_activity_deposer_document)) { pickTemplate.launch(arrayOf("*/*")) }))
        }
        Ui.stagger(content, animate, 2)
    }

    private val pickTemplate = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::deposit) }

    /** A document file put in the templates folder, then the template note that follows it, as a draft. */
    private fun deposit(uri: Uri) {
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }.orEmpty()
        val path = Templates.uploadPath(name) ?: return toast(L.t(R.string.base_activity_document_refuse, name))
        lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { NotesApi(AppSettings(this@BaseActivity)).putFile(baseId, path, it.readBytes()) } }
            if (sent?.error != null) return@launch toast(sent.error)
            Notes.pathFor(Templates.FOLDER, name.substringBeforeLast('.'))?.let { drafts.save(NoteDrafts.Draft(baseId, it, Templates.noteFor(path.substringAfter('/')) + "\n", null, true)) }
            load()
        }
    }

    companion object {
        /** The bases as rows that open each one; an empty state while there are none. */
        fun basesList(from: android.app.Activity, ui: Ui, bases: List<Notes.Base>?, loaded: Boolean, error: String?, missing: Boolean): View {
            val list = bases
            if (list.isNullOrEmpty()) return when {
                !loaded -> ui.body(L.t(R.string.base_activity_recuperation_base), size = 14f)
                missing -> ui.empty(Notes.PLACE, ServerApi.UPDATE_NEEDED)
                error != null -> ui.empty(Notes.PLACE, ServerApi.sentence(error))
                else -> ui.empty(Notes.PLACE, Notes.EMPTY)
            }
            val now = System.currentTimeMillis()
            return ui.section {
                list.forEachIndexed { i, b ->
                    if (i > 0) addView(ui.divider())
                    addView(ui.row(Notes.displayName(b, null), Notes.stats(b, now), chevron = true) {
                        openBase(from, b.id, Notes.PLACE)
                    })
                }
            }
        }

        /** MainActivity's notes tab: the bases, fetched on each show. */
        fun page(activity: MainActivity): View {
            val ui = activity.ui
            val column = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(24))
            }
            fun draw(bases: List<Notes.Base>?, loaded: Boolean, error: String?, missing: Boolean) {
                column.removeAllViews()
                column.addView(activity.tabHeader(Notes.NOTES_TAB))
                column.addView(basesList(activity, ui, bases, loaded, error, missing))
            }
            val cached = NotesStore.bases(activity)?.first?.let { runCatching { Notes.bases(it) }.getOrNull() }
            draw(cached, false, null, false)
            if (AppSettings(activity).isConfigured) {
                val api = NotesApi(AppSettings(activity))
                Pending.send(null, null, null, { api.bases().also { r -> r.raw?.let { NotesStore.putBases(activity.applicationContext, it) } } }) { r ->
                    if (!activity.isFinishing) draw(r.value ?: cached, true, r.error, r.missing)
                }
            } else draw(cached, true, L.t(R.string.account_page_pas_encore_lie), false)
            return NestedScrollView(activity).apply { addView(column) }
        }
    }
}
