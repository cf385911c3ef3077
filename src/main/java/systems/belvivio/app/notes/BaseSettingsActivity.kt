/*
 * Shows the settings of one knowledge base and applies each change to the screen before the server
 * answers. Two `Optimistic` holders carry the shown data: `shownBases` for the base list and
 * `sync` for the theme catalogue. `load` refreshes both, each one stamped beforehand.
 * `setLearning` and `setBase` start a keyed change on one of them, redraw, send the request, then
 * settle the change as succeeded or failed and redraw again. `render` rebuilds the whole screen
 * from these holders, so every state change ends with a call to it.
 */
package systems.belvivio.app.notes

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.reglages.ConclaveThemes
import systems.belvivio.app.reglages.Reverted
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.TagBase
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.reglages.ThemeActivity
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.reserve

/**
 * Settings of one knowledge base: its state, its automatic learning, who
 * it is shared with and, for a conclave base, the themes linked to it.
 * Each change applies at once and is put back when the server refuses it.
 */
class BaseSettingsActivity : NotesScreen() {
    /**
     * Read from the intent in `onCreate`; the lazy properties below read it, so none of them may
     * be touched before that assignment.
     */
    private lateinit var baseId: String

    /**
     * Seeded with the cached copy of this base when there is one, otherwise with an empty list;
     * built over the same `learning` store that `setLearning` records accepted changes into.
     */
    private val shownBases by lazy { Optimistic(listOfNotNull(cachedBase(baseId)), learning) }
    private val learning by lazy { NotesStore.learning(this) }
    /**
     * Null until the shown list holds this base; `render` then shows a waiting message instead of
     * the settings.
     */
    private val base: Notes.Base? get() = shownBases.value.firstOrNull { it.id == baseId }

    private val layer by lazy { ConclaveThemes.layer(ConclaveThemes.store(this)) }
    /**
     * Stays null until a cached or fetched catalogue exists; `setBase` does nothing while it is
     * null.
     */
    private var sync: Optimistic<Catalogue>? = null

