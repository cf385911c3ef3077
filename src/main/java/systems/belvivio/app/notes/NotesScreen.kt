/*
 * Holds the shared base for the note, base and lexicon screens, plus the static helpers that route
 * between them. Each screen gets a lazily built NotesApi and the drafts store. While the screen is
 * resumed, it listens to NoteOutbox so it can react when drafts are sent. Background requests go
 * through notes(), which drops the reply once the screen is finishing or destroyed. The companion
 * object decides whether a link opens a sub-page, an outside app, a recording or a toast. Files
 * are downloaded into a cache folder and handed to another app through FileProvider.
 */
package systems.belvivio.app.notes

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending

/** Base commune des écrans de notes, et la navigation entre Base, Note et Lexique. */
abstract class NotesScreen : ReglagesScreen() {

    /**
     * Built on first use from the screen's settings, then reused for every request made through
     * notes().
     */
    protected val api by lazy { NotesApi(settings) }
    protected val drafts by lazy { NotesStore.drafts(this) }

    /** Écoute la file d'envoi tant que la page est affichée, et relance l'envoi s'il
     *  reste des brouillons en attente. */
    override fun onResume() {
        super.onResume()
        NoteOutbox.listen(outboxListener)
        // Registering before flushing means a batch sent by this flush still reaches onDrafts. The
        // flush only runs when drafts are waiting.
        if (drafts.waiting.isNotEmpty()) NoteOutbox.flush(this)
    }

    override fun onPause() {
        // Unregistered before super.onPause, so no outbox batch is delivered to a page that has
        // left the foreground.
        NoteOutbox.unlisten(outboxListener)
        super.onPause()
    }

    /**
     * Batches that arrive while the activity is finishing are dropped instead of passed to
     * onDrafts.
     */
    private val outboxListener: (List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) -> Unit = { done ->
        if (!isFinishing) onDrafts(done)
    }

    /** Appelé quand des brouillons sont partis. Rien par défaut. */
    protected open fun onDrafts(done: List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) {}

    /** Lance une requête en tâche de fond ; la réponse n'est rendue qu'à un écran
     *  encore vivant. */
    protected fun <T> notes(
        work: (NotesApi) -> NotesApi.Result<T>,
        view: View? = null,
        label: String? = null,
        key: String? = null,
        then: (NotesApi.Result<T>) -> Unit,
    ) {
        // Read here on the calling thread, so the lazy instance exists before the work starts and
        // the background lambda only sees this value.
        val notesApi = api
        Pending.send(key, view, label, { work(notesApi) }) { r ->
            if (!isFinishing && !isDestroyed) then(r)
        }
    }

    /** Nom lisible d'un type de base, pour les en-têtes et les listes. */
    protected fun kindLabel(kind: String): String =
        if (kind == "notes") L.t(R.string.contributions_mes_notes) else Notes.ONE

    /** La base telle que le cache la connaît. */
    protected fun cachedBase(id: String): Notes.Base? {
        // Gives null when there is no cached bases entry or it is older than
        // NotesStore.MAX_AGE_MS.
        val json = NotesStore.bases(this)?.first ?: return null
        // A cached JSON that fails to parse counts as no cache, not as an error.
        val bases = runCatching { Notes.bases(json) }.getOrNull() ?: return null
        return bases.firstOrNull { it.id == id }
    }

