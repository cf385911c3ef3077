/*
 * Builds the Rules tab: a search bar above two stacked containers, one listing theme spaces
 * (defaults, then personal, then a manage-themes row) and one listing search hits. Only one
 * container is visible at a time, chosen by the length of the trimmed query. Spaces start from a
 * cached list or the starter set. A background load refreshes them and also fetches the base ids,
 * both lexicon texts and the corrections memory that feed the search. Its onDone callback updates
 * the fields and redraws. Tapping a space or a hit opens the matching activity with whichever base
 * ids are known.
 */
package systems.belvivio.app.home

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L.t
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.membres.WriteRequestsSync
import systems.belvivio.app.notes.CoffreLexiqueActivity
import systems.belvivio.app.notes.LexiqueActivity
import systems.belvivio.app.notes.Notes
import systems.belvivio.app.notes.NotesApi
import systems.belvivio.app.notes.NotesScreen
import systems.belvivio.app.notes.NotesStore
import systems.belvivio.app.reglages.CorrectionsActivity
import systems.belvivio.app.reglages.ReglagesApi
import systems.belvivio.app.reglages.SpaceActivity
import systems.belvivio.app.reglages.ThemeSpaces
import systems.belvivio.app.reglages.ThemesActivity
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.SearchBar

/**
 * Page « Règles » — les espaces de thèmes par défaut, puis les personnels ;
 * une recherche porte sur les lexiques et corrections chargés (cf. [RulesSearch]).
 */
class RulesPage(activity: MainActivity) : TabPage(activity, "regles") {

    /**
     * Null until some base list names that kind. A later list without that kind keeps the old id.
     * These ids are passed to SpaceActivity and pick the base for lexicon hits.
     */
    private var conclaveBase: String? = null
    private var myBase: String? = null

    /**
     * Replaced only when a load returns a non-empty list, so an empty or failed fetch never blanks
     * the page.
     */
    private var spaces = ThemeSpaces.cached(activity) ?: ThemeSpaces.STARTER

    /**
     * Replaced only by non-empty sources. While empty, typing triggers loads and the no-hit
     * message says the rules are unavailable.
     */
    private var sources = RulesSearch.Sources()
    /**
     * Elapsed-realtime stamp of the last non-empty sources, used by load to throttle reloads.
     */
    private var loadedAt = 0L
    /**
     * Set at the start of load and cleared in onDone, so at most one load runs at a time.
     */
    private var loading = false

    private val search = SearchBar(activity, ui, ::typed, null, hint = SEARCH_HINT)
    private val blocks = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val results = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    private var query = ""