    /**
     * Error and missing flag from the last catalogue fetch, used by `themes` only when no
     * catalogue is held.
     */
    private var catError: String? = null
    private var catMissing = false
    private val catalogue get() = sync?.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseId = intent.getStringExtra(NotesScreen.EXTRA_BASE).orEmpty()
        // A cached catalogue lets the themes section draw at once instead of showing a
        // placeholder.
        TagsStore.cached(this)?.let { sync = Optimistic(it, layer) }
        render()
    }

    override val refreshes = true
    /**
     * Pull-to-refresh goes through the same two requests; `done` fires once, after both have
     * answered.
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load(done: ((String?) -> Unit)? = null) {
        // Countdown over the two requests. If the bases request fails with "x" first, pending goes
        // 2 to 1; when the catalogue answers it drops to 0 and `done("x")` runs. The catalogue
        // side always passes null, so only a bases error is reported.
        var pending = 2
        var error: String? = null
        val one = { failure: String? ->
            if (failure != null) error = failure
            pending -= 1
            if (pending == 0) done?.invoke(error)
        }

        // Taken before sending, so `confirm` can weigh the answer against changes started while it
        // was in flight.
        val basesStamp = shownBases.stamp()
        // The raw answer is saved to `NotesStore` inside the request, before the list is applied
        // here.
        notes({ it.bases().also { l -> l.raw?.let { b -> NotesStore.putBases(applicationContext, b) } } }) { r ->
            // Only a list that still holds this base is applied.
            r.value?.takeIf { bases -> bases.any { it.id == baseId } }?.let { bases -> shownBases.confirm(bases, basesStamp) }
            render()
            one(r.error)
        }

        // The theme catalogue loads alongside the bases, stamped so that an
        // answer landing during a pending change is confirmed against it.
        val syncStamp = sync?.stamp() ?: 0L
        // A received catalogue is saved to `TagsStore` together with its raw answer, so the next
        // `onCreate` can start from it.
        call({ it.catalogue().also { c -> c.value?.let { v -> TagsStore.keep(applicationContext, v, c.raw) } } }) { r ->
            val v = r.value
            if (v != null) {
                val current = sync
                // The first catalogue builds the holder over the theme layer; later ones are
                // confirmed against the stamp.
                if (current != null) current.confirm(v, syncStamp) else sync = Optimistic(v, layer)
            }
            catError = r.error
            catMissing = r.missing
            render()
            one(null)
        }
    }

    private fun shownName(b: Notes.Base) = Notes.displayName(b, AccountStore.activeName(this))

    private fun render() {
        val b = base
        val title = intent.getStringExtra(NotesScreen.EXTRA_BACK) ?: Notes.ONE
        val shownTitle = b?.let { shownName(it) } ?: Notes.ONE
        // The back label comes from the caller's extra; the header's return value tells
        // `Ui.stagger` whether to animate.
        val animate = header(title, shownTitle, L.t(R.string.base_settings_activity_reglages))
        if (b == null) {
            content.addView(waiting(L.t(R.string.base_activity_recuperation_base_connaissances)))
            return
        }

        intro(Notes.kindLine(b.kind))
        state(b)
        autoLearning(b)
        members(b)
        // Linked themes exist only for conclave bases.
        if (b.kind == "conclave") themes(b)
        Ui.stagger(content, animate, 3)
    }

    /**
     * The base's state as pills: open to the cloud assistants, archived,
     * disabled for this account, and how many proposals are waiting.
     */
    private fun state(b: Notes.Base) {
        val pills = buildList {
            if (b.cloudAssistants) add(ui.pill(L.t(R.string.base_settings_activity_ouverte_assistants), Ui.Tone.MUTED))
            if (b.archived) add(ui.pill(L.t(R.string.base_settings_activity_archivee), Ui.Tone.MUTED))
            if (b.disabled) add(ui.pill(L.t(R.string.base_settings_activity_desactivee_pour_vous), Ui.Tone.MUTED))
            if (b.proposals > 0) add(
                ui.pill(
                    if (b.proposals == 1) "1 proposition"
                    else L.t(R.string.base_settings_activity_propositions, b.proposals),
                    Ui.Tone.NEUTRAL,
                    capped = true
                )
            )
        }
        // The whole section is left out when there is nothing to show.
        if (pills.isEmpty() && !b.proposes) return

        section(L.t(R.string.base_settings_activity_etat))
        content.addView(ui.section {
            if (pills.isNotEmpty()) {
                // A tighter bottom gap (4dp rather than 12dp) when the proposals note follows the
                // pills.
                addView(ui.pills(pills).apply { setPadding(0, ui.dp(4), 0, ui.dp(if (b.proposes) 4 else 12)) })
            }
            if (b.proposes) {
                addView(
                    ui.body(L.t(R.string.base_settings_activity_vos_modifications_proposees_ladministrat), size = 13f)
                        .apply { setPadding(0, ui.dp(8), 0, ui.dp(12)) }
                )
            }
        })
    }

    /**
     * The automatic learning switch, editable only by those who can
     * manage the base; the others get a note saying who can.
     */
    private fun autoLearning(b: Notes.Base) {
        // Nothing shows when the base offers no automatic learning or is itself still pending.
        if (b.autoLearning == null || b.pending) return
        // Busy while a change to it is pending or still being sent.
        val learningKey = learningKey(b.id)
        // A change counts as in progress from the moment it is started locally until its request
        // is no longer running.
        val busy = shownBases.pending(learningKey) || Pending.running(learningKey)
        section(L.t(R.string.base_settings_activity_apprentissage))
        content.addView(ui.section {
            addView(
                ui.row(
                    Notes.LEARNING,
                    if (busy) "En cours" else Notes.LEARNING_DETAIL,
                    trailing = switch(b.learning, b.canManage && !busy) { setLearning(b, it) }
                        .apply {
                            contentDescription = "${Notes.LEARNING}${L.t(
                                if (b.learning) R.string.base_settings_activity_active else R.string.base_settings_activity_desactive
                            )}"
                        }
                )
            )
        })
        if (!b.canManage) {
            content.addView(ui.body(Notes.learningOwner(b.kind), size = 12f).apply { setPadding(ui.dp(4), ui.dp(8), 0, 0) })
        }
    }

    /**
     * The same string keys the optimistic change and the request tag, so `Pending.running` sees
     * the request that `setLearning` started.
     */
    private fun learningKey(base: String) = "learning:$base"

    private fun setLearning(b: Notes.Base, on: Boolean) {
        // A switch event that matches the current value sends nothing.
        if (b.learning == on) return
        val key = learningKey(b.id)
        val change = BaseChanges.Learning(b.id, on)
        // The switch moves as it is flipped; a refusal puts it back and the
        // toast says why.
        if (Pending.running(key) || !shownBases.start(key, { BaseChanges.withLearning(it, change) })) return
        render()
        notes({ it.setAutoLearning(b.id, on) }, key = key) { r ->
            if (r.value != null) {
                // Recording the accepted change in `learning` before `succeeded` lets the change
                // survive once the pending entry is cleared.
                learning.add(key, change, System.currentTimeMillis())
                shownBases.succeeded(key)
                done(if (on) L.t(R.string.base_settings_activity_apprentissage_automatique_active) else L.t(R.string.base_settings_activity_apprentissage_automatique_desactive))
            } else {
                learning.refused(key)
                shownBases.failed(key)
                // A missing endpoint wins over any status code; a 403 names who may change it, and
                // any other failure shows the server's error or a retry hint.
                val why = if (r.missing) ServerApi.UPDATE_NEEDED else when (r.code) {
                    // Refused: only the base's manager may change it.
                    403 -> Notes.learningOwner(b.kind)
                    else -> r.error ?: L.t(R.string.base_settings_activity_reessayez)
                }
                toast("${L.t(if (on) R.string.base_settings_activity_pas_active else R.string.base_settings_activity_pas_desactive)}$why")
            }
            render()
        }
    }

    /**
     * Who the base is shared with: the whole conclave, the people of its
     * theme (opening the theme when it is known), or only you.
     */
    private fun members(b: Notes.Base) {
        section(L.t(R.string.conclave_activity_membres))
        if (b.kind == "conclave") {
            content.addView(ui.body(MEMBERS_DETAIL, size = 13f).apply {
                setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(6))
            })
        }
        content.addView(ui.section {
            val theme = b.theme
            // Branches are ordered: conclave first, then a theme base with a known theme id
            // (clickable, opens that theme), then a theme base without one (not clickable), and
            // otherwise a private base.
            when {
                b.kind == "conclave" -> addView(
                    ui.row(L.t(R.string.share_sheet_tout_conclave_2), L.t(R.string.base_settings_activity_chaque_membre_lorganisation))
                )

                b.kind == "theme" && theme != null -> addView(
                    ui.row(
                        L.t(R.string.base_settings_activity_personnes_theme),
                        L.t(R.string.base_settings_activity_reglees_sur_theme),
                        null,
                        true,
                        onClick = {
                            startActivity(
                                Intent(this@BaseSettingsActivity, ThemeActivity::class.java)
                                    .putExtra("systems.belvivio.app.extra.TAG_ID", theme)
                            )
                            overridePendingTransition(R.anim.enter_up, R.anim.hold)
                        }
                    )
                )

                b.kind == "theme" -> addView(
                    ui.row(L.t(R.string.base_settings_activity_personnes_theme), L.t(R.string.base_settings_activity_reglees_sur_theme))
                )

                else -> addView(
                    ui.row(L.t(R.string.base_settings_activity_vous_seul), L.t(R.string.notes_visibles_par_vous_seul_dans))
                )
            }
        })
    }

    /**
     * The themes linked to this base, as a tree; inherited links show the
     * theme they follow. Linking and unlinking are offered only when the
     * catalogue can be edited and this base is in it.
     */
    private fun themes(b: Notes.Base) {
        section(L.t(R.string.base_settings_activity_themes_relies))
        content.addView(ui.body(THEMES_DETAIL, size = 13f).apply {
            setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(6))
        })
        val cat = catalogue
        // With no catalogue, a failure or missing endpoint gets an explanation; otherwise a
        // 120-sized placeholder holds the space while loading.
        if (cat == null) {
            content.addView(
                if (catError != null || catMissing) ui.empty(
                    L.t(R.string.base_settings_activity_themes_indisponibles),
                    if (catMissing) L.t(R.string.base_settings_activity_pas_encore_disponible_sur_ce) else catError.orEmpty()
                ) else ui.reserve(120, L.t(R.string.base_settings_activity_themes_cours))
            )
            return
        }

        // This base's own entry in the catalogue, passed to `pickTheme` as the link target.
        val mine = cat.bases.find { it.id == baseId }
        // Linking also needs the catalogue to list this base and the base not to be pending.
        val canLink = cat.canEdit && mine != null && !b.pending
        // Builds the tree of themes tied to this base, both directly and through a parent, ordered
        // by label.
        val nodes = BaseThemes.tree(
            cat.tags, baseId,
            id = { it.id }, parent = { it.parent }, baseOf = { it.base?.id }, label = { it.label }
        )
        if (nodes.isEmpty()) {
            content.addView(
                ui.emptyState(
                    R.drawable.ic_label, L.t(R.string.base_settings_activity_aucun_theme_relie),
                    L.t(if (canLink) R.string.base_settings_activity_enregistrements_dun_theme_partages_ici else R.string.base_settings_activity_themes_relies_par_administrateur_conclav),
                    action = if (canLink) L.t(R.string.base_settings_activity_relier_theme) else null,
                    onAction = { pickTheme(cat, mine!!) }
                )
            )
            return
        }
        content.addView(ui.section {
            // Dividers go only between rows, never above the first.
            nodes.forEachIndexed { i, n -> if (i > 0) addView(ui.divider()); addView(themeRow(n, canLink)) }
        })

        if (canLink) {
            content.addView(LinearLayout(this).apply {
                gravity = Gravity.END
                addView(ui.chevronAction(L.t(R.string.base_settings_activity_relier_theme)) { pickTheme(cat, mine!!) })
            })
        } else {
            content.addView(
                ui.body(L.t(R.string.base_settings_activity_themes_relies_par_administrateur_conclav), size = 12f)
                    .apply { setPadding(ui.dp(4), ui.dp(8), 0, 0) }
            )
        }
    }

    private fun themeRow(n: BaseThemes.Node<Tag>, canLink: Boolean): View {
        val t = n.item
        // Busy while its link change is pending or still being sent.
        val busy = sync?.pending(key(t)) == true || Pending.running(key(t))
        // In-progress wins over everything else. A theme linked here says so. An inherited one
        // names the theme it follows: `via` if set, otherwise its parent looked up in the
        // catalogue, or blank if neither is found.
        val subtitle = when {
            busy -> "En cours"
            n.own -> L.t(R.string.base_settings_activity_relie_ici)
            else -> L.t(R.string.base_settings_activity_suit, n.via?.label ?: t.parent?.let { catalogue?.tag(it) }?.label.orEmpty())
        }
        // Only direct links can be undone here; inherited ones change at the theme they follow.
        val trailing = if (n.own && canLink) {
            ui.chevronAction(L.t(R.string.devices_page_delier), !busy) { setBase(t, null) }
        } else null
        val slot = TagPalette.slot(this, t.id)
        return (ui.row(t.label, subtitle, trailing) as ViewGroup).apply {
            ((getChildAt(0) as ViewGroup).getChildAt(0) as TextView).let {
                it.text = dotted(t.label, TagPalette.text(this@BaseSettingsActivity, slot))
                it.contentDescription = L.t(R.string.base_settings_activity_couleur, t.label, TagPalette.name(slot))
            }
            // Indents 20dp per level, capped at four levels: depth 6 gets 80dp.
            setPaddingRelative(ui.dp(20) * n.depth.coerceAtMost(4), paddingTop, paddingEnd, paddingBottom)
            if (busy) alpha = 0.55f
        }
    }

    /**
     * Lists the themes that can still be linked to this base, each showing where it points now.
     */
    private fun pickTheme(cat: Catalogue, target: TagBase) {
        val options = BaseThemes.linkable(
            cat.tags, baseId,
            id = { it.id }, parent = { it.parent }, baseOf = { it.base?.id }
        )
        sheet(L.t(R.string.base_settings_activity_relier_theme), L.t(R.string.base_settings_activity_enregistrements_theme_ses_sous_themes)) { content, d ->
            if (options.isEmpty()) content.addView(
                ui.body(L.t(R.string.base_settings_activity_tous_themes_sont_deja_relies), size = 14f)
                    .apply { setPadding(0, ui.dp(12), 0, 0) }
            )
            options.forEachIndexed { i, t ->
                if (i > 0) content.addView(ui.divider())
                val subtitle = t.base?.let { b ->
                    if (b.isConclave) L.t(R.string.base_settings_activity_relie_tout_conclave)
                    else b.name?.let { name -> L.t(R.string.base_settings_activity_relie, name) } ?: L.t(R.string.base_settings_activity_relie_autre_base_connaissances)
                } ?: L.t(R.string.base_settings_activity_aucune_base_connaissances)
                content.addView(
                    ui.row(t.label, subtitle, onClick = { d.dismiss(); setBase(t, target) })
                        .apply { setPaddingRelative(ui.dp(20) * t.depth.coerceAtMost(4), paddingTop, paddingEnd, paddingBottom) }
                )
            }
        }
    }

    /**
     * Shared by the catalogue's pending change and the request tag, as with `learningKey`.
     */
    private fun key(t: Tag) = "theme:${t.id}:base"

    private fun setBase(t: Tag, to: TagBase?) {
        val cat = sync ?: return
        val key = key(t)
        // Keeps the conclave-theme value only when linking to the conclave base; unlinking, or
        // linking to any other base, clears it.
        val stamped: (Tag) -> Tag = {
            it.copy(conclaveTheme = if (to?.isConclave == true) it.conclaveTheme else null, base = to)
        }
        // The local change rewrites only the tag with this id and leaves the rest of the catalogue
        // as it is.
        if (Pending.running(key) || !cat.start(key, { c -> c.copy(tags = c.tags.map { if (it.id == t.id) stamped(it) else it }) })) return
        render()

        val body = JsonObject().apply {
            // Unlinking sends an explicit JSON null for `base` rather than leaving the field out.
            if (to == null) add("base", JsonNull.INSTANCE) else addProperty("base", to.id)
        }
        // Message for when the change is refused, hence the reversed wording: an unlink that fails
        // "stays linked".
        val name = if (to == null) L.t(R.string.base_settings_activity_reste_relie, t.label) else L.t(R.string.base_settings_activity_nest_pas_relie, t.label)
        call({ Reverted.explained(it.patchTag(t.id, body), name).also { r -> r.value?.let { c -> TagsStore.keep(applicationContext, c, r.raw) } } }, tag = key) { r ->
            val c = r.value
            if (c != null) {
                // Confirmed with no stamp; the answer is the whole catalogue after the patch and
                // is also saved to `TagsStore`.
                cat.confirm(c)
                cat.succeeded(key)
                done(if (to == null) L.t(R.string.base_settings_activity_delie, t.label) else L.t(R.string.base_settings_activity_relie_2, t.label))
            } else cat.failed(key)
            render()
        }
    }

    companion object {
        /**
         * Getters, so the text is looked up again on every access.
         */
        val MEMBERS_DETAIL: String get() = L.t(R.string.base_settings_activity_lecture_ecriture_notes_reception_enregis)
        val THEMES_DETAIL: String get() = L.t(R.string.base_settings_activity_enregistrements_ranges_sous_theme_relie)
    }
}
