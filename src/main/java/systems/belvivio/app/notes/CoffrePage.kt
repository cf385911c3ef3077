/*
 * Runs the vault-protected notes tab: it asks for the vault key once per visit, lists sealed notes
 * next to the sealed files section, and links to confidential records, templates and the lexicon.
 * render() draws at once, then either reloads (vault unlocked) or prompts through unlock(); both
 * run CoffreFlow.list() on the IO dispatcher, store the result through apply() and redraw. The
 * fields notes, error, sealedDrafts and unreadable are the state that drawContent reads. relock()
 * and hidden() wipe that state and opened files, and a Runnable posted on the view relocks when
 * the unlock window ends. Saves and deletes go through run(), which lets one job through at a time
 * and reloads afterwards.
 */
package systems.belvivio.app.notes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.settings.RecoveryKitStore
import systems.belvivio.app.settings.RecoveryNudgeCard
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.SearchBar
import systems.belvivio.app.ui.SearchPanel
import systems.belvivio.app.ui.SecureClip
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.decipheringText
import systems.belvivio.app.ui.sealedGate
import systems.belvivio.app.vault.ConfidentialActivity
import systems.belvivio.app.vault.SealedOpen
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.VaultCurtain
import systems.belvivio.app.vault.VaultGate
import java.time.Instant

// The confidential zone's page: sealed notes and files, confidential records, templates and lexicon.
class CoffrePage(private val activity: MainActivity) {
    private val ui = activity.ui

    // The list follows the query in place: a filter redraws it, it does not reload the source.
    private var listBox: LinearLayout? = null
    /**
     * Current search text; blank means every note is listed.
     */
    private var query = ""
    /**
     * The callback only refilters notes already held; while notes is null it just records the
     * query, and the next draw applies it.
     */
    private val search = SearchBar(
        activity, ui, { q -> query = q; found = emptySet(); notes?.let { drawList(it) }; unsealSearch(q) }, null,
        searchHint = L.t(R.string.coffre_page_rechercher_dans_coffre_fort_avance),
    )

    // Notes the server search (CoffreFlow.unsealSearch) found for the query, listed beside those matched here.
    private var found: Set<String> = emptySet()
    private var searching: Job? = null

    private fun unsealSearch(q: String) {
        searching?.cancel()
        if (q.isBlank()) return
        val app = activity.applicationContext
        searching = activity.lifecycleScope.launch {
            search.busy(true)
            val hits = try { withContext(Dispatchers.IO) { CoffreFlow(app).unsealSearch(q) }.first } finally { search.busy(false) }
            found = hits.map { it.first.id }.toSet()
            notes?.let { drawList(it) }
        }
    }

    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Null means not listed yet, or wiped by relock, hidden or a locked draw; drawContent then
     * shows the error or the deciphering placeholder instead of a list.
     */
    private var notes: List<Coffre.Note>? = null

    // Notes that did not open with the key on hand.
    private var unreadable = 0

    // Notes sealed on this phone that have not gone out yet; `conflict` marks the ones held back.
    private var sealedDrafts: List<CoffreDrafts.Draft> = emptyList()

    /**
     * With notes present this is shown as a small sentence above the list; with notes null it
     * takes the list's place.
     */
    private var error: String? = null
    /**
     * Set only inside run(); a second save or delete tapped while one is in flight is dropped.
     */
    private var busy = false
    /**
     * Whether the key has already been asked for on this visit, so render() prompts at most once;
     * hidden() clears it so the next return prompts again.
     */
    private var asked = false
    private var shown = false   // first draw animates; redraws (after an edit or save) don't re-stagger

    // The sealed files section; its changes redraw this page while it is visible and unlocked.
    private val files = CoffreFilesSection(activity) {
        // Redraws only while the page is visible and unlocked, so a late change in the files
        // section cannot put contents back on a locked or hidden page.
        if (view.visibility == View.VISIBLE && Vault.isUnlocked()) draw()
    }.apply { onAdd = { choices() } }

    /**
     * fillViewport lets short content fill the screen; only the top is padded for the system bars.
     */
    val view = NestedScrollView(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(content)
        isFillViewport = true
        SystemBars.pad(this, top = true, bottom = false)
    }

