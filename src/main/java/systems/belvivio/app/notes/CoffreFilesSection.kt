/*
 * The sealed-files block of CoffrePage: it lists the vault's files beside its notes, seals a picked
 * file and shows its progress while the upload runs in the background, and gives each file its
 * sheet: open or export the raw copy or a version, make a pseudonymised or anonymised version
 * (asked of the conclave, reviewed here with the mask tool, sealed again), apply a saved template
 * or a custom instruction, delete. Work runs through CoffreFileFlow on the IO dispatcher; every
 * change calls onChange so the page redraws.
 */
package systems.belvivio.app.notes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.SheenBar
import systems.belvivio.app.ui.Ui

class CoffreFilesSection(val activity: MainActivity, private val onChange: () -> Unit) {
    /** A sealed note as the page hands it over, to be listed with the files. */
    data class NoteRow(val title: String, val updatedAt: String?, val onClick: () -> Unit)

    var onAdd: (() -> Unit)? = null
    val app: Context = activity.applicationContext
    internal val ui: Ui = activity.ui

    private var listings = 0
    /** Listings in flight. */
    val reading: Int get() = listings
    private var files: CoffreFileFlow.Files? = null
    var templates: CoffreFileFlow.Templates? = null

    /** Files listed and files still on their way. */
    val count: Int get() = (files?.listing?.files?.size ?: 0) + (files?.pending?.count { !it.refused } ?: 0) + sealing.size

    /** Sealing progress by file name, while a picked file is encrypted here. */
    val sealing = mutableMapOf<String, Float>()
    val bars = mutableMapOf<String, SheenBar>()
    val pcts = mutableMapOf<String, TextView>()

    init {
        // Held weakly: MainActivity builds its vault page as it is created, and the flow's
        // listeners outlive every screen.
        val section = WeakReference(this)
        CoffreFileFlow.listen { section.get()?.run { activity.runOnUiThread { if (!activity.isFinishing) reload() } } }
    }

    fun reload() {
        listings++
        activity.lifecycleScope.launch {
            try {
                files = withContext(Dispatchers.IO) { loadFiles() }
                onChange()
            } finally { listings-- }
        }
    }

    private fun name(r: CoffreFiles.Row) =
        files?.names?.get(r.id) ?: L.t(R.string.coffre_files_section_nom_illisible_sur_ce_telephone)

    /** The notes and files under [query], newest first, then the add row. */
    fun views(rows: List<NoteRow>, query: String): List<View> {
        val q = query.trim()
        val listed = files?.listing?.files.orEmpty().filter { q.isEmpty() || Notes.fold(name(it)).contains(Notes.fold(q)) }
        val all = rows.map { it.updatedAt to noteView(it) } + listed.map { it.updatedAt to fileView(it) }
        val out = ArrayList<View>()
        out += ui.heading(Coffre.NAME)
        val section = ui.section {
            all.sortedWith(compareByDescending<Pair<String?, View>> { it.first ?: "" }).forEachIndexed { i, (_, v) ->
                if (i > 0) addView(ui.divider())
                addView(v)
            }
            (sealing.keys + files?.pending.orEmpty().filter { !it.refused }.map { it.file }).forEach { key ->
                if (childCount > 0) addView(ui.divider())
                addView(progressRow(key))
            }
            files?.pending.orEmpty().filter { it.refused }.forEach { job ->
                if (childCount > 0) addView(ui.divider())
                addView(ui.row(L.t(R.string.coffre_files_section_fichier_non_ajoute), job.reason))
            }
            if (childCount > 0) addView(ui.divider())
            addView(ui.row(CoffrePage.ADD_LABEL, chevron = true) { onAdd?.invoke() })
        }
        out += section
        files?.error?.let { out += ui.body(ServerApi.sentence(if (files?.missing == true) ServerApi.UPDATE_NEEDED else it), size = 12f) }
        return out
    }

    private fun noteView(n: NoteRow): View =
        ui.row(n.title.ifBlank { L.t(R.string.coffre_files_section_sans_titre) }, n.updatedAt?.let { Notes.time(it) }?.let { Notes.ago(it, System.currentTimeMillis()) }, chevron = true) { n.onClick() }

