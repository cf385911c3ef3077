/*
 * Shows the learned corrections in one of two scopes, picked by an intent extra: the shared
 * conclave list or the user's own contribution. onCreate draws a waiting state, then load fetches
 * the memory and redraws. render rebuilds the page from three fields (memory, loaded, error).
 * table, words and all turn a Stats value into cards and sheets. share flips the sharing flag
 * optimistically, and a pending key lets only one such request run at a time.
 */
package systems.belvivio.app.reglages

import android.os.Bundle
import android.view.ViewGroup
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.home.RulesPage
import systems.belvivio.app.home.RulesSearch
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Écran des corrections, pour l'écoute `conclave` (partagée) ou `mine`
 * (votre apport) :
 *  - une bascule « Partager avec Conclave » (votre contribution),
 *  - un compteur des remplacements entrés,
 *  - la liste des remplacements (entendu → veut dire, et fois),
 *  - les mots les plus remplacés, dans une feuille dédiée,
 *  - « Afficher tout » en une seule feuille (remplacements + mots).
 */
class CorrectionsActivity : ReglagesScreen() {

    override val refreshes: Boolean = true

    /**
     * Stays null until the first successful fetch. A later failed fetch keeps the previous value,
     * because load only assigns non-null results.
     */
    private var memory: CorrectionsMemory.Memory? = null
    private var error: String? = null
    /**
     * Tells "still fetching" apart from "fetched but got nothing" while memory is null.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        load()
    }

    /**
     * done always receives null, whatever the outcome. A fetch error is stored in error and shown
     * by render instead.
     */
    override fun reload(done: (String?) -> Unit) = load { done(null) }

    /** Charge la mémoire des corrections. */
    private fun load(done: (() -> Unit)? = null) {
        call({ it.corrections() }) { r ->
            r.value?.let { memory = it }
            error = r.error
            loaded = true
            render(); done?.invoke()
        }
    }

    /** Bascule votre partage Conclave (optimiste, rollback sur erreur). */
    private fun share(on: Boolean) {
        val current = memory ?: return
        // A second tap while the first request is pending is ignored. Without this, a later
        // rollback could restore a stale state.
        if (Pending.running(SHARE_KEY)) return
        // The new state is set before the call, so the render at the end shows the switch moved at
        // once.
        memory = current.copy(shared = on)
        call({
            Reverted.explained(it.shareCorrections(on),
                Reverted.switchStays(t(R.string.corrections_activity_partager_avec_conclave), current.shared))
        }, key = SHARE_KEY) { r ->
            memory = r.value ?: memory?.copy(shared = current.shared)
            render()
        }
        render()
    }

    private fun render() {
        val intent = intent
        // Any value other than "conclave", including a missing extra or MINE, shows the personal
        // view.
        val conclave = intent.getStringExtra(EXTRA_SCOPE) == CONCLAVE
        // Label of one replacement to highlight. It must equal the text that
        // RulesSearch.correction produces for that row.
        val focus = intent.getStringExtra(EXTRA_FOCUS)

        header(
            RulesPage.TITLE,
            "",
            t(if (conclave) R.string.rules_search_corrections_conclave
              else R.string.rules_search_vos_corrections),
        )
        intro(t(if (conclave) R.string.corrections_activity_remplacements_appris_corrections_partage
                else R.string.corrections_activity_remplacements_appris_vos_corrections_jam))

        val current = memory
        // With no memory, the page shows only the spinner or the unavailable notice. The stored
        // error is preferred over the generic retry text.
        if (current == null) {
            content.addView(
                if (!loaded) waiting(t(R.string.corrections_activity_recuperation_corrections))
                else ui.empty(t(R.string.corrections_activity_corrections_indisponibles),
                    error ?: t(R.string.admin_activity_reessayez_retour_reseau)))
            return
        }

        if (conclave) {
            // L'écoute partagée : ni bascule, ni compteur d'apport — seulement la liste.
            table(current.conclave, focus,
                emptyTitle = t(R.string.corrections_activity_aucune_correction_partagee),
                emptyDetail = t(R.string.corrections_activity_corrections_partagees_par_membres))
            // Le nombre de membres qui contribuent à cette écoute.
            content.addView(ui.body(
                t(R.string.corrections_activity_membre_y_contribue, current.members,
                    if (current.members > 1) "s" else "",
                    if (current.members > 1) "nt" else ""), size = 12f)
                .apply { setPadding(0, ui.dp(12), 0, 0) })
            return
        }

        // Votre apport : partager/privé + le nombre de transitions entrées.
        content.addView(ui.section {
            addView(setting(
                t(R.string.corrections_activity_partager_avec_conclave),
                if (current.shared) SHARED_DETAIL
                else t(R.string.corrections_activity_corrections_gardees_pour_vous_seul),
                right = switch(current.shared, enabled = true) { share(it) }
                    .also { sw -> if (Pending.running(SHARE_KEY)) Pending.mark(sw) }))
            addView(ui.divider())
            // Counts the contribution's transitions, not those in mine.
            val total = current.contribution.transitions.size
            addView(setting(
                t(R.string.corrections_activity_remplacements_entres),
                when {
                    // The branches are checked in order. Shared with 3 gives the count text plus
                    // "s". Shared with 0 gives the nothing-yet text. Not shared always gives the
                    // private text, even when total is above 0.
                    current.shared && total != 0 ->
                        t(R.string.corrections_activity_remplacement_venus_vous, total,
                            if (total > 1) "s" else "")
                    current.shared -> t(R.string.bell_rien_pour_instant)
                    else -> t(R.string.corrections_activity_rien_vous)
                },
                tappable = total > 0, chevron = total > 0, onClick = {
                    all(t(R.string.corrections_activity_votre_apport),
                        t(R.string.corrections_activity_exactement_ce_que_conclave_tient),
                        current.contribution)
                }))
        }.apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(16) })