    init {
        // Posted to the view so relock() runs on the main thread; the hook holds one page at a
        // time, so a later CoffrePage replaces it.
        CoffreSession.onRelock = { view.post { relock() } }
    }

    /** When the vault locks while this tab is open: back to the padlock, not to contents left on screen. */
    fun relock() {
        // The pending expiry check is cancelled first, then opened files and this app's clipboard
        // entries are wiped before the notes are dropped.
        view.removeCallbacks(expiry)
        CoffreFileFlow.wipeOpened(activity)
        SecureClip.clearOurs(activity)
        notes = null
        CoffreSession.tabOpen = false
        // A finishing activity gets no redraw; the wipe above still happens.
        if (activity.isFinishing) return
        // When visible, asked is set so the padlock is drawn without a new automatic prompt; when
        // not, it is cleared so the next render() prompts.
        if (view.visibility == View.VISIBLE) { asked = true; draw() } else asked = false
    }

    /** When the tab stops being the current one: the contents leave the screen, the key is asked for again on return. */
    fun hidden() {
        view.removeCallbacks(expiry)
        CoffreFileFlow.wipeOpened(activity)
        notes = null
        CoffreSession.tabOpen = false
        asked = false
    }

    /**
     * Draws first so the padlock or placeholder appears before any listing; an unconfigured app
     * stops after that draw.
     */
    fun render() {
        CoffreFileFlow.wipeOpened(activity)
        draw()
        val s = AppSettings(activity)
        if (!s.isConfigured) return
        if (Vault.isUnlocked()) reload() else if (!asked) { asked = true; unlock() }
    }

    private fun unlock() {
        VaultGate(activity).require(
            L.t(R.string.coffre_files_section_ouvrir_coffre_fort_avance),
            title = Coffre.NAME,
            subtitle = L.t(R.string.coffre_files_section_fichiers_scelles),
        ) {
            // The curtain checks the key and plays the opening steps over the window; the page lists under it.
            VaultCurtain.open(activity, activity.lifecycleScope) { draw(); reload(); warnOnce() }
        }
    }

    private fun reload() {
        val app = activity.applicationContext
        // Counted before launching and released in finally, so reading stays accurate even when
        // listing throws or the coroutine is cancelled.
        listing++
        activity.lifecycleScope.launch {
            try {
                val out = withContext(Dispatchers.IO) { CoffreFlow(app).list() }
                if (activity.isFinishing) return@launch
                apply(out)
                // The result is stored even when hidden; only the redraw waits for visibility.
                if (view.visibility == View.VISIBLE) draw()
                files.reload()
            } finally { listing-- }
        }
    }

    // Notes listings in flight; the files section counts its own.
    private var listing = 0
    /**
     * Zero only when neither the notes nor the files section has a listing in flight.
     */
    internal val reading get() = listing + files.reading

    private fun apply(out: CoffreFlow.Listing) {
        // A missing result maps to the update-needed code whatever error it carried.
        error = if (out.missing) ServerApi.UPDATE_NEEDED else out.error
        // Notes and unreadable are replaced only on success, so a failed reload keeps the last
        // good list with the error above it; a failed first listing leaves notes null and shows
        // the error alone.
        if (out.error == null) { notes = out.notes; unreadable = out.unreadable }
        sealedDrafts = out.drafts
    }

    // Shown once: what losing the key means for this zone.
    private fun warnOnce() {
        // The flag is written only from the positive button, and the dialog cannot be cancelled;
        // if the app stops before that tap, the warning returns next time.
        val p = activity.getSharedPreferences("coffre", Activity.MODE_PRIVATE)
        if (p.getBoolean("key_loss_told", false)) return
        ui.dialog(Coffre.NAME, Coffre.CARD, listOf(L.t(R.string.coffre_page_votre_cle) to listOf(Coffre.KEY_LOSS)))
            .setPositiveButton(L.t(R.string.coffre_page_jai_compris)) { _, _ -> p.edit().putBoolean("key_loss_told", true).apply()
            }.setCancelable(false).show()
    }

    private fun draw() {
        drawContent()
        activity.refreshSearch()
    }