    private fun fileView(r: CoffreFiles.Row): View =
        ui.row(name(r), CoffreFiles.tags(r).joinToString(" · ") { it.text }, chevron = true) { actions(r) }

    /** A file being sealed ("seal:<name>") or sent (its id), with its bar. */
    private fun progressRow(key: String): View {
        val tag = if (key in sealing) "seal:$key" else "send:$key"
        val pct = ui.body("", size = 12f)
        val bar = SheenBar(activity)
        bars[tag] = bar; pcts[tag] = pct
        bar.set(sealing[key] ?: files?.pending?.firstOrNull { it.file == key }?.fraction ?: 0f, tag, pct)
        return ui.column().apply {
            addView(ui.row(if (key in sealing) key else L.t(R.string.lier_ordinateur_activity_envoi_cours), clickable = false))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(4)))
            addView(pct)
        }
    }

    /** Seals a picked file; the upload then goes on in the background. */
    fun deliver(uri: Uri, type: CoffreFiles.Type, name: String) {
        sealing[name] = 0f
        onChange()
        activity.lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) { sendFile(uri, type, name) }
            sealing.remove(name)
            if (sent is CoffreFiles.Sent.Refused) fail(sent.reason)
            else NotesScreen.done(activity, L.t(R.string.coffre_page_scellee_sur_ce_telephone))
            reload()
        }
    }

    fun fail(message: String) {
        ui.dialog(L.t(R.string.coffre_files_section_pas_fait), ServerApi.sentence(message))
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun sheet(title: String, rows: List<Pair<String, () -> Unit>>) {
        var dialog: androidx.appcompat.app.AlertDialog? = null
        val box = ui.column()
        rows.forEachIndexed { i, (label, action) ->
            if (i > 0) box.addView(ui.divider())
            box.addView(ui.row(label) { dialog?.dismiss(); action() })
        }
        dialog = ui.dialog(title, view = box).setNegativeButton(L.t(R.string.main_activity_fermer), null).show()
    }

    private fun actions(r: CoffreFiles.Row) {
        val name = name(r)
        val rows = ArrayList<Pair<String, () -> Unit>>()
        CoffreFiles.openChoices(r).forEach { k ->
            rows += "${L.t(R.string.coffre_files_section_ouvrir)} · ${k.label}" to { open(r, k, name, export = false) }
            rows += "${L.t(R.string.coffre_files_section_exporter)} · ${k.label}" to { open(r, k, name, export = true) }
        }
        if (CoffreFiles.extractable(r.ext)) {
            listOf(CoffreFiles.Kind.PSEUDONYMISED, CoffreFiles.Kind.ANONYMISED).forEach { k ->
                rows += "${L.t(R.string.coffre_files_section_faire_version)} ${k.adjective}" to { makeVersion(r, k, name) }
            }
            rows += L.t(R.string.coffre_files_section_traitement_personnalise) to { custom(r) }
        }
        CoffreFiles.givable(r).forEach { k ->
            rows += "${L.t(R.string.coffre_files_section_donner_assistant)} · ${k.label}" to { give(r, k, name) }
        }
        rows += L.t(R.string.main_activity_supprimer) to {
            ui.dialog(L.t(R.string.main_activity_supprimer), name)
                .setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ -> activity.lifecycleScope.launch { finishDelete(r) } }
                .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
        }
        sheet(name, rows)
    }

    /** Gives a reviewed version to one of the active assistants, for a duration the assistants screen offers. */
    private fun give(r: CoffreFiles.Row, kind: CoffreFiles.Kind, name: String) {
        activity.lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) { CoffreFilesSectionGiveFound(this@CoffreFilesSection).found() }
            val screen = found.value ?: return@launch fail(found.error ?: L.t(R.string.membres_api_reponse_serveur_illisible))
            val choix = screen.reglages.choix
            sheet(name, CoffreFiles.activeAssistants(screen.assistants).map { (id, nom) -> nom to {
                ui.dialog(L.t(R.string.coffre_files_section_duree)).setItems(choix.map { Assistants.dureeLabel(it) }.toTypedArray()) { _, i ->
                    activity.lifecycleScope.launch { CoffreFilesSectionGiveSheet(this@CoffreFilesSection, r, kind, id, choix[i] * 86_400, name).giveAndReport() }
                }.show()
            } })
        }
    }

    private fun open(r: CoffreFiles.Row, kind: CoffreFiles.Kind, name: String, export: Boolean) {
        activity.lifecycleScope.launch {
            val (file, error) = withContext(Dispatchers.IO) { CoffreFileFlow(app).open(r, kind, name, names = !export) }
            if (file == null) { fail(error ?: L.t(R.string.server_api_fichier_illisible)); return@launch }
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
            val type = if (kind == CoffreFiles.Kind.RAW) r.mime else CoffreFiles.versionMime(r.ext)
            val intent = if (export) Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), name)
            else Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { activity.startActivity(intent) }
            catch (_: ActivityNotFoundException) { NotesScreen.toast(activity, L.t(R.string.coffre_files_section_aucune_application_pour_ouvrir_ce)) }
        }
    }

    /** The text of the raw copy, read on this phone. */
    private suspend fun text(r: CoffreFiles.Row): Pair<String?, String?> = withContext(Dispatchers.IO) {
        val (bytes, error) = CoffreFileFlow(app).plain(r, CoffreFiles.Kind.RAW)
        bytes?.let { CoffreFiles.text(it) } to error
    }

    private fun makeVersion(r: CoffreFiles.Row, kind: CoffreFiles.Kind, name: String) {
        activity.lifecycleScope.launch {
            val (text, error) = text(r)
            if (text == null) { fail(error ?: L.t(R.string.server_api_fichier_illisible)); return@launch }
            val (made, err) = withContext(Dispatchers.IO) { CoffreFileFlow(app).ask(r, kind, text, name) }
            if (made == null) fail(err ?: L.t(R.string.coffre_files_section_demande_illisible)) else review(r, made)
        }
    }

    /** Applies the template [templateName] (its id) to the file [fileId]. */
    fun applyTemplate(fileId: String, templateName: String) {
        activity.lifecycleScope.launch {
            val listed = files ?: withContext(Dispatchers.IO) { loadFiles() }.also { files = it }
            val r = listed.listing?.files?.firstOrNull { it.id == fileId } ?: return@launch fail(L.t(R.string.server_api_fichier_illisible))
            val t = (templates ?: withContext(Dispatchers.IO) { loadTemplates() }.also { templates = it })
                .list?.firstOrNull { it.id == templateName || it.name == templateName }
                ?: return@launch fail(L.t(R.string.template_sheet_modeles_indisponibles))
            val (text, error) = text(r)
            if (text == null) return@launch fail(error ?: L.t(R.string.server_api_fichier_illisible))
            val (made, err) = withContext(Dispatchers.IO) { CoffreFileFlow(app).apply(text, t.rules, t.kind, t.id, name(r)) }
            if (made == null) fail(err ?: L.t(R.string.coffre_files_section_demande_illisible)) else review(r, made)
        }
    }

    /** The version to review: masks can be added by selecting text, then it is sealed and sent. */
    internal fun review(r: CoffreFiles.Row, made: CoffreFiles.Made) {
        val field = TextInputEditText(activity).apply { setText(made.text); minLines = 6 }
        field.customSelectionActionModeCallback = EditActionCallback(field, this)
        val box = ui.column().apply {
            addView(ui.body(CoffreFiles.statusLine(made.kind, false), size = 12f))
            made.columns.flatten().forEach { addView(ui.body(it.line, size = 12f)) }
            addView(field)
        }
        fun save(verified: Boolean) {
            val text = field.text?.toString().orEmpty()
            val edited = made.copy(text = text, edited = made.edited || text != made.text)
            activity.lifecycleScope.launch {
                val keys = files?.listing?.keys
                val err = withContext(Dispatchers.IO) { CoffreFileFlow(app).saveVersion(r, edited, verified, keys) }
                if (err != null) fail(err) else NotesScreen.done(activity, CoffreFiles.statusLine(made.kind, verified))
                reload()
            }
        }
        ui.dialog(made.kind.label, view = box)
            .setPositiveButton(L.t(R.string.coffre_files_relue_3)) { _, _ -> save(true) }
            .setNeutralButton(CoffreFiles.TO_REVIEW) { _, _ -> save(false) }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    /** A custom instruction: read by the conclave as the user types, then applied or kept as a template. */
    private fun custom(r: CoffreFiles.Row) {
        activity.lifecycleScope.launch {
            val (text, error) = text(r)
            if (text == null) return@launch fail(error ?: L.t(R.string.server_api_fichier_illisible))
            val columns = CoffreTemplates.columns(text, r.ext)
            val field = TextInputEditText(activity).apply { Ui.placeholder(this, CoffreTemplates.HINT) }
            val understood = ui.column()
            val line = RunningLine(activity).apply { visibility = View.INVISIBLE }
            val reading = Ref.ObjectRef<CoffreTemplates.Reading?>()
            val readFor = Ref.ObjectRef<String?>()
            val applyButton = ui.primary(L.t(R.string.coffre_files_section_appliquer)) {}
            val saveButton = ui.ghost(L.t(R.string.coffre_files_section_enregistrer_comme_modele)) {}
            val handler = Handler(Looper.getMainLooper())
            val ask = Runnable {
                val words = field.text?.toString().orEmpty().trim()
                if (words.isEmpty()) return@Runnable
                line.visibility = View.VISIBLE
                activity.lifecycleScope.launch { askCustomSheet(words, field, line, reading, understood, readFor, columns, applyButton, saveButton, r) }
            }
            field.addTextChangedListener(CoffreFilesSectionCustomSheetWatcher(handler, ask, understood, applyButton, saveButton,
                this@CoffreFilesSection, reading, readFor, field, r))
            val box = ui.column().apply {
                addView(field); addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)))
                addView(understood); addView(ui.buttons(applyButton, saveButton))
            }
            showCustomSheet(understood, applyButton, saveButton, this@CoffreFilesSection, reading, readFor, field, r)
            val dialog = ui.dialog(L.t(R.string.coffre_files_section_traitement_personnalise), view = box)
                .setNegativeButton(L.t(R.string.main_activity_fermer), null).show()
            applyButton.setOnClickListener {
                val got = reading.element ?: return@setOnClickListener
                dialog.dismiss()
                activity.lifecycleScope.launch {
                    val (made, err) = withContext(Dispatchers.IO) { CoffreFileFlow(app).apply(text, got.rules, got.kind, null, name(r)) }
                    if (made == null) fail(err ?: L.t(R.string.coffre_files_section_demande_illisible)) else review(r, made)
                }
            }
            saveButton.setOnClickListener {
                val got = reading.element ?: return@setOnClickListener
                val words = readFor.element ?: return@setOnClickListener
                activity.lifecycleScope.launch {
                    val title = Templates.nameFrom(words, templates?.list.orEmpty().map { it.name })
                    val (t, err) = withContext(Dispatchers.IO) { CoffreFileFlow(app).saveTemplate(title, words, got.rules, got.kind) }
                    if (err != null) fail(err) else {
                        NotesScreen.done(activity, L.t(R.string.coffre_files_section_modele_enregistre, t.name))
                        templates = templates?.copy(list = listOf(t) + (templates?.list ?: emptyList()).filter { it.id != t.id })
                    }
                }
            }
        }
    }
}

/** Draws what the conclave understood of the instruction; apply and save wait for a reading of the current text. */
internal fun showCustomSheet(
    understood: LinearLayout,
    applyButton: MaterialButton,
    saveButton: MaterialButton,
    section: CoffreFilesSection,
    reading: Ref.ObjectRef<CoffreTemplates.Reading?>,
    readFor: Ref.ObjectRef<String?>,
    field: TextInputEditText,
    r: CoffreFiles.Row,
) {
    val ui = section.ui
    understood.removeAllViews()
    val got = reading.element
    val current = got != null && readFor.element == field.text?.toString().orEmpty().trim()
    applyButton.isEnabled = current
    saveButton.isEnabled = current
    if (got == null) {
        understood.addView(ui.body(CoffreTemplates.HINT, size = 12f))
        return
    }
    got.kind?.let { understood.addView(ui.body(CoffreFiles.statusLine(it, false), size = 12f)) }
    got.summary.forEach { understood.addView(ui.body("•  $it", size = 13f)) }
    got.unknown.forEach { understood.addView(ui.body("?  $it", size = 13f)) }
    if (!current) understood.alpha = 0.5f else understood.alpha = 1f
}