    override fun build() {
        content.addView(View(activity), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(TOP_AIR_DP)))
        // Detaching each view from any earlier parent lets build run again with the same views,
        // since addView throws for a child that already has a parent.
        for (v in listOf(search.view, results, blocks)) {
            (v.parent as? ViewGroup)?.removeView(v)
            content.addView(v)
        }
        // Reads the first component of the stored value. A parse failure gives null, which bases
        // ignores.
        bases(NotesStore.bases(activity)?.first?.let {
            runCatching { Notes.bases(it) }.getOrNull()
        })
        drawBlocks()
        drawResults()
        load()
    }

    /** Mémorise les bases « conclave » et « notes » de la liste, si elles y sont. */
    private fun bases(list: List<Notes.Base>?) {
        if (list == null) return
        conclaveBase = list.firstOrNull { it.kind == "conclave" }?.id ?: conclaveBase
        myBase = list.firstOrNull { it.kind == "notes" }?.id ?: myBase
    }

    private fun drawBlocks() {
        blocks.removeAllViews()
        // Computed once per redraw and shared by every row's name.
        val open = WriteRequestsSync.opener(activity)
        val groups = ThemeSpaces.sections(spaces)
        for ((label, group) in listOf(
            DEFAULTS_BLOCK to groups.defaults,
            SPACES_BLOCK to groups.mine,
        )) {
            // An empty group gets neither a heading nor a section.
            if (group.isEmpty()) continue
            blocks.addView(ui.heading(label))
            blocks.addView(ui.section {
                group.forEachIndexed { i, (space, pinned) ->
                    if (i > 0) addView(ui.divider())
                    addView(ui.row(
                        ThemeSpaces.name(space, open),
                        ThemeSpaces.detailLine(space).ifEmpty { null },
                        if (ThemeSpaces.readOnly(space)) ui.pill(t(R.string.spaces_read_only)) else null,
                        chevron = true,
                        titleSize = 17f,
                        onClick = {
                            SpaceActivity.open(activity, space.id, TITLE, conclaveBase, myBase)
                        },
                    ).apply {
                        // Pinned rows are indented 24dp at the start; the other paddings are kept.
                        if (pinned) setPaddingRelative(ui.dp(24), paddingTop, paddingEnd, paddingBottom)
                    })
                }
            })
        }
        val manage = ui.section {
            row(
                this,
                t(R.string.spaces_manage_themes),
                t(R.string.spaces_manage_themes_detail),
            ) {
                open(ThemesActivity::class.java) {
                    putExtra("systems.belvivio.app.extra.THEMES_BACK", TITLE)
                }
            }
        }
        (manage.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(12)
        blocks.addView(manage)
    }

    private fun typed(text: String) {
        query = text
        drawResults()
        // Typing asks for a load only while nothing is searchable; load still applies its own
        // guard.
        if (sources.empty) load()
    }

    private fun drawResults() {
        // Searching needs two characters after trimming: " a " shows the blocks, while "ab"
        // searches.
        val searching = query.trim().length >= 2
        blocks.visibility = if (searching) View.GONE else View.VISIBLE
        results.visibility = if (searching) View.VISIBLE else View.GONE
        // The spinner shows only when a search is pending on a load that has not yet produced any
        // sources.
        search.busy(searching && loading && sources.empty)
        results.removeAllViews()
        if (!searching) return
        val hits = RulesSearch.run(query, sources)
        results.tag = hits
        if (hits.isEmpty()) {
            // Jamais un verdict : tant que ça charge…
            if (!loading || !sources.empty) results.addView(ui.empty(
                RulesSearch.count(0),
                if (sources.empty) t(R.string.tab_pages_lexiques_corrections_indisponibles_hors_)
                else t(R.string.tab_pages_ni_dans_lexiques_ni_dans)))
            return
        }
        results.addView(ui.eyebrow(RulesSearch.count(hits.size)).apply {
            setPadding(0, ui.dp(18), 0, 0)
        })
        val list = ui.section {
            // With 45 hits, 30 rows are drawn and the note below asks for a narrower query.
            for (h in hits.take(RESULT_CAP)) {
                row(this, h.title, h.detail) { openHit(h) }
            }
        }
        (list.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(10)
        results.addView(list)
        if (hits.size > RESULT_CAP) results.addView(ui.body(
            t(R.string.tab_pages_premiers_recherche_preciser_pour_autres, RESULT_CAP),
            size = 13f,
        ).apply { setPadding(0, ui.dp(12), 0, 0) })
    }

    private fun openHit(h: RulesSearch.Hit) {
        when (h.where) {
            RulesSearch.Where.CONCLAVE_LEXICON, RulesSearch.Where.MY_LEXICON ->
                openLexicon(h.where, focus = h.focus)

            RulesSearch.Where.CONCLAVE_CORRECTIONS, RulesSearch.Where.MY_CORRECTIONS ->
                openCorrections(h.where, h.focus)
        }
    }

    private fun openLexicon(where: RulesSearch.Where, rubrique: String? = null, focus: String? = null) {
        val mine = where == RulesSearch.Where.MY_LEXICON
        // The hit kind picks which base. With no base, the fallback below depends on both mine and
        // rubrique.
        val base = if (mine) myBase else conclaveBase
        // Sans base : « Vos consignes » sans rubrique demandée ouvrent le
        // coffre ; sinon un message dit qu'il manque de quoi l'afficher.
        if (base == null) {
            if (mine && rubrique == null) NotesScreen.start(activity, CoffreLexiqueActivity::class.java, TITLE)
            else Notice.failed(activity, t(R.string.tab_pages_consignes_indisponibles_hors_ligne))
            return
        }
        NotesScreen.start(activity, LexiqueActivity::class.java, TITLE) {
            putExtra(NotesScreen.EXTRA_BASE, base)
            putExtra(
                LexiqueActivity.EXTRA_TITLE,
                if (rubrique != null) t(R.string.tab_pages_vos_consignes) else where.label,
            )
            if (rubrique != null) putExtra(LexiqueActivity.EXTRA_RUBRIQUE, rubrique)
            if (focus != null) putExtra(LexiqueActivity.EXTRA_FOCUS, focus)
        }
    }

    private fun openCorrections(where: RulesSearch.Where, focus: String? = null) {
        open(CorrectionsActivity::class.java) {
            // Any kind other than MY_CORRECTIONS opens the conclave scope.
            putExtra("systems.belvivio.app.extra.CORRECTIONS_SCOPE",
                if (where == RulesSearch.Where.MY_CORRECTIONS) "mine" else "conclave")
            if (focus != null) putExtra("systems.belvivio.app.extra.CORRECTIONS_FOCUS", focus)
        }
    }

    /** Charge bases, deux lexiques, la mémoire des corrections et les espaces ; un seul chargement à la fois. */
    private fun load() {
        /** Ce que lit le chargement : bases, sources de recherche, espaces. */
        class Read(
            val bases: List<Notes.Base>?,
            val sources: RulesSearch.Sources,
            val spaces: ReglagesApi.Result<List<ThemeSpaces.Space>>?,
        )

        val now = SystemClock.elapsedRealtime()
        // Skips when a load is running, or when sources exist and are under RELOAD_MS old. With
        // loadedAt 100000 and now 130000, the gap of 30000 is below 60000, so it returns. Empty
        // sources always reload.
        if (loading || (!sources.empty && now - loadedAt < RELOAD_MS)) return
        loading = true
        val settings = AppSettings(activity)
        val api = NotesApi(settings)
        val reglages = ReglagesApi(settings)
        // Each fetch has its own runCatching, so one failure nulls only its part. Lexicons use
        // freshly listed ids, or else the ids already known.
        Pending.send("regles:sources", task = {
            val list = runCatching { api.bases().value }.getOrNull()
            val conclave = list?.firstOrNull { it.kind == "conclave" }?.id ?: conclaveBase
            val mine = list?.firstOrNull { it.kind == "notes" }?.id ?: myBase
            val lexique = conclave?.let { runCatching { api.lexicon(it).value?.text }.getOrNull() }
            val lecons = mine?.let { runCatching { api.lexicon(it).value?.text }.getOrNull() }
            val memory = runCatching { reglages.corrections().value }.getOrNull()
            Read(list, RulesSearch.Sources(lexique, lecons, memory),
                runCatching { reglages.spaces() }.getOrNull())
        }, onDone = { r ->
            loading = false
            if (activity.isFinishing || activity.isDestroyed) return@send
            bases(r.bases)
            r.spaces?.let { read ->
                val before = spaces
                // Only a non-empty list replaces spaces, and only then is the raw payload cached
                // through keep.
                read.value?.takeIf { it.isNotEmpty() }?.let {
                    spaces = it
                    read.raw?.let { raw -> ThemeSpaces.keep(activity, raw) }
                }
                // Blocks are redrawn only when the list differs by equality from the one before.
                if (spaces != before) drawBlocks()
            }
            if (!r.sources.empty) {
                sources = r.sources
                loadedAt = SystemClock.elapsedRealtime()
            }
            drawResults()
        })
    }

    companion object {
        /**
         * These getters call t on every access instead of storing one string.
         */
        val TITLE get() = t(R.string.tab_pages_regles)
        val DEFAULTS_BLOCK get() = t(R.string.themes_tab_defaults)
        val SPACES_BLOCK get() = t(R.string.themes_tab_mine)

        /** L'air au-dessus de la recherche. */
        const val TOP_AIR_DP = 14

        val SEARCH_HINT get() = t(R.string.tab_pages_rechercher_dans_regles)
        /**
         * Maximum rows drawn per search.
         */
        private const val RESULT_CAP = 30
        /**
         * Minimum gap between loads once sources exist.
         */
        private const val RELOAD_MS = 60_000L
    }
}
