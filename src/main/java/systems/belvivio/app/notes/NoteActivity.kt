/*
 * Shows one note of a base and keeps it current. onCreate reads the cached base, tree and note so
 * the screen can render before any network reply, and marks a cached note as offline. Each
 * onResume calls load(), which fetches the note and, only when they are missing, the tree and the
 * base list. load() caches the raw replies, updates the fields and calls render(). render() builds
 * the views from a local draft when one exists, otherwise from the note. When a version extra is
 * given, the screen shows that past version instead: nothing is cached or reconciled, and the only
 * action offered is revert.
 */
package systems.belvivio.app.notes

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L.locale
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.FirstPaint
import systems.belvivio.app.ui.firstPaint
import systems.belvivio.app.ui.loading
import systems.belvivio.app.ui.reserve
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Une note : lue, ses propriétés en tête, son corps affiché, ses actions (modifier,
 * historique, supprimer). Montrée ensuite hors ligne depuis le miroir quand le réseau manque.
 * Si une version plus ancienne est demandée, elle la montre à la place.
 */
class NoteActivity : NotesScreen() {

    /**
     * Comes from cachedBase, or from api.bases() when nothing is cached; its flags decide which
     * actions render() offers, and it stays null if the list has no matching id.
     */
    private var base: Notes.Base? = null
    /**
     * A missing extra becomes an empty string.
     */
    private lateinit var baseId: String
    private lateinit var path: String
    /**
     * Null means the current version; any other value switches the screen to that past version.
     */
    private var version: String? = null

    /**
     * The last note known, from the store or the server; offline is true while it came only from
     * the store, or when the latest load failed but a note is still shown.
     */
    private var note: Notes.Note? = null
    private var offline = false
    /**
     * error and missing hold the outcome of the latest note load, and render() reads them only
     * when there is neither a note nor a draft.
     */
    private var error: String? = null
    private var missing = false

    /**
     * Assigned at the end of onCreate, after the first render(), which is why render() checks
     * isInitialized before reading it.
     */
    private lateinit var paint: FirstPaint
    /**
     * Stays false until the first note reply arrives; until then an empty screen shows a loading
     * or reserved placeholder instead of an error.
     */
    private var loaded = false

    /** Les chemins connus de la base, pour retrouver la cible réelle d'un lien du corps. */
    private var paths: List<String> = emptyList()

    /** Date fixe d'une version passée, dans la langue de l'application. */
    private val stamp = SimpleDateFormat(t(R.string.note_activity_mmm_yyyy_hh_mm), locale())

