/*
 * Shows the member's lexicon contributions and lets them be withdrawn or narrowed, with each
 * change shown on screen before the server confirms it. The activity keeps an Optimistic view of
 * the state, wrapped around a persisted layer of removals. onCreate builds the layer first, then
 * seeds the view from ScreenCache so a cached list shows before the network answers. onResume and
 * reload both run refresh, which folds in the server's state. withdraw, keep and send apply the
 * removal locally, record it in the layer and re-render, then call the server and roll back on
 * failure; every path ends in render.
 */
package systems.belvivio.app.notes

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.ScreenCache
import systems.belvivio.app.ui.ShareDelay
import systems.belvivio.app.ui.Ui

/**
 * Lists the lexicon contributions, the member's own and those of other members, and lets
 * them be withdrawn or kept for the member alone.
 */
class ContributionsActivity : NotesScreen() {

    override val refreshes = true

    /**
     * Holds removals the server has not yet confirmed; every Optimistic view is built over it, so
     * it must exist before any view.
     */
    private lateinit var layer: PersistedChanges<Contributions.State, Contributions.Gone>
    /**
     * Null until a cached or fetched state exists; render shows a placeholder and the actions do
     * nothing while it is null.
     */
    private var sync: Optimistic<Contributions.State>? = null
    /**
     * Set once the cache or a fetch has answered, so render can tell still waiting apart from
     * failed.
     */
    private var loaded = false
    private var error: String? = null
    /**
     * When no state exists, this makes render show the update-needed message instead of the
     * generic error.
     */
    private var missing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layer comes before the cache read because the cached Optimistic is built over it.
        layer = Contributions.layer(Contributions.store(this))
        ScreenCache.read(this, CACHE, Contributions.State::class.java)?.let {
            sync = Optimistic(it, layer)
            loaded = true
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun reload(done: (String?) -> Unit) = refresh(done)

    private fun refresh(done: ((String?) -> Unit)? = null) {
        // The stamp is taken before the request and passed to confirm with the answer; it is 0
        // when no view exists yet.
        val started = sync?.stamp() ?: 0L
        // The returned release is called first in the callback, whatever the result.
        val release = copyRefreshing(sync != null, done != null)
        notes({ it.contributions() }) { result ->
            release()
            val value = result.value
            if (value != null) {
                // An existing view is confirmed rather than replaced; a new view is made only when
                // none existed.
                sync?.confirm(value, started) ?: run { sync = Optimistic(value, layer) }
                ScreenCache.write(this, CACHE, value)
            }
            error = result.error
            missing = result.missing
            loaded = true
            render()
            // The caller gets the error only when a state is on screen; with nothing loaded it
            // gets null.
            done?.invoke(result.error.takeIf { sync != null })
        }
    }

    private fun render() {
        val mount = header(intent.getStringExtra(EXTRA_BACK) ?: Notes.PLACE, "", TITLE)
        intro(L.t(R.string.contributions_activity_noms_remplacements_appris_vos_correction))

        val state = sync?.value
        // Without state the order matters: not yet loaded waits, missing asks for an update,
        // otherwise the error or a retry hint is shown.
        if (state == null) {
            content.addView(when {
                !loaded -> waiting(L.t(R.string.contributions_activity_recuperation_contributions))
                missing -> ui.empty(TITLE, ServerApi.UPDATE_NEEDED)
                else -> ui.empty(
                    L.t(R.string.contributions_activity_contributions_indisponibles),
                    error ?: L.t(R.string.admin_activity_reessayez_retour_reseau))
            })
            return
        }

        if (state.entries.isEmpty()) {
            content.addView(ui.empty(
                L.t(R.string.contributions_activity_aucune_contribution),
                L.t(R.string.contributions_activity_voix_nommees_noms_remplacements_corriges)
            ))
            return
        }

        val now = System.currentTimeMillis()
        // Own entries are listed first; partition keeps the server's order within each group.
        val (mine, theirs) = state.entries.partition { it.mine }
        renderList(now, L.t(R.string.contributions_activity_vos_contributions), mine)
        renderList(now, L.t(R.string.contributions_activity_contributions_autres_membres), theirs)
        Ui.stagger(content, mount, 2)
    }

    private fun renderList(
        now: Long, title: String, entries: List<Contributions.Entry>
    ) {
        // A group with no entries adds no heading at all.
        if (entries.isEmpty()) return
        section(title)
        content.addView(ui.section {
            entries.forEachIndexed { index, e ->
                if (index > 0) addView(ui.divider())

                // Same key as send and keep build, so while either request runs the row is marked
                // and its button disabled.
                val pending = sync?.pending(Contributions.key(Contributions.Gone(e.baseId, e.name))) == true
                val row = ui.row(
                    Contributions.title(e),
                    Contributions.detail(e),
                    if (e.canWithdraw) ui.ghost("Retirer", !pending) { withdraw(e) } else null
                )
                if (pending) Pending.mark(row)
                addView(row)

                // Delayed entries count down from dueAt to now; others say taken into account for
                // a baseKind of notes, shared otherwise.
                addView(if (e.delayed)
                    ShareDelay.line(this@ContributionsActivity, ui, ShareDelay.countdown(AutoShare.millis(e.dueAt), now))
                else {
                    ui.body(
                        L.t(
                            if (e.baseKind == "notes")
                                R.string.contributions_activity_pris_compte
                            else R.string.contributions_activity_partage
                        ), size = 13f
                    )
                })
            }
        })
    }

    private fun withdraw(e: Contributions.Entry) {
        // Asks first only when the entry is shared and either already visible or able to be
        // narrowed; a delayed entry that cannot be narrowed is sent at once.
        val shared = e.shared && (!e.delayed || e.canNarrow)
        if (!shared) {
            send(e)
            return
        }

        val gone = L.t(
            if (e.delayed) R.string.contributions_activity_pas_encore_partage
            else R.string.contributions_activity_membres_ont_pu_voir_depuis
        )
        val dialog = AlertDialog.Builder(this)
            .setTitle(L.t(R.string.contributions_activity_retirer, e.name))
            .setMessage(
                L.t(R.string.contributions_activity_il_sort_lexique_n_y, Contributions.where(e), gone)
            )
            .setPositiveButton("Retirer") { _, _ -> send(e) }
            .setNegativeButton(R.string.cancel, null)

        // The keep-for-me choice is offered only when narrowing is possible.
        if (e.canNarrow) dialog.setNeutralButton(L.t(R.string.contributions_activity_garder_pour_moi)) { _, _ -> keep(e) }
        dialog.show()
    }

    /** Narrows the entry to the member's own lexicon instead of withdrawing it. */
    private fun keep(e: Contributions.Entry) {
        val view = sync ?: return
        val key = Contributions.key(Contributions.Gone(e.baseId, e.name))
        // Gives up if a request for this key is running or the view will not start it; otherwise
        // applyGone removes the entry locally.
        if (Pending.running(key) || !view.start(key, { Contributions.applyGone(it, Contributions.Gone(e.baseId, e.name)) })) return
        // Recorded in the persisted layer with the current time before the request goes out.
        layer.add(key, Contributions.Gone(e.baseId, e.name), System.currentTimeMillis())
        render()

        notes({ it.narrowLexicon(e.baseId, e.name) }, key = key) { result ->
            val kept = result.value
            // A 404 counts as done, as in send; any other missing value undoes the change in both
            // view and layer.
            if (kept == null && result.code != 404) {
                view.failed(key)
                layer.refused(key)
                Notice.failed(applicationContext,
                    L.t(R.string.contributions_activity_est_reste_dans_lexique, e.name, Contributions.where(e)) +
                        ServerApi.sentence(result.error ?: L.t(R.string.direct_mode_conclave_injoignable))
                )
            } else {
                view.succeeded(key)
                Notice.done(applicationContext,
                    if (kept?.narrowed == true) L.t(R.string.contributions_activity_garde_dans_votre_lexique)
                    else L.t(R.string.contributions_activity_retire_lexique, Contributions.where(e)))
                // Only a successful keep fetches the list again; send keeps the local removal
                // alone.
                refresh()
            }
            render()
        }
    }

    private fun send(e: Contributions.Entry) {
        val view = sync ?: return
        val key = Contributions.key(Contributions.Gone(e.baseId, e.name))
        if (Pending.running(key) || !view.start(key, { Contributions.applyGone(it, Contributions.Gone(e.baseId, e.name)) })) return
        layer.add(key, Contributions.Gone(e.baseId, e.name), System.currentTimeMillis())
        render()

        notes({ it.withdrawLexicon(e.baseId, e.name) }, key = key) { result ->
            // 404 is the entry being there no longer, which is what was asked for.
            if (result.value == null && result.code != 404) {
                // Failure undoes the local removal in the view and the layer before the notice.
                view.failed(key)
                layer.refused(key)
                Notice.failed(applicationContext,
                    L.t(R.string.contributions_activity_n_pas_ete_retire, e.name) +
                        ServerApi.sentence(result.error ?: L.t(R.string.direct_mode_conclave_injoignable)))
            } else {
                view.succeeded(key)
            }
            render()
        }
    }

    companion object {
        /**
         * Name under which ScreenCache stores the last fetched state.
         */
        private const val CACHE = "contributions"
        /**
         * A getter, so the title is looked up again on each use.
         */
        val TITLE get() = L.t(R.string.tab_pages_appris_vous)
    }
}