    companion object {
        /**
         * These keys are resolved through L.t on every access. Sender and receiver must both read
         * them from these getters.
         */
        val EXTRA_BASE: String get() = L.t(R.string.notes_screen_systems_belvivio_app_notes_base)
        val EXTRA_PATH: String get() = L.t(R.string.notes_screen_systems_belvivio_app_notes_path)
        val EXTRA_DIR: String get() = L.t(R.string.notes_screen_systems_belvivio_app_notes_dir)
        val EXTRA_VERSION: String get() = L.t(R.string.notes_screen_systems_belvivio_app_notes_version)
        val EXTRA_BACK: String get() = L.t(R.string.notes_screen_systems_belvivio_app_notes_back)

        /** Ouvre une sous-page, avec l'animation de glissement. */
        fun start(from: Activity, cls: Class<*>, back: String, build: Intent.() -> Unit = {}) {
            // Every sub-page carries the back label and the sub-page flag. build runs afterwards,
            // so it can add or overwrite extras.
            val intent = Intent(from, cls).putExtra(EXTRA_BACK, back)
                .putExtra("systems.belvivio.app.extra.SUBPAGE", true)
            intent.build()
            from.startActivity(intent)
            from.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        fun openBase(from: Activity, base: String, back: String, dir: String = "") =
            start(from, BaseActivity::class.java, back) {
                putExtra(EXTRA_BASE, base)
                putExtra(EXTRA_DIR, dir)
            }

        /**
         * Routing order: the lexicon marker first, then note paths or any requested version, then
         * everything else as a file. For example, a non-note path with version "v2" still opens
         * NoteActivity.
         */
        fun openNote(from: Activity, base: String, path: String, back: String, version: String? = null) = when {
            path == Notes.LEXICON_HIT ->
                start(from, LexiqueActivity::class.java, back) { putExtra(EXTRA_BASE, base) }
            // Une version demandée s'ouvre toujours en page de note, fichier ou non.
            Notes.isNotePath(path) || version != null ->
                start(from, NoteActivity::class.java, back) {
                    putExtra(EXTRA_BASE, base)
                    putExtra(EXTRA_PATH, path)
                    // EXTRA_VERSION is only present when a version was asked for.
                    if (version != null) putExtra(EXTRA_VERSION, version)
                }
            else -> openFile(from, base, path)
        }

        /** Suit un lien d'une note : autre note, page web, enregistrement ou note absente. */
        fun openTarget(from: Activity, base: String, back: String, target: Markdown.Target) {
            when (target) {
                is Markdown.Target.Note -> openNote(from, target.base ?: base, target.path, back)
                is Markdown.Target.Web -> try {
                    // With no app able to handle the URL, the exception becomes a toast instead of
                    // a crash.
                    from.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url)))
                } catch (_: ActivityNotFoundException) {
                    toast(from, L.t(R.string.notes_screen_aucune_application_pour_ouvrir_ce))
                }
                is Markdown.Target.Recording -> from.startActivity(
                    Intent(from, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("systems.belvivio.app.extra.OPEN_RECORDING", target.id),
                )
                is Markdown.Target.Missing ->
                    toast(from, L.t(R.string.notes_screen_cette_note_nexiste_pas_dans))
            }
        }

        /** Un fichier s'ouvre dans une autre application, depuis une copie en cache. */
        fun openFile(from: Activity, base: String, path: String, view: View? = null) {
            // File writes and toasts use the application context. Only startActivity goes through
            // the calling activity.
            val ctx = from.applicationContext
            val api = NotesApi(AppSettings(ctx))
            // The key is built from the base and path, so each file has its own pending entry.
            Pending.send("file:$base/$path", view, L.t(R.string.notes_screen_ouverture_cours), {
                val got = api.file(base, path)
                val bytes = got.value
                if (bytes != null) {
                    // On vide d'abord ce qui a déjà été ouvert.
                    val dir = File(ctx.cacheDir, "notes-open").apply {
                        mkdirs()
                        // The folder is emptied before each write, so only the most recent opened
                        // file stays cached.
                        listFiles()?.forEach { it.delete() }
                    }
                    // Characters other than letters, digits, dot, underscore, space and hyphen
                    // become "_". For example, "docs/Note: été?.pdf" gives "Note_ été_.pdf". A
                    // blank name falls back to "fichier".
                    val out = File(dir, path.substringAfterLast('/').replace(Regex("""[^\p{L}\p{N}._ -]"""), "_").ifBlank { "fichier" })
                    out.writeBytes(bytes)
                    (out to null)
                } else (null to if (got.missing) ServerApi.UPDATE_NEEDED
                        else got.error ?: L.t(R.string.server_api_fichier_illisible))
            }) { (file, error) ->
                if (file == null) {
                    toast(ctx, error ?: L.t(R.string.server_api_fichier_illisible))
                    return@send
                }
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                // The type comes from the lowercased extension. Unknown extensions fall back to
                // application/octet-stream.
                val type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "application/octet-stream"
                try {
                    // The read grant lets the receiving app open the content URI without access to
                    // the cache folder.
                    from.startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                } catch (_: ActivityNotFoundException) {
                    toast(ctx, L.t(R.string.coffre_files_section_aucune_application_pour_ouvrir_ce))
                }
            }
        }

        fun toast(ctx: Context, text: String) {
            // Failure messages pass through ServerApi.sentence before display. done() shows its
            // text unchanged.
            Notice.failed(ctx, ServerApi.sentence(text))
        }

        fun done(ctx: Context, text: String) {
            Notice.done(ctx, text)
        }
    }
}
