/*
 * Settings screen that shows the theme catalogue in two trees, the conclave's themes and the
 * member's own, followed by a legend of who enforces what. onCreate draws the cached catalogue at
 * once, and every onResume fetches a fresh one through call, passes it through sealing
 * maintenance, stores it and reconciles the local change layer before redrawing. render rebuilds
 * everything from the catalogue with the layer replayed on top, and reads folded branches from
 * shared preferences. The create dialog and the general-rules sheet both post through call, keep
 * the returned catalogue and redraw; creation then opens the new theme.
 */
package systems.belvivio.app.reglages

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.ui.FastScroll
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.SectionLabels
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.ui.Ui

/**
 * Les thèmes : ceux que Conclave applique pour le groupe, ceux du membre, et qui applique quoi.
 */
class ThemesActivity : ReglagesScreen() {

    /**
     * Last catalogue received from the cache or the server; null means nothing can be drawn yet,
     * so render shows a waiting or error state instead.
     */
    private var catalogue: Catalogue? = null
    /**
     * Error and missing come from the last load; they are replaced on every load, even when a
     * cached catalogue is kept.
     */
    private var error: String? = null
    private var missing = false

    /** Les noms scellés sur cet appareil. */
    private val sealing by lazy { ThemeSealing(this) }

    /** Les changements que cet appareil garde et rejoue sur le catalogue servi. */
    private val layer: PersistedChanges<Catalogue, ConclaveThemes.Change> by lazy {
        ConclaveThemes.layer(ConclaveThemes.store(this))
    }

    /** Les branches repliées, retenues sur l'appareil ; vide si la lecture échoue. */
    private fun folded(): Set<String> = runCatching {
        // Read afresh on every call, so a toggle saved by fold is seen by the next render; any
        // exception while reading gives an empty set, which means every branch shows unfolded.
        getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet(FOLDED, null)?.toSet()
    }.getOrNull() ?: emptySet()

    /**
     * Kept so a creation still pending can mark this button, and so the "yours" heading can be
     * scrolled to after layout.
     */
    private var createButton: View? = null
    private var yoursHeading: View? = null
    private var focusedYours = false

    /**
     * Always reports a null error once the load callback runs, whether or not the fetch succeeded.
     */
    override fun reload(done: (error: String?) -> Unit) { load { done(null) } }

