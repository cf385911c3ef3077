/*
 * Shows and edits the default values used for each new shared link, while showing the server's
 * sharing policy without changing it. onCreate loads the settings once, and render then rebuilds
 * the whole screen from the fields after every change. Each edit, whether a picker, a removal
 * prompt, a new instruction line or a new scope, builds a changed copy of the whole Settings and
 * passes it to save. save shows that copy at once and sends it to the server. When the reply comes
 * back, it is adopted only if no newer save has been sent since; otherwise the screen goes back to
 * the last confirmed state.
 */
package systems.belvivio.app.partage

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Réglages des liens partagés : les valeurs proposées pour chaque
 * nouveau lien. La politique imposée par le serveur reste visible,
 * mais n'est jamais modifiée d'ici.
 */
class PartageReglagesActivity : ReglagesScreen() {

    /**
     * The state that is shown. It stays null until the first load succeeds, and while it is null
     * render shows only a waiting or unavailable message.
     */
    private var reglages: PartageApi.Reglages? = null
    // Le dernier état confirmé par le serveur ; un enregistrement
    // refusé revient à cet état.
    private var confirmed: PartageApi.Reglages? = null
    /**
     * These come from the initial load only. When both are set, render gives missing priority over
     * error.
     */
    private var error: String? = null
    private var missing = false

