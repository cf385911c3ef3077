/*
 * Shows the vault's saved templates and lets the user apply one to a file, rename it or delete it.
 * Data is only fetched while the vault is unlocked: onResume and pull-to-refresh call load, which
 * reads the templates and the file list off the main thread, stores them in the activity's fields
 * and calls render. Rename and delete both go through change, which edits the shared sync list at
 * once, runs the server call in the background, then keeps or undoes the edit. Choosing a target
 * file returns the file and template ids as the activity result and closes the screen.
 */
package systems.belvivio.app.notes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.sealedGate
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.VaultGate

/**
 * Lists the vault's saved templates and lets the user apply, rename or
 * delete them.
 */
class CoffreTemplatesActivity : NotesScreen() {
    override val refreshes get() = true

    /** Optimistic state of the template list. */
    private var sync: Optimistic<List<CoffreTemplates.Template>>? = null
    /**
     * Stays null until the first load that returns a list creates sync.
     */
    private val templates get() = sync?.value
    /**
     * Set by each load; when no list is held, render shows the update-needed message instead of
     * the generic one.
     */
    private var missing = false
    private var error: String? = null
    /**
     * Count from the last load of templates that could not be read, shown as a note below the
     * list.
     */
    private var unreadable = 0
    /**
     * False until the first load finishes, so render shows a spinner instead of an empty state.
     */
    private var loaded = false

    // Files a template can be applied to, with their display names, from
    // the last load.
    private var targets: List<Pair<CoffreFiles.Row, String>> = emptyList()