    private fun drawContent() {
        val firstDraw = !shown
        shown = true
        // Each draw rebuilds the page from nothing; only firstDraw decides whether rows stagger
        // in.
        content.removeAllViews()
        content.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(24))
        activity.updateFab()
        content.addView(activity.tabHeader("coffre"))
        // Configured but locked: drop notes, mark the tab closed, cancel expiry and show the
        // padlock, whose tap calls unlock().
        if (AppSettings(activity).isConfigured && !Vault.isUnlocked()) {
            notes = null
            CoffreSession.tabOpen = false
            view.removeCallbacks(expiry)
            content.addView(ui.sealedGate(
                L.t(R.string.coffre_page_fichiers_scelles_enregistrements_confide),
            ) { unlock() })
            return
        }
        // From here the vault is unlocked or the app is not configured; the expiry timer runs only
        // in the first case.
        if (AppSettings(activity).isConfigured) {
            CoffreSession.tabOpen = true
            scheduleExpiry()
        }

        content.addView(ui.body(Coffre.CARD, sizeSp = 14f).apply {
            setPadding(0, ui.dp(8), ui.dp(4), 0)
        })
        RecoveryNudgeCard.view(activity, ui) { draw() }?.let { content.addView(it) }
        // Without configuration only the empty state and the confidential records section are
        // shown.
        if (!AppSettings(activity).isConfigured) {
            content.addView(ui.empty(L.t(R.string.account_page_pas_encore_lie),
                L.t(R.string.coffre_page_coffre_fort_avance_ouvert_apres)))
            confidential()
            Ui.stagger(content, firstDraw, 1)
            return
        }
        // No notes yet: error or placeholder, then confidential records; templates and lexicon
        // wait for a listing.
        val all = notes ?: run {
            content.addView(error?.let { ui.empty(L.t(R.string.coffre_page_coffre_fort_avance_indisponible), it) } ?: ui.decipheringText())
            confidential()
            return
        }
        error?.let { content.addView(ui.body(ServerApi.sentence(it), sizeSp = 12f).apply { setPadding(ui.dp(4), ui.dp(8), 0, 0) }) }

