/*
 * The lexicon of a base or of a shared space: its names and instructions by section, who changed
 * it last, its proposals and its versions. An editor adds and removes lines (the whole text is
 * saved), forgets what was learned, decides proposals and restores a version; anyone else may
 * propose a line. EXTRA_RUBRIQUE narrows the page to one section, EXTRA_FOCUS marks one line.
 */
package systems.belvivio.app.notes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.ConclaveMemory
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui

class LexiqueActivity : NotesScreen() {
    override val refreshes get() = true

    private lateinit var base: String
    private var state: Lexique.State? = null
    private var error: String? = null
    private var missing = false
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        base = intent.getStringExtra(EXTRA_BASE).orEmpty()
        render()
        load()
    }

    override fun reload(done: (String?) -> Unit) = load(done)

    private fun load(done: ((String?) -> Unit)? = null) {
        notes({ it.lexicon(base) }) { r ->
            loaded = true
            r.value?.let { state = it }
            error = r.error
            missing = r.missing
            render()
            done?.invoke(r.error.takeIf { state != null })
        }
    }

    private val rubrique get() = intent.getStringExtra(EXTRA_RUBRIQUE)

    private fun render() {
        val s = state
        val title = intent.getStringExtra(EXTRA_TITLE) ?: L.t(R.string.tab_pages_lexique)
        val animate = header(intent.getStringExtra(EXTRA_BACK) ?: Notes.PLACE, s?.name?.ifBlank { null } ?: Notes.ONE, title)
        if (s == null) {
            content.addView(when {
                !loaded -> waiting(L.t(R.string.lexique_activity_recuperation_lexique))
                missing -> ui.empty(title, ServerApi.UPDATE_NEEDED)
                else -> ui.empty(title, error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
            })
            return
        }
        intro(listOf(L.t(R.string.lexique_activity_noms_consignes_lus_par_transcriptions), Lexique.detail(s)).joinToString(" · "))
        val scope = s.scope
        val by = listOfNotNull(scope.updatedAt?.let { Notes.time(it) }?.let { Notes.ago(it, System.currentTimeMillis()) }, scope.byName)
        if (by.isNotEmpty()) content.addView(ui.body(L.t(R.string.lexique_activity_modifie_par, by.joinToString(" · ")), size = 13f))
        if (scope.queued) content.addView(ui.body(L.t(R.string.lexique_activity_mise_jour_prevue), size = 13f))
        if (!s.canEdit) content.addView(ui.body(L.t(R.string.lexique_activity_lecture_seule), size = 13f))

        val wanted = rubrique?.let { Lexique.label(it) }
        val sections = Lexique.sections(s.text).filter { wanted == null || it.title.equals(wanted, true) || it.title.equals(rubrique, true) }
        val focus = intent.getStringExtra(EXTRA_FOCUS)
        if (sections.isEmpty()) content.addView(ui.empty(title, if (rubrique != null) L.t(R.string.lexique_activity_aucune_consigne) else Notes.EMPTY))
        for (section in sections) {
            content.addView(ui.heading(Lexique.label(section.title)))
            content.addView(ui.section {
                section.lines.forEachIndexed { i, line ->
                    if (i > 0) addView(ui.divider())
                    val learned = Lexique.learned(s, line)
                    val detail = learned?.let { if (it.provenance.isNotBlank()) it.provenance else L.t(R.string.lexique_activity_ecrit_par_conclave_partir_corrections) }
                    addView(ui.row(line, detail, enabled = s.canEdit) { if (s.canEdit) lineActions(s, line, learned) }.also { row ->
                        if (focus != null && ConclaveMemory.norm(focus) == ConclaveMemory.norm(line)) row.setBackgroundColor(ui.color(R.color.surface))
                    })
                }
            })
        }
        val target = rubrique ?: Lexique.RUBRIQUES.first()
        if (s.canEdit) content.addView(ui.buttons(ui.primary(
            if (target == Lexique.INSTRUCTIONS) L.t(R.string.lexique_activity_ajouter_contexte) else L.t(R.string.lexique_activity_ajouter_consigne),
        ) { askLine(target) { line -> save(Lexique.withLine(s.text, target, line), line, R.string.lexique_activity_n_pas_ete_ajoute) } }, top = 16))
        else if (s.canPropose) content.addView(ui.buttons(ui.primary(L.t(R.string.lexique_activity_proposer_entree)) {
            askLine(target) { line -> propose(line) }
        }, top = 16))

        if (s.proposals.isNotEmpty()) {
            content.addView(ui.heading(if (s.canEdit) L.t(R.string.lexique_activity_propositions) else L.t(R.string.lexique_activity_vos_propositions)))
            content.addView(ui.section {
                s.proposals.forEachIndexed { i, p ->
                    if (i > 0) addView(ui.divider())
                    val detail = if (s.canEdit) p.by?.let { L.t(R.string.lexique_activity_proposee_par, it) } else L.t(R.string.lexique_activity_attente_administrateur)
                    addView(ui.row(p.line, detail) { if (s.canEdit) decide(p) })
                }
            })
        }
        if (scope.history.size > 1 && s.canEdit) {
            content.addView(ui.heading(L.t(R.string.note_activity_historique)))
            content.addView(ui.body(L.t(R.string.lexique_activity_plus_recente_haut_toutes_retablissables), size = 12f))
            content.addView(ui.section {
                scope.history.sortedByDescending { it.version }.forEachIndexed { i, v ->
                    if (i > 0) addView(ui.divider())
                    val current = v.version == scope.version
                    addView(ui.row("v${v.version}", listOfNotNull(v.at, ConclaveMemory.author(v), ConclaveMemory.delta(v), if (current) L.t(R.string.lexique_activity_actuelle) else null).joinToString(" · ")) {
                        if (!current) restore(v.version)
                    })
                }
            })
        }
        Ui.stagger(content, animate, 2)
    }

    /** Asks for one line for [rubrique]; the hint says what a line looks like. */
    private fun askLine(rubrique: String, then: (String) -> Unit) {
        val field = TextInputEditText(this).apply {
            setSingleLine()
            Ui.placeholder(this, if (rubrique == Lexique.INSTRUCTIONS) L.t(R.string.lexique_activity_quand_on_parle_plateforme_c)
                else L.t(R.string.lexique_activity_kubernetes_pas_cube_air_net))
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), 0)
            addView(field)
        }
        val explain = if (rubrique == Lexique.INSTRUCTIONS) L.t(R.string.lexique_activity_instructions_clair_par_ligne_lues)
            else L.t(R.string.lexique_activity_facon_ecrire_nom_sigle_registre)
        val dialog = ui.dialog(Lexique.label(rubrique), explain, view = box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val line = field.text?.toString().orEmpty().trim().take(Lexique.LINE_MAX)
                if (line.isNotEmpty()) then(line)
            }.setNegativeButton(L.t(R.string.main_activity_annuler), null)
        Keyboard.show(dialog, field)
    }

    private fun lineActions(s: Lexique.State, line: String, learned: ConclaveMemory.Learned?) {
        ui.dialog(line, learned?.provenance).setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ ->
            if (learned != null) notes({ it.forgetLexicon(base, learned.name, line) }, key = "lexicon:$base") { r -> after(r, line, R.string.lexique_activity_n_pas_ete_retire) }
            else save(Lexique.withoutLine(s.text, line), line, R.string.lexique_activity_n_pas_ete_retire)
        }.setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    private fun save(text: String, line: String, failure: Int) {
        notes({ it.putLexicon(base, text, state?.scope?.version) }, key = "lexicon:$base") { r -> after(r, line, failure) }
    }

    private fun propose(line: String) {
        notes({ it.proposeLexicon(base, line) }, key = "lexicon:$base") { r ->
            after(r, line, R.string.lexique_activity_n_pas_ete_propose)
            if (r.error == null) done(L.t(R.string.lexique_activity_administrateur_accepte_avant_qu_elle))
        }
    }

    private fun decide(p: Lexique.Proposal) {
        ui.dialog(p.line, p.by?.let { L.t(R.string.lexique_activity_proposee_par, it) })
            .setPositiveButton(L.t(R.string.lexique_activity_accepter)) { _, _ ->
                notes({ it.decideLexicon(base, p.id, true) }, key = "lexicon:$base") { r -> after(r, p.line, R.string.lexique_activity_proposition_n_pas_ete_acceptee) }
            }.setNeutralButton(L.t(R.string.lexique_activity_refuser)) { _, _ ->
                notes({ it.decideLexicon(base, p.id, false) }, key = "lexicon:$base") { r -> after(r, p.line, R.string.lexique_activity_proposition_n_pas_ete_refusee) }
            }.setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    private fun restore(version: Int) {
        ui.dialog(L.t(R.string.lexique_activity_retablir_cette_version), L.t(R.string.lexique_activity_retablir_version_version_actuelle_reste, version))
            .setPositiveButton(L.t(R.string.lexique_activity_retablir)) { _, _ ->
                notes({ it.revertLexicon(base, version) }, key = "lexicon:$base") { r ->
                    if (r.error != null) toast(L.t(R.string.lexique_activity_version_n_pas_ete_retablie) + "\n" + ServerApi.sentence(r.error))
                    r.value?.let { state = it }
                    render()
                }
            }.setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    private fun after(r: NotesApi.Result<Lexique.State>, line: String, failure: Int) {
        if (r.error != null) toast(L.t(failure, line) + "\n" + ServerApi.sentence(if (r.missing) ServerApi.UPDATE_NEEDED else r.error))
        r.value?.let { state = it }
        render()
    }

    companion object {
        val EXTRA_TITLE: String get() = L.t(R.string.lexique_activity_systems_belvivio_app_notes_lexicon)
        val EXTRA_RUBRIQUE: String get() = L.t(R.string.lexique_activity_systems_belvivio_app_notes_lexicon_2)
        val EXTRA_FOCUS: String get() = L.t(R.string.lexique_activity_systems_belvivio_app_notes_lexicon_3)
    }
}