    // Enregistrements en vol et numéro de la dernière intention. Le
    // cadre affiche l'intention locale ; une réponse n'est adoptée que
    // si rien de plus récent n'est parti.
    private var saving = 0
    /**
     * Each save takes the next number. For example, save A takes 1 and save B takes 2. When A's
     * reply arrives, seq is 2, so A only updates confirmed, and B's reply decides what is shown.
     */
    private var seq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first render runs before any reply, with reglages null and no error, so it shows the
        // waiting message.
        render()
        // The first lambda makes the request and the second applies its result. Both reglages and
        // confirmed start from the same loaded value.
        call({
            val result = PartageApi(settings).reglages()
            ReglagesApiResult(result.value, result.error, result.missing)
        }) { r ->
            reglages = r.value as PartageApi.Reglages?
            confirmed = r.value as PartageApi.Reglages?
            error = r.error
            missing = r.missing
            render()
        }
    }

    private fun save(next: PartageApi.Settings) {
        // Edits made before the first load succeeds are dropped.
        val rg = reglages ?: return
        // The number is captured so the reply handler can check whether this is still the latest
        // save.
        val mine = ++seq
        // Affichage immédiat de l'intention ; un Settings entier part
        // à chaque changement.
        reglages = rg.copy(settings = next)
        // Counts saves still waiting for a reply. render shows the saving pill while it is above
        // zero.
        saving++
        render()
        call({
            val result = PartageApi(settings).saveReglages(next)
            ReglagesApiResult(result.value, result.error, result.missing)
        }) { r ->
            saving--
            if (r.value != null) confirmed = r.value as PartageApi.Reglages?
            // Seule la réponse la plus récente remplace l'état affiché ;
            // sans valeur, on revient au dernier état confirmé.
            if (mine == seq) reglages = r.value as PartageApi.Reglages? ?: confirmed
            render()
        }
    }

    /**
     * Rebuilds every section from reglages and the load flags. It runs after loading, after each
     * optimistic change and after each reply, so click handlers always capture the current
     * Settings s.
     */
    private fun render() {
        val body = header(
            L.t(R.string.account_page_liens_partages),
            L.t(R.string.account_page_liens_partages),
            L.t(R.string.partage_reglages_activit_nouveaux_liens),
        )
        intro(L.t(R.string.partage_reglages_activit_valeurs_proposees_pour_chaque_nouveau))
        val rg = reglages
        // With no settings there are three cases. If nothing has failed yet, it shows the waiting
        // message. If missing is set, it shows the not-yet-available text. Otherwise it shows the
        // generic unavailable title with the error message.
        if (rg == null) {
            content.addView(if (!missing && error == null)
                waiting(L.t(R.string.partage_reglages_activit_recuperation_parametres_partage))
            else ui.empty(
                if (missing) L.t(R.string.partage_reglages_activit_partage_pas_encore_disponible)
                else L.t(R.string.group_sheets_partage_indisponible),
                if (missing) L.t(R.string.partage_reglages_activit_serveur_ce_conclave_ne_propose)
                else error ?: "",
            ))
            return
        }
        val s = rg.settings
        if (saving > 0) content.addView(ui.pills(listOf(
            ui.pill(Pending.SAVING, Ui.Tone.MUTED))))
        // A refusal only adds a notice. The default settings below are still shown and can still
        // be changed.
        if (!rg.policy.allowed) {
            content.addView(ui.empty(
                L.t(R.string.partage_reglages_activit_liens_externes_coupes),
                rg.policy.refusal ?: L.t(R.string.partage_reglages_activit_administrateur_conclave_coupe_liens_part)))
        }

        section(L.t(R.string.partage_reglages_activit_par_defaut))
        content.addView(ui.section(true) {
            addView(setting(
                L.t(R.string.conclave_devices_section_portee),
                rg.scopes.find { it.id == s.scope }?.label ?: s.scope,
                chevron = true,
            ) {
                pick(L.t(R.string.partage_reglages_activit_portee_par_defaut),
                    rg.scopes.map { it.id to it.label }, s.scope) { value ->
                    save(s.copy(scope = value))
                }
            })
            addView(ui.divider())
            addView(setting(
                "Forme",
                PartageApi.MODE_LABELS[s.mode] ?: s.mode,
                chevron = true,
            ) {
                pick(L.t(R.string.partage_reglages_activit_forme_par_defaut),
                    PartageApi.MODE_LABELS.map { it.key to it.value }, s.mode) { value ->
                    save(s.copy(mode = value))
                }
            })
            addView(ui.divider())
            addView(setting(
                L.t(R.string.coffre_files_section_duree),
                PartageApi.hoursLabel(s.hours),
                chevron = true,
            ) {
                // The picker works on strings, so hours are turned into strings for the options
                // and the chosen value is converted back with toInt.
                pick(L.t(R.string.partage_reglages_activit_duree_par_defaut),
                    rg.hours.map { it.toString() to PartageApi.hoursLabel(it) },
                    s.hours.toString()) { value ->
                    save(s.copy(hours = value.toInt()))
                }
            })
            addView(ui.divider())
            addView(setting(
                L.t(R.string.partage_reglages_activit_ouvertures),
                s.maxViews?.let { L.t(R.string.partage_reglages_activit_plus, it) }
                    ?: L.t(R.string.partage_reglages_activit_sans_limite),
                chevron = true,
            ) {
                // "0" stands for no limit in both directions. A null maxViews preselects "0", and
                // picking "0" saves null. Picking "5" saves 5.
                pick(L.t(R.string.partage_reglages_activit_ouvertures_par_defaut), listOf(
                    "0" to L.t(R.string.partage_reglages_activit_sans_limite),
                    "1" to L.t(R.string.partage_reglages_activit_seule),
                    "5" to "5",
                    "20" to "20",
                ), (s.maxViews ?: 0).toString()) { value ->
                    val v = value.toInt()
                    save(s.copy(maxViews = if (v > 0) v else null))
                }
            })
            rg.policy.limit?.let {
                addView(ui.body(it, size = 12f).apply { setPadding(0, ui.dp(8), 0, 0) })
            }
            addView(ui.pills(listOf(enforcedBy("serveur"))))
        })

        section(L.t(R.string.partage_reglages_activit_portees))
        content.addView(ui.section {
            // Built-in scopes get no chevron, and clicking them does nothing. Only custom scopes
            // can be removed.
            rg.scopes.forEachIndexed { i, scope ->
                if (i > 0) addView(ui.divider())
                // Each part id is shown by its label from rg.parts. An unknown id is shown as it
                // is.
                val parts = scope.parts.map { id ->
                    rg.parts.find { it.id == id }?.label ?: id
                }
                addView(ui.row(
                    scope.label,
                    null,
                    chevron = !scope.builtin,
                    pills = parts.map { ui.pill(it) },
                    onClick = {
                        if (!scope.builtin) {
                            AlertDialog.Builder(this@PartageReglagesActivity)
                                .setMessage(L.t(R.string.partage_reglages_activit_retirer_portee_liens_deja_crees, scope.label))
                                .setPositiveButton("Retirer") { _, _ ->
                                    save(s.copy(
                                        custom = s.custom.filter { it.id != scope.id },
                                        scope = if (s.scope == scope.id) "resume" else s.scope,
                                    ))
                                }
                                .setNegativeButton(R.string.cancel, null).show()
                        }
                    },
                ))
            }
            addView(ui.buttons(ui.ghost(L.t(R.string.partage_reglages_activit_creer_portee)) {
                compose(rg)
            }))
            addView(ui.body(L.t(R.string.partage_reglages_activit_jusqu_huit_portees_personnalisees_jamais), size = 12f)
                .apply { setPadding(0, ui.dp(8), 0, 0) })
        })

        section(L.t(R.string.partage_reglages_activit_consignes_types))
        content.addView(ui.section {
            if (s.consignes.isEmpty()) addView(ui.body(
                L.t(R.string.partage_reglages_activit_aucune_consigne_type_exemple_retirer),
                size = 13f).apply { setPadding(0, ui.dp(4), 0, ui.dp(4)) })
            // Removal is by index i from the list as it was at this render. Equal lines cannot
            // occur here because addConsigne keeps the list distinct.
            s.consignes.forEachIndexed { i, line ->
                if (i > 0) addView(ui.divider())
                addView(ui.row(line, null, chevron = true, onClick = {
                    AlertDialog.Builder(this@PartageReglagesActivity)
                        .setMessage(L.t(R.string.partage_reglages_activit_retirer_cette_consigne_type))
                        .setPositiveButton("Retirer") { _, _ ->
                            save(s.copy(consignes = s.consignes.filterIndexed { ci, _ -> ci != i }))
                        }
                        .setNegativeButton(R.string.cancel, null).show()
                }))
            }
            // The add button disappears at twelve lines, which matches the limit that addConsigne
            // enforces.
            if (s.consignes.size < 12) addView(ui.buttons(
                ui.ghost(L.t(R.string.lexique_activity_ajouter_consigne)) { addConsigne(s) }))
            addView(ui.body(
                L.t(R.string.partage_reglages_activit_utilisees_pour_version_personnalisee_red),
                size = 12f).apply { setPadding(0, ui.dp(8), 0, 0) })
        })

        section(L.t(R.string.partage_reglages_activit_garanties_serveur))
        content.addView(ui.section {
            listOf(
                L.t(R.string.partage_reglages_activit_jeton_192_bits_dans_lien),
                L.t(R.string.partage_reglages_activit_contenu_fige_creation_identique_apercu),
                L.t(R.string.partage_reglages_activit_revoquer_efface_copie_aussitot_lien),
                L.t(R.string.partage_reglages_activit_chaque_ouverture_est_comptee_sans),
                L.t(R.string.partage_reglages_activit_version_pseudonymisee_imposee_par_theme),
            ).forEach { line ->
                addView(ui.body("·  $line", false, 14f)
                    .apply { setPadding(0, ui.dp(6), 0, 0) })
            }
        })
        Ui.stagger(content, body, 3)
    }

    /** Consigne type : une ligne libre d'au plus 400 caractères, douze
        consignes au plus. */
    private fun addConsigne(s: PartageApi.Settings) {
        val input = Ui.multiline(TextInputEditText(this), 3)
        val wrap = TextInputLayout(this).apply {
            hint = L.t(R.string.partage_reglages_activit_consigne)
            setPadding(ui.dp(20), 0, ui.dp(20), 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(L.t(R.string.partage_reglages_activit_nouvelle_consigne_type))
            .setView(wrap)
            .setPositiveButton(L.t(R.string.hors_bureau_activity_ajouter)) { _, _ ->
                val line = (input.text?.toString()?.trim() ?: "").take(400)
                if (line.isNotEmpty()) save(s.copy(
                    consignes = (s.consignes + line).distinct().take(12)))
            }
            .setNegativeButton(R.string.cancel, null)
        Keyboard.show(dialog, input)
    }

    /**
     * Each option is a value/label pair, and the one equal to current is marked. A tap closes the
     * sheet first and then passes the chosen value to onPick.
     */
    private fun pick(title: String, options: List<Pair<String, String>>, current: String,
                     onPick: (String) -> Unit) {
        sheet(title) { dialog ->
            for ((value, label) in options) {
                addView(setting(label, null, mark = dot(value == current), onClick = {
                    dialog.dismiss(); onPick(value)
                }))
            }
        }
    }

    /**
     * The selection mark is a 20dp circle. When selected it uses a 6dp stroke in the action
     * colour; otherwise it uses a 2dp stroke in the divider colour.
     */
    private fun dot(on: Boolean): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)).apply { marginStart = ui.dp(12) }
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(ui.dp(if (on) 6 else 2), ui.color(if (on) R.color.action else R.color.divider))
        }
    }

    /** Composition d'une portée : un nom et des cases. */
    private fun compose(rg: PartageApi.Reglages) {
        val name = TextInputEditText(this).apply {
            filters = arrayOf(InputFilter.LengthFilter(40))
        }
        val nameLayout = TextInputLayout(this,
            null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            hint = L.t(R.string.partage_reglages_activit_nom_par_exemple_pour_avocat)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) }
            addView(name)
        }
        // There is one checkbox per part offered by the server, keyed by part id. Only the
        // "summary" part starts checked.
        val boxes = rg.parts.map { part ->
            part.id to MaterialCheckBox(this).apply {
                text = part.label
                isChecked = part.id == "summary"
            }
        }
        sheet(L.t(R.string.partage_reglages_activit_creer_portee),
            L.t(R.string.partage_reglages_activit_elements_inclus_dans_lien)) { dialog ->
            addView(nameLayout)
            boxes.forEach { addView(it.second) }
            addView(fullWidth(ui.primary(L.t(R.string.hors_bureau_activity_ajouter)) {
                val label = name.text?.toString()?.trim() ?: ""
                val parts = boxes.filter { it.second.isChecked }.map { it.first }
                // If the name or the parts are missing, a toast is shown and the sheet stays open,
                // so nothing is saved.
                if (label.isEmpty() || parts.isEmpty()) {
                    toast(L.t(R.string.partage_reglages_activit_indiquez_nom_moins_element)); return@primary
                }
                dialog.dismiss()
                val s = rg.settings
                // The new scope is added with an empty id and builtin false. It is added to the
                // custom list of the Settings passed in rg at the time the sheet was opened.
                save(s.copy(custom = s.custom +
                    PartageApi.Scope("", label, parts, builtin = false)))
            }, 16))
        }
    }
}