    /**
     * Only draws the page; data is fetched in onResume, which runs after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    override fun onResume() {
        super.onResume()
        // When locked, render shows the unlock gate and nothing is fetched.
        if (Vault.isUnlocked()) load() else render()
    }

    // Pull-to-refresh path.
    override fun reload(done: (String?) -> Unit) {
        // A locked vault ends the refresh at once with no error.
        if (Vault.isUnlocked()) load(done) else done(null)
    }

    private fun load(done: ((String?) -> Unit)? = null) {
        val app = applicationContext
        // The stamp is taken before the fetch and handed to confirm with the result; before any
        // list exists it is 0 and unused.
        val generation = sync?.stamp() ?: 0L
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                CoffreFileFlow(app).templates()
            }
            // The file list only feeds the picker; a failure to list it
            // leaves the current targets as they were.
            val files = withContext(Dispatchers.IO) {
                // An exception while listing becomes null, so targets keep their last value.
                runCatching {
                    CoffreFileFlow(app).list()
                }.getOrNull()
            }
            // These flags are set even when the load failed, so render can explain why the list is
            // missing.
            loaded = true
            error = result.error
            unreadable = result.unreadable
            // A failed load leaves the current list in place.
            result.list?.let { s ->
                val scoped = sync
                // The first list creates the Optimistic holder; later lists go through confirm
                // with the stamp taken before the fetch.
                if (scoped != null) scoped.confirm(s, generation) else sync = Optimistic(s)
            }
            missing = result.missing
            // Only files whose extension passes extractable become targets; a missing name falls
            // back to the unreadable-name label.
            files?.let { listing ->
                targets = (listing.listing?.files ?: emptyList())
                    .filter { CoffreFiles.extractable(it.ext) }
                    .map { it to (listing.names[it.id]
                        ?: L.t(R.string.coffre_files_section_nom_illisible_sur_ce_telephone)) }
            }
            render()
            val scoped = sync
            // The error goes to the refresh callback only when this load failed but an earlier
            // list is still shown; a first load that fails passes null, and render shows the error
            // on the page instead.
            done?.invoke(if (result.error != null && result.list == null && scoped != null) result.error else null)
        }
    }

    fun render() {
        val back = intent.getStringExtra(EXTRA_BACK) ?: Coffre.NAME
        // The returned view is where the entrance animation starts at the end.
        val top = header(back, Coffre.NAME, TITLE)

        if (!Vault.isUnlocked()) {
            content.addView(ui.sealedGate(L.t(R.string.coffre_page_traitements_enregistres_pour_fichiers)) {
                VaultGate(this).require(L.t(R.string.coffre_files_section_ouvrir_coffre_fort_avance),
                    false, Coffre.NAME, TITLE) {
                    // With no unlock in progress the page is redrawn and loaded at once; otherwise
                    // the key is checked first.
                    val awaiting = SealedGate.unlocking(content)
                    if (awaiting == null) {
                        render()
                        load()
                    } else {
                        lifecycleScope.launch {
                            val ready = withContext(Dispatchers.IO) {
                                // A thrown check counts as a failed check.
                                runCatching { SealedGate.checkKey(applicationContext) }
                                    .getOrDefault(false)
                            }
                            // Nothing is drawn or loaded once the activity is closing.
                            if (isFinishing) return@launch
                            // The gate gets KEY_VERIFIED only when the check passed; render and
                            // load run in its completion callback.
                            awaiting.done(if (ready) SealWords.KEY_VERIFIED else null) {
                                render()
                                load()
                            }
                        }
                    }
                }
            }.apply { minimumHeight = ui.dp(320) })
            return
        }

        intro(INTRO)
        val list = templates
        when {
            // Nothing to show yet: a spinner before the first load, else
            // why the list is unavailable.
            list == null -> {
                // Before the first load a spinner; after it, missing takes priority over the
                // stored error, which falls back to a retry hint.
                content.addView(if (!loaded) waiting(SealWords.DECIPHERING) else when {
                    missing -> ui.empty(TITLE, ServerApi.UPDATE_NEEDED)
                    else -> ui.empty(
                        L.t(R.string.template_sheet_modeles_indisponibles),
                        error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
                })
                return
            }
            else -> {
                // The empty message appears only when there are neither readable nor unreadable
                // templates; with two unreadable and none readable, only the unreadable note is
                // shown.
                if (list.isEmpty() && unreadable == 0) content.addView(ui.empty(
                    L.t(R.string.template_sheet_aucun_modele),
                    L.t(R.string.coffre_templates_activit_traitements_enregistres_depuis_menu_dun)))
                if (list.isNotEmpty()) {
                    content.addView(ui.section {
                        list.forEachIndexed { index, template ->
                            if (index > 0) addView(ui.divider())
                            // Pending while the optimistic change or a running
                            // task holds the template's key.
                            val pending = sync?.pending(key(template)) == true
                                || Pending.running(key(template))
                            addView(ui.row(
                                label = template.name,
                                detail = if (pending) "En cours" else CoffreTemplates.detail(template),
                                enabled = !pending,
                            ) { if (!pending) actions(template) }.also { row ->
                                if (pending) Pending.mark(row)
                            })
                        }
                    })
                }
                // One template uses the singular string; more pass the count to the plural one.
                val readable = unreadable
                if (readable > 0) content.addView(ui.body(
                    if (readable == 1) L.t(R.string.coffre_templates_activit_modele_ne_souvre_pas_avec)
                    else L.t(R.string.coffre_templates_activit_modeles_ne_souvrent_pas_avec, readable),
                    top = 12
                ).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) })
                // A load error is also shown under a list kept from an earlier load.
                error?.let { failure -> content.addView(ui.body(ServerApi.sentence(failure),
                    top = 12).apply {
                    setPadding(ui.dp(4), ui.dp(12), 0, 0)
                }) }
                content.addView(ui.body(Coffre.CARD, top = 12).apply {
                    setPadding(ui.dp(4), ui.dp(12), ui.dp(4), 0)
                })
            }
        }
        Ui.stagger(content, top, 2)
    }

    /**
     * The same key is used for the sync entry and the Pending lookup, so both mark the same row.
     */
    private fun key(template: CoffreTemplates.Template) = "vault-template:${template.id}"

    /**
     * Applying is disabled when the last load found no text or table file.
     */
    private fun actions(template: CoffreTemplates.Template) = sheet(
        template.name, CoffreTemplates.detail(template),
    ) { dialog ->
        addView(ui.row(L.t(R.string.coffre_templates_activit_appliquer_fichier),
            if (targets.isEmpty()) L.t(R.string.coffre_templates_activit_aucun_fichier_texte_ou_tableau)
            else L.t(R.string.coffre_templates_activit_version_relire_avant_tout_partage),
            enabled = targets.isNotEmpty(),
            action = targets.isNotEmpty()) {
            dialog.dismiss()
            pickFile(template)
        })
        addView(ui.divider())
        addView(ui.row(L.t(R.string.conclave_activity_renommer), null, enabled = true) {
            dialog.dismiss()
            rename(template)
        })
        addView(ui.divider())
        addView(ui.row(L.t(R.string.main_activity_supprimer),
            L.t(R.string.coffre_templates_activit_versions_deja_faites_restent)) {
            dialog.dismiss()
            confirmDelete(template)
        })
    }