    override val refreshes = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawn from the cache before any network call, so a known catalogue appears without
        // waiting.
        catalogue = TagsStore.cached(this)
        render()
    }

    /**
     * Refetching on every resume picks up changes made in the theme screen opened from a row.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load(done: (() -> Unit)? = null) {
        // The first lambda talks to the API; the second receives its result and updates the
        // screen.
        call({ api ->
            val result = api.catalogue()
            // A failed fetch is returned untouched; a successful one is offered to sealing
            // maintenance, and if that throws or yields no value the served result is used as is.
            val value = result.value
            // Le scellement s'entretient au passage ; s'il échoue, le catalogue servi reste.
            if (value == null) result
            else runCatching { sealing.maintain(api, value) }.getOrNull()?.takeIf { it.value != null } ?: result
        }) { r ->
            r.value?.let { value ->
                catalogue = value
                // The raw response is stored with the parsed value, then local changes are
                // reconciled against the new catalogue at the current time.
                TagsStore.keep(this, value, r.raw)
                layer.reconcile(value, System.currentTimeMillis())
            }
            // On failure catalogue keeps its previous value, so an already shown catalogue stays
            // on screen and only the error and missing flags change.
            error = r.error; missing = r.missing; render(); done?.invoke()
        }
    }

    private fun render() {
        val back = intent.getStringExtra(EXTRA_BACK) ?: L.t(R.string.profile_activity_retour)
        val head = header(back, "", L.t(R.string.main_activity_themes))
        // The layer is replayed at draw time, so the field keeps the server's version and local
        // changes are applied over it on each render.
        val catalogue = this.catalogue?.let { layer.apply(it, System.currentTimeMillis()) }
        // Three cases with no catalogue: missing gives the "not yet available" message; no error
        // yet means the first load is still running, so a waiting indicator shows; any other error
        // shows "unavailable" with the error text as detail.
        if (catalogue == null) {
            // « Pas encore disponible sur ce serveur » seulement quand le serveur l'a dit ;
            // sur un échec, on montre l'erreur.
            val message = when {
                missing -> L.t(R.string.themes_activity_themes_pas_encore_disponibles)
                error == null -> null
                else -> L.t(R.string.base_settings_activity_themes_indisponibles)
            }
            content.addView(
                if (message == null) waiting(L.t(R.string.themes_activity_recuperation_themes))
                else ui.empty(
                    message,
                    if (missing) L.t(R.string.themes_activity_pas_encore_disponible_sur_serveur)
                    else error ?: ""
                )
            )
            // Nothing below is drawn until a catalogue exists.
            return
        }

        intro(L.t(R.string.personal_themes_intro))
        // The create button appears only when the catalogue allows creation; if a creation under
        // CREATE_KEY is still running, for example after the activity was recreated, the fresh
        // button is marked as creating again.
        if (catalogue.canCreate) {
            createButton = ui.primary(L.t(R.string.themes_activity_nouveau_theme)) { create() }
            if (Pending.running(CREATE_KEY)) Pending.mark(createButton!!, Pending.CREATING)
            content.addView(fullWidth(createButton!!))
        }

        // Le partage automatique se règle dans son propre écran.
        content.addView(ui.section {
            addView(setting(
                L.t(R.string.conclave_activity_partage_automatique),
                catalogue.autoShare?.let { AutoShare.summary(it) }
                    ?: L.t(R.string.themes_activity_partage_avec_membres_base_connaissances),
                action = false,
                indented = true,
                onClick = {
                    startActivity(Intent(this@ThemesActivity, AutoShareActivity::class.java)
                        .putExtra("systems.belvivio.app.extra.AUTO_SHARE_BACK", L.t(R.string.main_activity_themes)))
                    overridePendingTransition(R.anim.enter_up, R.anim.hold)
                }
            ))
        }.apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(14) })

        section(L.t(R.string.themes_activity_regles_generales))
        content.addView(ui.section(true) {
            // general has three states: null means the server does not provide general rules,
            // which shows a muted pill; blank means there are none; otherwise its text is shown.
            // The row is editable only when general is non-null and canEdit is true.
            val general = catalogue.general
            addView(ui.row(
                if (general.isNullOrBlank()) L.t(R.string.themes_activity_aucune) else L.t(R.string.themes_activity_avant_chaque_theme),
                when {
                    general == null -> L.t(R.string.assistants_activity_pas_encore_disponible_sur_serveur)
                    general.isBlank() -> L.t(R.string.themes_activity_chaque_theme_suit_sa_seule)
                    else -> general
                },
                if (general == null) ui.pill(L.t(R.string.notes_page_venir), Ui.Tone.MUTED) else null,
                general != null && catalogue.canEdit
            ) {
                if (general != null && catalogue.canEdit) editGeneral(general)
            })
        })

        // L'arbre en deux souches : les thèmes de Conclave, puis ceux du membre.
        val tree = PersonalThemes.sections(catalogue)
        // On ne garde repliées que les branches qui ont encore des enfants.
        val folded = folded().filterTo(mutableSetOf()) { ThemeTree.hasChildren(catalogue.tags, it) }

        markedSection(L.t(R.string.personal_themes_conclave_section), PersonalThemes.Mark.EVERYONE)
        themeRows(tree.conclave, folded)
        // On dit combien de thèmes sont partagés avec tout le conclave.
        val shared = tree.conclave.count { ConclaveThemes.own(it) }
        // The plural suffix is passed as an argument: 1 shared theme gives "", 3 gives "s".
        if (shared > 0) content.addView(ui.pills(listOf(ui.pill(
            L.t(R.string.conclave_activity_partage_avec_tout_conclave, shared, if (shared > 1) "s" else ""),
            Ui.Tone.ACCENT
        ))).apply { setPadding(ui.dp(4), 0, 0, 0) })
        // Members who cannot edit see a note that only an administrator can change the catalogue.
        if (!catalogue.canEdit) content.addView(ui.body(
            L.t(R.string.themes_activity_seul_administrateur_conclave_peut_modifi), textSize = 12f
        ).apply { setPadding(0, ui.dp(8), 0, 0) })
        // Un catalogue repris des thèmes existants n'a pas été choisi : on le dit.
        if (catalogue.seed) content.addView(ui.body(
            L.t(R.string.themes_activity_catalogue_initial_repris_themes_existant),
            textSize = 12f
        ).apply { setPadding(0, ui.dp(8), 0, 0) })

        // The heading view is kept so the "yours" link can scroll to it.
        yoursHeading = markedSection(L.t(R.string.personal_themes_yours_section), PersonalThemes.Mark.PERSON)
        if (tree.yours.isEmpty()) {
            content.addView(ui.empty(
                L.t(R.string.personal_themes_none),
                L.t(R.string.personal_themes_none_detail)
            ).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(8)
            })
        } else themeRows(tree.yours, folded)

        // Qui applique quoi : on nomme chaque acteur et ce qu'il fait.
        section(L.t(R.string.themes_activity_qui_applique_quoi))
        content.addView(ui.section {
            addView(ui.pills(listOf(enforcedBy("serveur"))))
            addView(ui.body(
                L.t(R.string.themes_activity_applique_aujourd_hui_par_serveur),
                textSize = 13f
            ).apply { setPadding(0, ui.dp(2), 0, ui.dp(8)) })

            addView(ui.pills(listOf(enforcedBy("appli"))))
            addView(ui.body(
                L.t(R.string.themes_activity_applique_par_telephone_verrouillage_par),
                textSize = 13f
            ).apply { setPadding(0, ui.dp(2), 0, ui.dp(8)) })

            addView(ui.pills(listOf(enforcedBy("Conclave"))))
            addView(ui.body(
                L.t(R.string.themes_activity_enregistre_maintenant_applique_quand_con),
                textSize = 13f
            ).apply { setPadding(0, ui.dp(2), 0, ui.dp(8)) })

            addView(ui.pills(listOf(enforcedBy(L.t(R.string.reglages_api_venir)))))
            addView(ui.body(
                L.t(R.string.themes_activity_pas_encore_disponible_ni_dans),
                textSize = 13f
            ).apply { setPadding(0, ui.dp(2), 0, 0) })
        })
        Ui.stagger(content, head, 3)

        // Un lien peut demander d'arriver sur « les vôtres » ; on n'y défile qu'une fois.
        if (intent.getBooleanExtra(EXTRA_YOURS, false) && !focusedYours) {
            yoursHeading?.let { target ->
                focusedYours = true
                // Posted so the heading is laid out and its top is known; the scroll leaves 16 dp
                // above it and never goes below 0, so a top of 10 dp scrolls to 0.
                target.post { screenScroll.scrollTo(0, (target.top - ui.dp(16)).coerceAtLeast(0)) }
            }
        }
    }

    /** Un intitulé de section, à la couleur et à la marque du régime qu'il désigne. */
    private fun markedSection(text: String, mark: PersonalThemes.Mark): View {
        // The heading is returned as well as added, so a caller can keep it as a scroll target.
        val heading = ui.heading(text)
        ThemeMarks.before(heading, ui, mark, ui.color(R.color.cardinal))
        content.addView(heading); return heading
    }

    /** Une souche : ses lignes visibles, en un arbre qu'on replie et déplie. */
    private fun themeRows(tags: List<Tag>, folded: Set<String>) {
        // An empty root draws no section at all.
        if (tags.isEmpty()) return
        // Only rows not hidden under a folded ancestor are drawn; the index of each shown row also
        // selects its fast-scroll letter.
        val shown = ThemeTree.visible(tags, folded)
        // Les lettres du défilement rapide, prises à la racine de chaque chemin.
        val letters = SectionLabels.lettersIfSorted(
            shown.map { it.path.substringBefore("/").ifEmpty { it.label } })
        content.addView(ui.section(true) {
            shown.forEachIndexed { index, tag ->
                if (index > 0) addView(ui.divider())
                // Descendants are counted in the full list, not the shown one, so a folded row can
                // still say how many sub-themes it hides: 3 descendants reads as "3 sous-thèmes".
                val branchSize = ThemeTree.descendants(tags, tag.id).size
                val collapsed = tag.id in folded
                val line = summary(tag) + listOfNotNull(
                    if (collapsed) L.t(R.string.themes_activity_sous_theme, branchSize,
                        if (branchSize > 1) "s" else "") else null)
                val leading = LinearLayout(this@ThemesActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(ThemeMarks.view(ui, tag))
                    // The fold arrow is shown only on rows that have descendants.
                    if (branchSize > 0) addView(fold(tag, collapsed))
                }
                val row = setting(
                    tag.label, PersonalThemes.byLine(tag),
                    leading = leading,
                    indented = true, onClick = { open(tag.id) }, line = line
                )
                // Reaches into the row built by setting: child 0 of child 0 must be the title
                // TextView, otherwise these casts fail.
                val group = row as ViewGroup
                // L'intitulé prend la couleur du thème.
                ((group.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text = dotted(tag.label,
                    TagPalette.text(this@ThemesActivity, TagPalette.slot(this@ThemesActivity,
                        tag.id)))
                // Le retrait montre le rang dans l'arbre.
                row.setPaddingRelative(ui.dp(INDENT) * tag.depth.coerceAtMost(4),
                    group.paddingTop, group.paddingEnd, group.paddingBottom)
                // letters is indexed like shown, so each row gets the letter of its own root
                // segment.
                FastScroll.label(row, letters[index]); addView(row)
            }
        })
    }

    /** Le régime, le format et la consigne d'un thème, montrés sous sa ligne. */
    private fun summary(t: Tag): List<String> = SensitiveThemes.chips(t) + ConclaveThemes.chips(t) + buildList<String> {
        // Chip order: sensitive chips, conclave chips, then MCP access, default recap format,
        // prompt state and keyword count; each chip's first character is uppercased at the end.
        when (t.access.mcp) {
            "closed" -> add(L.t(R.string.themes_activity_ferme_mcp))
            "pseudonymised" -> add(L.t(R.string.themes_activity_pseudonymise_mcp))
        }
        t.post.recapFormat?.let {
            add("${RecapDocument.Format.of(it).label.lowercase()}${L.t(R.string.themes_activity_par_defaut)}")
        }
        // A theme whose recognition the Conclave holds sealed (classified) shows its version as
        // sealed. Otherwise prompt chips are skipped only when the sensitive data says recognition
        // is not known; a null sensitive counts as known. A blank prompt is flagged, and a
        // version-1 prompt adds nothing.
        if (t.sensitive?.classified == true) add(ThemeTexts.hiddenPrompt(t.recognition.version))
        else if (t.sensitive?.recognitionKnown != false) {
            if (t.recognition.prompt.isBlank()) add(L.t(R.string.themes_activity_sans_consigne))
            else if (t.recognition.version > 1) add(L.t(R.string.themes_activity_consigne_v, t.recognition.version))
        }
        // The count fills both plural slots: 1 keyword gives "", "" and 4 give "s", "s".
        t.recognition.keywords.size.takeIf { it > 0 }?.let {
            add(L.t(R.string.themes_activity_mot_cle, it, if (it > 1) "s" else "", if (it > 1) "s" else ""))
        }
    }.map { it.replaceFirstChar { c -> c.uppercase() } }

    /** La flèche qui replie ou déplie une branche. */
    private fun fold(t: Tag, closed: Boolean): View = TextView(this).apply {
        text = if (closed) "▸" else "▾"
        textSize = 18f
        setTextColor(ui.color(R.color.text_secondary))
        setPadding(ui.dp(14), ui.dp(6), ui.dp(10), ui.dp(6))
        contentDescription = if (closed) L.t(R.string.themes_activity_deplier, t.label)
            else L.t(R.string.themes_activity_replier, t.label)
        setOnClickListener {
            // Starts from the stored set rather than the filtered one render used, so stale ids
            // carry over.
            val next = folded().toMutableSet()
            // Toggles: remove returns false when the id was absent, and in that case it is added.
            if (!next.remove(t.id)) next.add(t.id)
            // Retenu sur l'appareil ; un échec d'écriture n'empêche pas de redessiner.
            runCatching { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet(FOLDED, next).apply() }
            // Redrawn from preferences, so the new fold state shows right away.
            render()
        }
    }

    private fun open(id: String) {
        startActivity(Intent(this, ThemeActivity::class.java).putExtra("systems.belvivio.app.extra.TAG_ID", id))
        overridePendingTransition(R.anim.enter_up, R.anim.hold)
    }

    private fun editGeneral(current: String) {
        val field = TextInputEditText(this).apply {
            setText(current); minLines = 5; maxLines = 14; gravity = Gravity.TOP or Gravity.START
            // The rules are capped at 4000 characters while typing.
            filters = arrayOf(InputFilter.LengthFilter(4000))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        sheet(L.t(R.string.themes_activity_regles_generales), L.t(R.string.themes_activity_lues_par_modele_avant_consigne)) { dialog ->
            addView(TextInputLayout(this@ThemesActivity).apply {
                placeholderText = L.t(R.string.themes_activity_seul_theme_quand_on_hesite)
                isExpandedHintEnabled = false
                hint = L.t(R.string.themes_activity_rules_hint)
                addView(field)
            })
            addView(ui.buttons(arrayOf(ui.primary(L.t(R.string.admin_activity_enregistrer)) {
                // Trimmed text is sent, and an empty string is allowed, which the row then shows
                // as "no general rules".
                val text = field.text?.toString()?.trim() ?: ""
                // The sheet closes before the request, so the result only shows through render or
                // a toast.
                dialog.dismiss()
                // The background lambda stores through the application context, not the activity.
                val app = applicationContext
                call({ api -> api.patchGeneral(text).also { result ->
                    result.value?.let { next -> TagsStore.keep(app, next, result.raw) }
                } }) {
                    it.value?.let { modified -> catalogue = modified }
                    // Only the toast depends on the condition: render runs after both success and
                    // failure.
                    if (it.value == null) toast(it.error ?: L.t(R.string.themes_activity_regles_non_enregistrees)); render()
                }
            }), 16))
        }
    }

    private fun create() {
        // Seul qui peut modifier le catalogue choisit entre un thème du conclave et un thème
        // personnel ; les autres ne créent que des thèmes personnels.
        val canSeal = catalogue?.canEdit == true
        var personalTheme = !canSeal

        val field = TextInputEditText(this).apply {
            // Names, including any parent path, are capped at 180 characters.
            filters = arrayOf(InputFilter.LengthFilter(180))
        }
        // Le nom est scellé par défaut ; l'état est dit sous la case.
        val seal = MaterialCheckBox(this).apply {
            text = L.t(R.string.themes_activity_nom_scelle_sur_ce_telephone)
            isChecked = true
        }
        val mode = ui.body(L.t(R.string.themes_activity_nom_jamais_lu_par_conclave), textSize = 12f)
        // Le libellé suit le choix, scellé ou en clair.
        seal.setOnCheckedChangeListener { _, checked ->
            mode.text = L.t(if (checked) R.string.themes_activity_nom_jamais_lu_par_conclave else R.string.themes_activity_nom_range_clair_par_conclave)
        }

        // Le scellement ne se propose que pour un thème du conclave.
        fun showSeal() {
            val visibility = if (personalTheme) View.GONE else View.VISIBLE
            seal.visibility = visibility
            mode.visibility = visibility
        }
        // Run once before the dialog is built, so non-editors never see the seal box or its note.
        showSeal()

        // Le choix : un thème que Conclave applique, ou le vôtre.
        val scope = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
            fun option(mark: PersonalThemes.Mark, what: String, why: String, personal: Boolean) =
                RadioButton(this@ThemesActivity).apply {
                    id = View.generateViewId()
                    // Two lines, "what" and "why"; the smaller grey span starts at what.length +
                    // 1, just after the newline, so for "Conclave" (8 characters) it covers
                    // position 9 to the end.
                    text = SpannableStringBuilder(what).append("\n")
                        .append(why, RelativeSizeSpan(0.85f), 0).also { b ->
                            b.setSpan(ForegroundColorSpan(ui.color(R.color.text_secondary)),
                                what.length + 1, b.length, 0)
                        }
                    // La marque dit à qui le thème s'adresse.
                    setCompoundDrawablesRelative(null, null,
                        ThemeMarks.drawable(this@ThemesActivity, mark, ui.dp(16),
                            ui.color(R.color.text_secondary)), null)
                    compoundDrawablePadding = ui.dp(8)
                    // Pre-checks the option matching the current scope: personal for non-editors,
                    // conclave for editors.
                    isChecked = personal == personalTheme
                    // Only the newly checked button updates the scope; the unchecked one's
                    // callback is ignored.
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) {
                            personalTheme = personal
                            showSeal()
                        }
                    }
                }
            addView(option(PersonalThemes.Mark.EVERYONE, L.t(R.string.personal_themes_mark_conclave),
                L.t(R.string.personal_themes_create_for_conclave), false))
            addView(option(PersonalThemes.Mark.PERSON, L.t(R.string.personal_themes_mark_mine),
                L.t(R.string.personal_themes_create_for_you), true))
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(L.t(R.string.themes_activity_nouveau_theme))
            .setMessage(L.t(if (canSeal) R.string.themes_activity_nom_court_par_exemple_ressources else R.string.personal_themes_create_personal))
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(20), 0, ui.dp(20), 0)
                addView(TextInputLayout(this@ThemesActivity).apply {
                    hint = L.t(R.string.profile_nom)
                    addView(field)
                })
                // The scope choice is offered only to editors; the seal box is always added but
                // hidden for personal themes.
                if (canSeal) addView(scope)
                addView(seal)
                addView(mode.apply { setPadding(ui.dp(4), 0, 0, 0) })
            })
            .setPositiveButton(L.t(R.string.second_factor_activity_creer)) { _, _ ->
                val path = field.text?.toString()?.trim() ?: ""
                // Le dernier segment du chemin est le nom du thème.
                val leaf = ThemeTree.split(path).second
                // A leaf shorter than 2 characters is dropped silently and nothing is sent:
                // "Travail/A" has leaf "A" and is ignored.
                if (leaf.length < 2) return@setPositiveButton
                // Le plafond se vérifie avant le réseau, pour la souche visée.
                if (ThemeLimits.full(catalogue?.tags ?: emptyList(), personalTheme)) {
                    toast(ThemeLimits.THEMES_REFUSED); return@setPositiveButton
                }
                val app = applicationContext
                // Scope, seal choice and catalogue are copied before the async call, so later
                // changes to the dialog state do not affect the request.
                val personal = personalTheme
                // Sealing applies only to a conclave theme with the box checked; personal themes
                // are always created in clear.
                val sealed = !personal && seal.isChecked
                val current = catalogue
                call({ api ->
                    // Scellé : la création passe par ThemeSealing ; sinon le serveur crée le nom tel quel.
                    val created = if (sealed)
                        // When no catalogue has loaded yet, sealing receives an empty one built
                        // here.
                        sealing.create(api, current ?: Catalogue(emptyList(), emptyMap(), true, false,
                            emptySet(), emptyList()), path)
                    else api.createTag(path, null, personal)
                    // A failed creation carries a message naming the leaf; a successful one is
                    // stored with its raw response.
                    Reverted.explained(created, L.t(R.string.themes_activity_n_pas_ete_cree, leaf)).also { result ->
                        result.value?.let { next -> TagsStore.keep(app, next, result.raw) }
                    }
                }, createButton, Pending.CREATING, CREATE_KEY) { r ->
                    val value = r.value
                    // On failure the previous catalogue stays, and the screen is redrawn either
                    // way.
                    if (value != null) catalogue = value
                    render()
                    // Le thème créé : celui que le serveur désigne, sinon le dernier du même nom,
                    // sinon le dernier.
                    val id = ThemeTree.created(r.raw)
                    // Without a value all three lookups give null and nothing is opened.
                    val tag = id?.let { value?.tag(it) }
                        ?: value?.tags?.lastOrNull { it.label == leaf }
                        ?: value?.tags?.lastOrNull()
                    // Sous un parent, on dit ce que le nouveau thème en hérite.
                    val parent = tag?.parent?.let { value?.tag(it) }
                    // The inheritance note is shown only when the new theme has a parent found in
                    // the returned catalogue and the inherited data gives a message.
                    if (parent != null) {
                        ThemeTree.inheritedMessage(ThemeTree.inherited(r.raw), parent.label)?.let { message -> info(message) }
                    }
                    tag?.let { open(it.id) }
                }
            }
            .setNegativeButton(R.string.cancel, null)
        Keyboard.show(dialog, field)
    }

    companion object {
        /** Le libellé du retour, donné par l'écran appelant. */
        const val EXTRA_BACK = "systems.belvivio.app.extra.THEMES_BACK"

        /** Demande d'arriver sur la section « les vôtres ». */
        const val EXTRA_YOURS = "systems.belvivio.app.extra.THEMES_YOURS"

        /** La clé de la création en cours, suivie par [Pending]. */
        const val CREATE_KEY = "theme:create"
        /**
         * The folded branch ids are stored as a string set under FOLDED in the PREFS preferences
         * file.
         */
        private const val PREFS = "themes"
        private const val FOLDED = "folded"

        /** Une marche d'arbre, en dp. */
        const val INDENT = 20
    }
}