        // The personal list comes from mine, while the counter above reads contribution.
        table(current.mine, focus,
            emptyTitle = t(R.string.corrections_activity_aucune_correction_pour_instant),
            emptyDetail = t(R.string.corrections_activity_repliques_corrigees_dans_transcriptions))
    }

    /**
     * Une carte de remplacements (entendu → veut dire, et fois) plus, sous un
     * séparateur, « Mots les plus remplacés » qui ouvre la feuille des mots.
     */
    private fun table(stats: CorrectionsMemory.Stats, focus: String?,
            emptyTitle: String, emptyDetail: String) {
        // Only transitions decide emptiness. Words with no transitions still show the empty
        // notice, and their sheet cannot be reached.
        if (stats.transitions.isEmpty()) {
            content.addView(ui.empty(emptyTitle, emptyDetail))
            return
        }
        content.addView(ui.section {
            stats.transitions.forEachIndexed { i, t ->
                if (i > 0) addView(ui.divider())
                // The row uses RulesSearch's label format. The full sheet builds its own "heard →
                // means" text instead.
                val label = RulesSearch.correction(t)
                val row = ui.row(label, CorrectionsMemory.times(t.count))
                // Depuis une recherche, le remplacement exact est illuminé.
                if (label == focus) focusOn(row)
                addView(row)
            }
            // The entry row for the words sheet appears only when there are words to list.
            if (stats.words.isNotEmpty()) {
                addView(ui.divider())
                addView(ui.row(t(R.string.corrections_activity_mots_plus_remplaces), null, trailingSpread = true,
                    onClick = { words(stats) }))
            }
        }.apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(16) })
    }

    /** Tous les mots les plus remplacés, un par ligne, dans une feuille. */
    private fun words(stats: CorrectionsMemory.Stats) {
        sheet(t(R.string.corrections_activity_mots_plus_remplaces)) {
            stats.words.forEach { w -> addView(ui.row(w.word, CorrectionsMemory.rate(w))) }
        }
    }

    /** Tout, en une seule feuille : remplacements, puis mots les plus remplacés
     *  avec leur fréquence. */
    private fun all(title: String, subtitle: String, stats: CorrectionsMemory.Stats) {
        sheet(title, subtitle) {
            // Each eyebrow heading appears only when its group has rows, so an empty group leaves
            // no stray heading.
            if (stats.transitions.isNotEmpty()) {
                addView(ui.eyebrow(t(R.string.corrections_activity_remplacements)).apply {
                    setPadding(0, ui.dp(16), 0, 0) })
            }
            stats.transitions.forEach { addView(ui.row("${it.heard} → ${it.means}",
                CorrectionsMemory.times(it.count))) }
            if (stats.words.isNotEmpty()) {
                addView(ui.eyebrow(t(R.string.corrections_activity_mots_plus_remplaces)).apply {
                    setPadding(0, ui.dp(16), 0, 0) })
            }
            stats.words.forEach { addView(ui.row(it.word, CorrectionsMemory.rate(it))) }
        }
    }

    companion object {
        const val EXTRA_SCOPE = "systems.belvivio.app.extra.CORRECTIONS_SCOPE"
        const val EXTRA_FOCUS = "systems.belvivio.app.extra.CORRECTIONS_FOCUS"
        const val CONCLAVE = "conclave"
        const val MINE = "mine"
        /**
         * This is a getter rather than a constant, so the translation is looked up at each use.
         */
        val SHARED_DETAIL: String get() = t(R.string.corrections_activity_appris_seul_lexique_plus_large)
        /**
         * Shared pending key that both share and render use to spot a running toggle.
         */
        const val SHARE_KEY = "corrections:partage"
    }
}