    /**
     * One row per target, with its extension upper-cased as the detail.
     */
    private fun pickFile(template: CoffreTemplates.Template) = sheet(
        L.t(R.string.coffre_templates_activit_appliquer, template.name),
        L.t(R.string.coffre_templates_activit_fichiers_dont_texte_se_lit),
    ) { dialog ->
        targets.forEachIndexed { index, (row, name) ->
            if (index > 0) addView(ui.divider())
            addView(ui.row(name, row.ext.uppercase(), enabled = true) {
                dialog.dismiss()
                // Hands the chosen file and template back to the caller.
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra(EXTRA_FILE, row.id)
                    .putExtra(EXTRA_TEMPLATE, template.id))
                finish()
            })
        }
    }

    private fun rename(template: CoffreTemplates.Template) {
        val name = TextInputEditText(this)
        Ui.wrapping(name)
        // Names are capped at 80 characters while typing.
        name.filters = arrayOf(InputFilter.LengthFilter(80))
        name.setText(template.name)
        name.setSelection(template.name.length)
        val input = TextInputLayout(this).apply { addView(name) }
        Ui.placeholder(name, L.t(R.string.coffre_files_section_nom_modele))
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), 0)
            addView(input)
        }
        val builder = ui.dialog(L.t(R.string.conclave_activity_renommer), view = form)
            .setNegativeButton(L.t(R.string.main_activity_annuler), null)
            .setPositiveButton(L.t(R.string.conclave_activity_renommer)) { _, _ ->
                val next = name.text?.toString().orEmpty().trim()
                // An unchanged or emptied name is a no-op, not a save.
                if (next.isNotEmpty() && next != template.name) change(template,
                    L.t(R.string.gestion_activity_garde_son_nom, template.name),
                    during = { all -> all.map { if (it.id == template.id) it.copy(name = next) else it } }
                ) { CoffreFileFlow(it).renameTemplate(template, next) }
            }
        Keyboard.show(builder, name)
    }

    private fun confirmDelete(template: CoffreTemplates.Template) {
        ui.dialog(L.t(R.string.coffre_templates_activit_supprimer_modele),
            L.t(R.string.coffre_templates_activit_quitte_mes_modeles_versions_faites, template.name))
            .setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ ->
                change(template,
                    L.t(R.string.coffre_templates_activit_na_pas_ete_supprime, template.name),
                    during = { all -> all.filterNot { it.id == template.id } }
                ) { CoffreFileFlow(it).deleteTemplate(template).let { (code, message) ->
                    Triple(code, null as CoffreTemplates.Template?, message)
                } }
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null)
            .show()
    }

    /**
     * Applies [during] to the list at once, runs [work] off the main thread,
     * then confirms the change or rolls it back with a notice.
     */
    private fun change(
        template: CoffreTemplates.Template,
        failureNotice: String,
        during: (List<CoffreTemplates.Template>) -> List<CoffreTemplates.Template>,
        work: (android.content.Context) -> Triple<Int, CoffreTemplates.Template?, String?>,
    ) {
        // Before any list is loaded, and whenever start refuses the edit, nothing happens and no
        // request is sent.
        val scoped = sync ?: return
        if (!scoped.start(key(template), during)) return
        // Redrawn at once so the edited list and the pending row show while the call runs.
        render()
        val app = applicationContext
        lifecycleScope.launch {
            val (code, saved, failure) = withContext(Dispatchers.IO) { work(app) }
            // Any 2xx code counts as success, so 200 and 204 both keep the edit.
            if (code in 200..299) {
                scoped.succeeded(key(template))
                // A returned row replaces its copy in the list; a delete
                // returns none.
                saved?.let { scoped.confirm(scoped.value.map { row -> if (row.id == it.id) it else row }) }
            } else {
                scoped.failed(key(template))
                // The notice joins the action's failure text with the server message, or with an
                // unreachable-server text when there is none.
                Notice.failed(app,
                    "$failureNotice\n${ServerApi.sentence(failure
                        ?: L.t(R.string.direct_mode_conclave_injoignable))}")
            }
            // A conflict reloads the list from the server.
            if (code == 409) load()
            // Redrawn unless the activity is closing, so the pending mark is cleared.
            if (!isFinishing) render()
        }
    }

    companion object {
        /**
         * Getters resolve the string through L.t on every access rather than caching it.
         */
        val TITLE get() = L.t(R.string.coffre_templates_activit_mes_modeles)
        val INTRO get() = L.t(R.string.coffre_templates_activit_traitements_enregistres_pour_versions_fi)
        /**
         * The result extra keys are read from string resources, so caller and this screen share
         * them only through these getters.
         */
        val EXTRA_FILE get() = L.t(R.string.coffre_templates_activit_systems_belvivio_app_notes_template)
        val EXTRA_TEMPLATE get() = L.t(R.string.coffre_templates_activit_systems_belvivio_app_notes_template_2)
    }
}