        // Drafts split on conflict; three drafts with one conflict give held 2 (plural text) and
        // parked 1 (singular text).
        val held = sealedDrafts.count { !it.conflict }
        val parked = sealedDrafts.count { it.conflict }
        if (held > 0) {
            content.addView(ui.body(
                if (held == 1) L.t(R.string.coffre_page_note_scellee_sur_ce_telephone) else L.t(R.string.coffre_page_notes_scellees_sur_ce_telephone, held),
                sizeSp = 12f,
            ).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) })
        }
        if (parked > 0) {
            content.addView(ui.body(
                if (parked == 1) L.t(R.string.coffre_page_brouillon_nest_pas_parti_version)
                else L.t(R.string.coffre_page_brouillons_ne_sont_pas_partis, parked),
                sizeSp = 12f,
            ).apply { setPadding(ui.dp(4), ui.dp(4), 0, 0) })
        }

        // A fresh listBox on every draw, so drawList, also called by the search, always fills the
        // box currently on screen.
        listBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also { content.addView(it) }
        drawList(all)
        if (unreadable > 0) {
            content.addView(ui.body(
                if (unreadable == 1) L.t(R.string.coffre_page_note_ne_souvre_pas_avec)
                else L.t(R.string.coffre_page_notes_ne_souvrent_pas_avec, unreadable),
                sizeSp = 12f,
            ).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) })
        }
        confidential()
        templates()
        lexicon()
        Ui.stagger(content, firstDraw, 1)
    }

    /**
     * Search is offered only when configured, unlocked, listed, and there is at least one note or
     * a nonzero files count; the slot reports itself active while the query is not blank.
     */
    fun searchSlot(): SearchPanel.Slot? = if (AppSettings(activity).isConfigured && Vault.isUnlocked() && notes != null
        && (notes!!.isNotEmpty() || files.count != 0))
        SearchPanel.Slot(search.view, search, 20) { query.isNotBlank() }
    else null

    /**
     * Without a listBox (nothing drawn yet) the filter has nowhere to go and returns.
     */
    private fun drawList(all: List<Coffre.Note>) {
        val box = listBox ?: return
        box.removeAllViews()
        val shown = if (query.isBlank()) all else all.filter { Coffre.matches(it, query) || it.id in found }
        // The section lays out notes and files together under the same query.
        val rows = shown.map { CoffreFilesSection.NoteRow(it.title, it.updatedAt ?: it.createdAt) { open(it) } }
        files.views(rows, query).forEach(box::addView)
    }

    private fun confidential() {
        content.addView(ui.heading(L.t(R.string.donnees_activity_enregistrements)))
        content.addView(ui.section {
            // n counts marked records; the extra argument is the plural suffix, "s" only when n is
            // above 1.
            val n = Vault.marked(activity).size
            addView(ui.row(icon = ui.seal(), iconTint = true,
                title = L.t(R.string.coffre_page_enregistrements_confidentiels),
                status = if (n == 0) L.t(R.string.coffre_page_aucun_sceau_toucher_sur_carte)
                    else L.t(R.string.coffre_page_enregistrement_hors_tout_partage, n, if (n > 1) "s" else ""),
                onClick = {
                    VaultCurtain.open(activity, activity.lifecycleScope) {
                        activity.startActivity(Intent(activity, ConfidentialActivity::class.java))
                        activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
                    }
                },
            ))
        })
    }

    private fun templates() {
        content.addView(ui.heading(L.t(R.string.coffre_page_modeles)))
        content.addView(ui.section {
            addView(ui.row(icon = ui.seal(), iconTint = true,
                title = CoffreTemplatesActivity.TITLE,
                status = L.t(R.string.coffre_page_traitements_enregistres_pour_fichiers),
                onClick = {
                    val intent = Intent(activity, CoffreTemplatesActivity::class.java)
                        .putExtra(NotesScreen.EXTRA_BACK, Coffre.NAME)
                        .putExtra("systems.belvivio.app.extra.SUBPAGE", true)
                    templatesPage.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                },
            ))
        })
    }

    /**
     * Any missing piece (data, file or template name) ends the callback; the template is applied
     * only if the vault is still unlocked on return.
     */
    private val templatesPage = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data ?: return@registerForActivityResult
        val file = data.getStringExtra(CoffreTemplatesActivity.EXTRA_FILE) ?: return@registerForActivityResult
        val name = data.getStringExtra(CoffreTemplatesActivity.EXTRA_TEMPLATE) ?: return@registerForActivityResult
        if (Vault.isUnlocked()) files.applyTemplate(file, name)
    }

    /**
     * At the deadline a locked vault relocks the page; a still-unlocked vault means the window
     * moved, so the check is posted again.
     */
    private val expiry = Runnable { if (!Vault.isUnlocked()) relock() else scheduleExpiry() }

    private fun scheduleExpiry() {
        view.removeCallbacks(expiry)
        // Only one check is ever pending; null from relockIn posts nothing. The 50 ms margin puts
        // the check after the deadline: 60000 left fires at 60050.
        CoffreSession.relockIn(Vault.unlockedUntil())?.let { view.postDelayed(expiry, it + 50) }
    }

    private fun lexicon() {
        content.addView(ui.heading(L.t(R.string.tab_pages_lexique)))
        content.addView(ui.section {
            addView(ui.row(icon = ui.seal(), iconTint = true,
                title = L.t(R.string.coffre_page_lexique_coffre_fort_avance),
                status = L.t(R.string.coffre_page_noms_appris_vos_textes_scelles),
                onClick = { NotesScreen.start(activity, CoffreLexiqueActivity::class.java, Coffre.NAME) },
            ))
        })
    }

    private fun open(n: Coffre.Note) {
        // The loader hands back the note already held paired with null, so SealedOpen fetches
        // nothing; failures become toasts and success shows the note.
        SealedOpen.open(activity as FragmentActivity, n.title.ifBlank { L.t(R.string.coffre_files_section_sans_titre) }, { n to null }, { NotesScreen.toast(activity, it) }) { show(it) }
    }

    private fun show(n: Coffre.Note) {
        // The two callback arguments are ignored, so nothing in the rendered text acts on taps.
        val body = MarkdownView.render(ui, n.markdown) { _, _ -> }
        // The body goes through SecureClip.guard before the dialog shows it.
        SecureClip.guard(body)
        ui.dialog(n.title.ifBlank { L.t(R.string.coffre_files_section_sans_titre) }, view = ScrollView(activity).apply { addView(body) })
            .setPositiveButton(L.t(R.string.device_enrol_activity_modifier)) { _, _ -> edit(n) }
            .setNeutralButton(L.t(R.string.main_activity_supprimer)) { _, _ -> confirmDelete(n) }
            .setNegativeButton(L.t(R.string.main_activity_fermer), null).show()
    }

    private fun confirmDelete(n: Coffre.Note) {
        val app = activity.applicationContext
        ui.dialog(L.t(R.string.coffre_page_supprimer_note), L.t(R.string.coffre_page_elle_quitte_coffre_fort_avance))
            .setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ ->
                run(L.t(R.string.coffre_page_supprimee)) { CoffreFlow(app).delete(n.id) }
            }.setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    /**
     * A null note means a new one; the same dialog edits an existing note.
     */
    private fun edit(n: Coffre.Note?) {
        val app = activity.applicationContext
        val title = TextInputEditText(activity).apply {
            hint = L.t(R.string.share_sheet_titre); setText(n?.title ?: ""); setSingleLine()
        }
        val body = TextInputEditText(activity).apply {
            hint = L.t(R.string.coffre_page_texte); setText(n?.markdown ?: ""); minLines = 4
        }.also { Ui.wrapping(it, 12) }
        val stack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; addView(title); addView(body)
        }
        val dlg = ui.dialog(
            if (n == null) L.t(R.string.coffre_page_nouvelle_note) else L.t(R.string.coffre_page_modifier_note),
            L.t(R.string.coffre_page_scellee_sur_ce_telephone_avant), view = stack,
        ).setPositiveButton("Ranger") { _, _ ->
            val text = body.text?.toString().orEmpty()
            // Both fields blank saves nothing and simply closes the dialog.
            if (text.isBlank() && title.text.isNullOrBlank()) return@setPositiveButton
            val now = Instant.now().toString()
            // Editing copies the note, keeping its id and other fields; only the title is trimmed,
            // the body is kept as typed.
            val note = (n?.copy(title = title.text?.toString().orEmpty().trim(), markdown = text))
                ?: Coffre.Note(Coffre.newId(), title.text?.toString().orEmpty().trim(), text, now)
            run(L.t(R.string.coffre_page_rangee_dans_coffre_fort_avance)) {
                val r = CoffreFlow(app).save(note)
                // A result kept as a local draft becomes the DRAFT marker so run() reports it
                // apart from success and errors.
                if (r.draft) DRAFT else r.error
            }
        }.setNegativeButton(L.t(R.string.main_activity_annuler), null)
        // The keyboard opens on the body when editing and on the title for a new note.
        Keyboard.show(dlg, if (n != null) body else title)
    }

    private fun run(done: String, work: () -> String?) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        activity.lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { work() }
            // busy clears before the outcome is shown, so the next action is accepted as soon as
            // the work returns.
            busy = false
            when {
                // A real error shows a dialog and skips the reload; DRAFT and null both count as
                // done.
                err != null && err != DRAFT -> ui.dialog(L.t(R.string.coffre_files_section_pas_fait), ServerApi.sentence(err))
                    .setPositiveButton(android.R.string.ok, null).show()
                else -> {
                    NotesScreen.done(activity, if (err == DRAFT) L.t(R.string.coffre_page_scellee_sur_ce_telephone_rangee) else done)
                    reload()
                }
            }
        }
    }

    /**
     * Adding only needs configuration; add() deals with a locked vault itself.
     */
    fun canAdd() = AppSettings(activity).isConfigured

    fun add() {
        if (!canAdd()) return
        if (Vault.isUnlocked()) { choices(); return }
        // Locked: the key is asked for first, then the page is drawn, listed, and the choices
        // open.
        VaultGate(activity).require(
            L.t(R.string.coffre_files_section_ouvrir_coffre_fort_avance),
            title = Coffre.NAME,
            subtitle = L.t(R.string.coffre_files_section_fichiers_scelles),
        ) { draw(); reload(); choices() }
    }

    private fun choices() {
        activity.choiceSheet(ADD_LABEL, listOf(
            MainActivity.Choice(R.drawable.ic_meta_import, CoffreFiles.ADD, L.t(R.string.coffre_page_scelle_sur_ce_telephone)) { pickFile() },
            MainActivity.Choice(R.drawable.ic_nav_notes, L.t(R.string.coffre_page_nouvelle_note), L.t(R.string.coffre_page_scellee_sur_ce_telephone)) { edit(null) },
        ))
    }

    /**
     * A cancelled picker returns null and is ignored.
     */
    private val picker = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) picked(uri)
    }

    private fun pickFile() {
        // Launching throws when no app can pick documents; that becomes a toast.
        try { picker.launch(CoffreFiles.PICKER_TYPES) }
        catch (e: Throwable) { NotesScreen.toast(activity, L.t(R.string.main_activity_aucune_application_fichiers_sur_ce)) }
    }

    private fun picked(uri: Uri) {
        val cr = activity.contentResolver
        // Name and size as the provider reports them; either may be missing.
        var name: String? = null
        var size: Long? = null
        // Failures in the provider query are swallowed, leaving name and size null.
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) { name = c.getString(0); size = if (c.isNull(1)) null else c.getLong(1) }
            }
        }
        // Fallback chain: provider name, then the last path segment after its last slash, then a
        // generic label; a segment "primary:Docs/a.pdf" gives "a.pdf".
        val file = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: L.t(R.string.base_activity_fichier)
        // The MIME type and size, either possibly null, go to CoffreFiles.check; a refusal shows
        // its reason, an accepted file is delivered with the type the check returned.
        when (val verdict = CoffreFiles.check(file, cr.getType(uri), size)) {
            is CoffreFiles.Check.Refused -> ui.dialog(L.t(R.string.coffre_files_section_fichier_non_ajoute), verdict.reason)
                .setPositiveButton(android.R.string.ok, null).show()
            is CoffreFiles.Check.Ok -> explainFiles { files.deliver(uri, verdict.type, file) }
        }
    }

    // Explains sealed files until the user ticks the skip box; the recovery reminder joins it while no recovery is in place.
    private fun explainFiles(then: () -> Unit) {
        val p = activity.getSharedPreferences("coffre", Activity.MODE_PRIVATE)
        // Once the skip box has been ticked, the file goes straight through.
        if (p.getBoolean(FILES_TOLD, false)) { then(); return }
        val keep = ui.skipBox()
        // The reminder appears when no audio recovery is saved and fewer than two devices are in
        // the recovery kit, null counting as none: recoverySaved false with 1 device shows it, 2
        // devices does not.
        val noKit = !AudioKeyVault(activity).recoverySaved &&
            (RecoveryKitStore.devices(activity) ?: 0) < 2
        val warning = if (noKit) ui.body(RECOVERY_REMINDER, sizeSp = 13f)
            .apply { setPadding(0, 0, 0, ui.dp(4)) } else null
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            warning?.let(::addView)
            addView(keep)
        }
        // Confirming stores the skip flag only if ticked and then delivers; cancelling drops the
        // picked file.
        ui.dialog(Coffre.NAME, FILES_LEAD, view = box)
            .setPositiveButton(ADD_LABEL) { _, _ -> if (keep.isChecked) p.edit().putBoolean(FILES_TOLD, true).apply(); then() }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    companion object {
        /**
         * These strings are getters, so L.t is called on each read.
         */
        val ADD_LABEL: String get() = L.t(R.string.coffre_page_ajouter_coffre_fort_avance)
        private const val DRAFT = "\u0000draft" // marks a note kept as a draft on this phone, not an error
        /**
         * Kept in the same "coffre" preferences as the key-loss flag.
         */
        private const val FILES_TOLD = "files_told"
        val FILES_LEAD: String get() = L.t(R.string.coffre_page_chiffre_sur_ce_telephone_avec)
        val RECOVERY_REMINDER: String get() = L.t(R.string.coffre_page_personne_dautre_ne_peut_dechiffrer) +
            L.t(R.string.coffre_page_prevoyez_quoi_recuperer_votre_compte)
    }
}