    /**
     * Asks for confirmation, then moves the note to the vault on the IO dispatcher; a null error
     * means success, and the screen closes.
     */
    private fun toVault(n: Notes.Note) {
        ui.dialog(
            t(R.string.note_activity_mettre_coffre_fort_avance),
            t(R.string.note_activity_note_est_scellee_pour_vous),
            listOf(
                t(R.string.note_activity_ensuite) to listOf(
                    t(R.string.note_activity_recherche_lagent_assistants_ne_lisent),
                    t(R.string.note_activity_chaque_version_gardee_chiffree),
                )
            ),
        ).setPositiveButton(t(R.string.note_activity_mettre_coffre_fort_avance)) { _, _ ->
            val title = n.path.substringAfterLast('/').removeSuffix(".md")
            // Taken once, when the user confirms, as an ISO-8601 string.
            val now = Instant.now().toString()
            lifecycleScope.launch {
                val err = withContext(Dispatchers.IO) {
                    CoffreFlow(this@NoteActivity).moveFromNotes(n.base, n.path, title, n.markdown ?: "", now)
                }
                if (err == null) {
                    NotesScreen.done(this@NoteActivity, t(R.string.note_activity_mise_coffre_fort_avance))
                    finish()
                } else {
                    ui.dialog(
                        t(R.string.note_activity_pas_mise_coffre_fort_avance),
                        ServerApi.sentence(err),
                    ).setPositiveButton(android.R.string.ok, null).show()
                }
            }
        }.setNegativeButton(t(R.string.main_activity_annuler), null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything else, because every cache lookup below is keyed by baseId and path.
        baseId = intent.getStringExtra(EXTRA_BASE).orEmpty()
        path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        version = intent.getStringExtra(EXTRA_VERSION)
        base = cachedBase(baseId)
        // A tree that is absent or fails to parse leaves paths empty, and an empty paths list
        // later makes load() fetch the tree.
        paths = NotesStore.tree(this, baseId)?.let {
            kotlin.runCatching { Notes.tree(it).entries.map { entry -> entry.path } }.getOrNull()
        }.orEmpty()
        // Past versions are never read from the store, because load() writes to the store only
        // when no version is set.
        if (version == null) {
            note = NotesStore.note(this, baseId, path)?.let { raw ->
                kotlin.runCatching { Notes.note(baseId, raw) }.getOrNull()
            }
        }
        // True exactly when a cached note exists; load() clears it once the server returns a
        // value.
        offline = note != null
        render()

        // Un brouillon local suffit à montrer la note sans attendre le réseau.
        val hasDraft = version == null && drafts.get(baseId, path) != null
        // Names the pieces still awaited: "note" only when neither a cached note nor a draft
        // exists, and "base" only when no base is cached; the trailing block renders again if any
        // were missing when paint happened.
        paint = firstPaint(
            ui,
            content,
            t(R.string.note_activity_recuperation_note),
            *listOfNotNull(
                "note".takeIf { note == null && !hasDraft },
                "base".takeIf { base == null },
            ).toTypedArray(),
        ) {
            if (paint.missingAtPaint.isNotEmpty()) render()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the editor or the history shows fresh state.
        load()
    }

    /**
     * Passing done turns on the caller-driven refresh path in copyRefreshing and in load().
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    override fun onDrafts(done: List<Pair<NoteDrafts.Draft, NotesApi.Sent>>) {
        // Only the result for this base and path matters; PROPOSED and REFUSED get a message, and
        // any other outcome gets none.
        val ours = done.firstOrNull { it.first.base == baseId && it.first.path == path }
        ours?.second?.let {
            when (it.outcome) {
                NoteDrafts.Outcome.PROPOSED ->
                    done(t(R.string.note_activity_proposition_envoyee_ladministrateur))
                NoteDrafts.Outcome.REFUSED ->
                    toast(it.error ?: t(R.string.note_activity_conclave_refuse_note))
                else -> Unit
            }
        }
        // Reloads whatever the outcome, so the result of a sent draft replaces the local copy.
        load()
    }

    private fun load(done: ((String?) -> Unit)? = null) {
        // Captured once, so the callbacks use the version this load started with.
        val old = version
        val refreshing = copyRefreshing(note != null, done != null)
        // The raw reply is cached only for the current version, so a past version never overwrites
        // the stored note.
        notes({ api -> api.note(baseId, path, old).also { r ->
            if (old == null) r.raw?.let { NotesStore.putNote(applicationContext, baseId, path, it) } } }) { r ->
            refreshing()
            r.value?.let {
                note = it
                offline = false
                // Tells the drafts store which version and markdown the server now holds; skipped
                // for past versions.
                if (old == null) drafts.reconcile(NoteDrafts.Seen(baseId, path, it.version, it.markdown))
            }
            // A failure keeps the note already shown and marks it offline; with nothing shown,
            // offline stays false.
            if (r.error != null) offline = note != null
            error = r.error
            missing = r.missing
            loaded = true
            render()
            paint.ready("note")
            // The callback gets an error only when this load failed while a note is still on
            // screen; for example, a timeout over a cached note passes the error, while a success
            // or a failure with nothing shown passes null.
            done?.invoke(r.error.takeIf { r.value == null && note != null })
        }
        // The tree is fetched only while paths is empty; it only feeds link resolution, so the
        // reply does not re-render.
        if (paths.isEmpty()) notes({ api -> api.tree(baseId).also { r ->
            r.raw?.let { NotesStore.putTree(applicationContext, baseId, it) } } }) { r ->
            r.value?.let { tree -> paths = tree.entries.map { e -> e.path } }
        }
        if (base == null) notes({ api -> api.bases().also { r ->
            r.raw?.let { NotesStore.putBases(applicationContext, it) } } }) { r ->
            base = r.value?.firstOrNull { b -> b.id == baseId }
            render()
            paint.ready("base")
        }
    }

    private fun render() {
        // Drafts apply only to the current version, never to a past one.
        val draft = if (version == null) drafts.get(baseId, path) else null
        val source = note
        // A draft's markdown takes precedence over the server copy.
        val raw = draft?.markdown ?: source?.markdown
        val parts = raw?.let { Markdown.split(it) }
        // The title is the first front field named "title" or "titre" in any case; otherwise it is
        // derived from the path.
        val title = parts?.fields
            ?.firstOrNull { it.first.equals("title", true) || it.first.equals("titre", true) }
            ?.second ?: Notes.title(path)
        val animate = header(intent.getStringExtra(EXTRA_BACK) ?: base?.name ?: Notes.PLACE, base?.name ?: t(R.string.base_activity_note), title)
        val now = System.currentTimeMillis()
        // With nothing to show, the placeholder is chosen in order: reserved space if already
        // painted but not loaded, then loading, then the update-needed state if the note is
        // missing, then the error.
        if (source == null && draft == null) {
            content.addView(
                when {
                    // Déjà peinte : réserver la place plutôt que flasher un chargement.
                    !loaded && ::paint.isInitialized && paint.painted ->
                        ui.reserve(200, t(R.string.note_activity_note_cours))
                    !loaded -> ui.loading(text = t(R.string.note_activity_recuperation_note))
                    missing -> ui.empty(Notes.PLACE, ServerApi.UPDATE_NEEDED)
                    else -> ui.empty(
                        t(R.string.note_activity_note_indisponible),
                        error ?: t(R.string.admin_activity_reessayez_retour_reseau),
                    )
                }
            )
            return
        }
        val old = version
        // A past version is labelled with its fixed date, or a generic word when it has no time,
        // followed by the author when known.
        if (old != null) {
            val at = source?.updated?.at
            content.addView(ui.body(t(R.string.note_activity_version) + (at?.let { stamp.format(Date(it)) } ?: t(R.string.note_activity_passe)) + (source?.updated?.let { u -> " · ${Notes.author(u, path)}" }
                    .orEmpty()), size = 13f).apply { setPadding(ui.dp(4), ui.dp(8), 0, 0) })
        } else source?.updated?.let { u ->
            val from = t(R.string.note_activity_modifiee) + (u.at?.let { Notes.ago(it, now) } ?: "") + t(R.string.note_activity_par) + Notes.author(u, path) +
                if (source.versions > 1) t(R.string.note_activity_versions, source.versions) else ""
            content.addView(
                ui.body(from, size = 13f).apply {
                    setPadding(ui.dp(4), ui.dp(8), 0, ui.dp(2))
                    ui.tappable(this) { openHistory() }
                }
            )
        }
        if (draft != null) renderDraft(draft)

        // The title field is left out here because it already appears in the header.
        val props = parts?.fields.orEmpty().filter {
            !it.first.equals("title", true) && !it.first.equals("titre", true)
        }
        if (props.isNotEmpty()) {
            content.addView(
                ui.section(indented = true) {
                    props.forEachIndexed { i, (k, v) ->
                        if (i > 0) addView(ui.divider())
                        addView(ui.row(Markdown.label(k), v))
                    }
                }.apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(14) }
            )
        }
        // A binary note gets a file placeholder instead of a body, unless a draft exists, in which
        // case the draft's body is rendered.
        if (source?.binary == true && draft == null) {
            content.addView(
                ui.empty(
                    t(R.string.base_activity_fichier),
                    t(R.string.note_activity_ouvrir_dans_lapplication_qui_lit),
                )
            )
        } else {
            content.addView(
                MarkdownView.render(ui, parts?.body.orEmpty(), onLink = { target, heading ->
                    openTarget(this, baseId, title, Markdown.resolve(path, target, heading, paths))
                }).apply { setPadding(ui.dp(4), ui.dp(14), ui.dp(4), 0) }
            )
        }

        val canWrite = base
        val actions = mutableListOf<View>()
        if (old != null) {
            if (canWrite?.canWrite == true) {
                // The listener is set after creation because it needs the button itself, which its
                // own initializer cannot reference.
                val button = ui.primary(t(R.string.note_activity_revenir_cette_version)) {}
                button.setOnClickListener { revert(old, button) }
                actions.add(button)
            }
        } else {
            // Editing needs an editable base, no conflict and a non-binary note; the label becomes
            // "propose" when the base only accepts proposals.
            if (canWrite?.editable == true && draft?.state != NoteDrafts.State.CONFLICT &&
                (source == null || !source.binary)
            ) {
                val label = if (canWrite.proposes) t(R.string.note_activity_proposer_modification) else t(R.string.device_enrol_activity_modifier)
                actions.add(ui.primary(label) { edit() })
            }
            if (source != null && source.versions > 0)
                actions.add(ui.ghost(t(R.string.note_activity_historique)) { openHistory() })
            // The vault move is offered only for a writable base of kind "notes" and a note that
            // has markdown.
            if (canWrite?.kind == "notes" && canWrite.canWrite && source?.markdown != null)
                actions.add(
                    ui.ghost(t(R.string.note_activity_mettre_coffre_fort_avance)) { toVault(source) },
                )
            // Delete needs a server note, no draft, a writable base that is neither archived nor
            // pending, and a path other than the lexicon note, compared without case.
            if (source != null && draft == null && canWrite?.canWrite == true &&
                !canWrite.archived && !canWrite.pending && !Notes.LEXICON_NOTE.equals(path, true)
            ) {
                val button = ui.ghost(t(R.string.main_activity_supprimer)) {}
                button.setOnClickListener { askDelete(source, canWrite, button) }
                actions.add(button)
            }
        }
        if (actions.isNotEmpty())
            content.addView(ui.buttons(*actions.toTypedArray(), top = 24))
        // Animates the added children in sequence when header() asked for animation.
        Ui.stagger(content, animate, 3)
    }

    private fun askDelete(n: Notes.Note, b: Notes.Base, button: View) {
        // The kind "notes" selects which removal message the dialog shows.
        val mine = b.kind == "notes"
        ui.dialog(
            t(R.string.note_activity_supprimer_note),
            t(
                if (mine) R.string.note_activity_note_est_retiree_mes_notes
                else R.string.note_activity_note_est_retiree_base_connaissances
            ),
            listOf(
                t(R.string.note_activity_ensuite) to listOf(
                    t(R.string.note_activity_ses_versions_passees_restent_dans),
                    t(R.string.note_activity_liens_vers_elle_ne_menent),
                )
            ),
        ).setPositiveButton(t(R.string.main_activity_supprimer)) { _, _ ->
            notes({ api -> api.delete(baseId, path, n.version) }, button, "Suppression en cours",
                "delete:$baseId/$path") { r ->
                if (r.error != null) {
                    // A missing reply is reported as an update-needed message instead of the raw
                    // error.
                    ui.dialog(
                        t(R.string.note_activity_note_non_supprimee),
                        ServerApi.sentence(if (r.missing) ServerApi.UPDATE_NEEDED else r.error),
                    ).setPositiveButton(android.R.string.ok, null).show()
                    return@notes
                }
                // Drops the cached copy so offline mode cannot show the deleted note again.
                NotesStore.dropNote(applicationContext, baseId, path)
                done(t(R.string.note_activity_note_supprimee))
                finish()
            }
        }.setNegativeButton(t(R.string.main_activity_annuler), null)
            .show()
    }

    /**
     * Le bandeau d'un brouillon : en attente ou en cours d'envoi, en conflit avec deux
     * issues, ou refusé avec la raison donnée.
     */
    private fun renderDraft(d: NoteDrafts.Draft) {
        content.addView(
            ui.section(indented = true) {
                when (d.state) {
                    NoteDrafts.State.WAITING -> {
                        // The draft is shown as sending only while the outbox is busy with this
                        // draft's key.
                        val sending = NoteOutbox.sending == d.key
                        val row = ui.row(
                            t(if (sending) R.string.lier_ordinateur_activity_envoi_cours else R.string.base_activity_brouillon),
                            if (sending) t(R.string.note_activity_votre_version_part_conclave)
                            else t(R.string.note_activity_gardee_sur_ce_telephone_envoyee),
                        )
                        // Only the row of a draft being sent gets the Pending mark.
                        addView(if (sending) row.also { Pending.mark(it) } else row)
                    }
                    NoteDrafts.State.CONFLICT -> {
                        addView(
                            ui.row(
                                t(R.string.base_activity_version_plus_recente),
                                t(R.string.note_activity_quelquun_modifie_cette_note_pendant),
                            )
                        )
                        addView(ui.buttons(
                            ui.primary(t(R.string.note_activity_garder_mienne)) {
                                // Keeping mine re-queues the draft and flushes the outbox right
                                // away; render() then shows the new state.
                                drafts.keepMine(d)
                                NoteOutbox.flush(this@NoteActivity)
                                render()
                            },
                            ui.ghost(t(R.string.note_activity_prendre_leur)) {
                                // Taking theirs discards the local change, then load() fetches the
                                // server version to show.
                                drafts.takeTheirs(d)
                                render()
                                load()
                            },
                        ))
                    }
                    NoteDrafts.State.REFUSED -> {
                        addView(
                            ui.row(
                                t(R.string.base_activity_non_enregistree),
                                d.error?.let { ServerApi.sentence(it) }
                                    ?: t(R.string.note_activity_conclave_refuse_cette_version),
                            )
                        )
                        addView(ui.buttons(
                            ui.ghost(t(R.string.main_activity_reessayer)) {
                                drafts.keepMine(d.copy(from = d.from))
                                NoteOutbox.flush(this@NoteActivity)
                                render()
                            },
                            ui.text(t(R.string.note_activity_supprimer_brouillon)) {
                                drafts.drop(d.base, d.path)
                                // Without a server note there is nothing left to show once the
                                // draft is dropped, so the screen closes.
                                if (note == null) finish() else render()
                            },
                        ))
                    }
                }
            }.apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(14) }
        )
    }

    private fun edit() {
        // The editor gets the base and path but no version, so it always works on the current
        // note.
        start(this, NoteEditActivity::class.java, Notes.title(path)) {
            putExtra(EXTRA_BASE, baseId)
            putExtra(EXTRA_PATH, path)
        }
    }

    private fun openHistory() {
        start(this, NoteHistoryActivity::class.java, Notes.title(path)) {
            putExtra(EXTRA_BASE, baseId)
            putExtra(EXTRA_PATH, path)
        }
    }

    /** Revenir à une version passée de la note. */
    private fun revert(v: String, button: View) {
        // Reverting finishes the screen on success; an error is shown as a toast, with a missing
        // reply reported as an update-needed message.
        notes({ api -> api.revert(baseId, path, v) }, button, Pending.SAVING,
            "revert:$baseId/$path") { r ->
            if (r.error != null) {
                toast(if (r.missing) ServerApi.UPDATE_NEEDED else r.error)
                return@notes
            }
            done(t(R.string.note_activity_note_revenue_cette_version))
            finish()
        }
    }

    /**
     * Always true for this screen.
     */
    override val refreshes: Boolean
        get() = true
}
