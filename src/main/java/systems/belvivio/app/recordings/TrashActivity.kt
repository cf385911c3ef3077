/*
 * Shows the server's trash of deleted recordings and lets the user restore one item, purge one
 * item, or purge several at once, with each change shown in the list before the server answers. A
 * cached list read through ScreenCache seeds an Optimistic state, so rows can appear before any
 * request. load fetches the trash on the IO dispatcher, passes the result to confirm with a stamp
 * taken before the request, and rewrites the cache. send marks an operation as pending, sends it,
 * records a successful removal in layer, and settles it as succeeded or failed. After each step
 * render draws the screen from loaded, error, hasList and the state.
 */
package systems.belvivio.app.recordings

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.ScreenCache
import systems.belvivio.app.ui.Ui

/**
 * Contenu de la corbeille : enregistrements effacés depuis la liste, qu'on
 * peut restaurer ou supprimer définitivement.
 */
class TrashActivity : ReglagesScreen() {

    /**
     * send adds a Removed mark to this layer after each server success, and state is built over
     * the same layer.
     */
    internal val layer by lazy { Trash.layer(Trash.store(this)) }

    /**
     * Null when nothing was cached, and onCreate and hasList test exactly that null.
     */
    private val cached by lazy { ScreenCache.read(this, CACHE, Trash.State::class.java) }

    /**
     * Starts from the cached list, or an empty State when there is none, so pending operations
     * have a base from the first render onward.
     */
    internal val state by lazy { Optimistic(cached ?: Trash.State(), layer) }

    private var loaded = false
    private var error: String? = null

    // La liste est-elle connue (depuis le cache ou un chargement) ? Elle reste
    // alors affichée malgré une erreur de rafraîchissement ; faute de liste,
    // l'erreur s'affiche à sa place.
    private var fetchedList = false
    /**
     * Set once a load finishes, whether it worked or failed; onResume reloads only after that, so
     * the first resume doesn't repeat the load started in onCreate.
     */
    private var fetched = false
    private val hasList get() = cached != null || fetchedList

    private val day = SimpleDateFormat("d MMM", L.locale())

    /** Titres connus sur cet appareil ; vide si leur lecture échoue. */
    private val titles: Map<String, SealedTitles.Known> by lazy {
        runCatching { SealedTitles.load(this) }.getOrElse { emptyMap() }
    }

    override val refreshes get() = true

    /**
     * The callback gets the error only when a list is on screen; otherwise it gets null and render
     * shows the error panel instead.
     */
    override fun reload(done: (String?) -> Unit) {
        load(done)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a cached list the waiting placeholder is skipped and cached rows stay visible while
        // the first fetch runs.
        loaded = cached != null
        render()
        load()
    }

    override fun onResume() {
        super.onResume()
        if (fetched) load()
    }

    internal fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    private fun load(done: ((String?) -> Unit)? = null) {
        // The stamp is taken before the request is sent and is handed to confirm together with the
        // reply.
        val stamp = state.stamp()
        val settle = copyRefreshing(cached != null, done != null)
        lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) {
                runCatching { api().call("GET", "/api/conclave/trash") }.getOrNull()
            }
            // If the activity has gone, nothing is settled, cached or drawn.
            if (isFinishing || isDestroyed) return@launch
            settle()
            // A thrown call leaves reply null and shows the unreachable message, a 404 gets its
            // own message, and otherwise the reply's own error is used, which is null on success.
            error = when {
                reply == null -> L.t(R.string.direct_mode_conclave_injoignable)
                // Un conclave plus ancien n'expose pas la corbeille.
                reply.code == 404 -> L.t(R.string.trash_activity_disponible_avec_version_plus_recente)
                else -> reply.error
            }
            if (error == null) {
                val fresh = Trash.parse(reply?.body)
                state.confirm(fresh, stamp)
                fetchedList = true
                // Cache d'un rendu instantané au prochain affichage, et
                // d'autant plus utile qu'il sert de référence en cas d'échec.
                ScreenCache.write(this@TrashActivity, CACHE, fresh)
            }
            // Set on failure too, so the placeholder always gives way to either the list or the
            // error panel.
            loaded = true
            fetched = true
            render()
            done?.invoke(error.takeIf { hasList })
        }
    }

    internal fun render() {
        val refresh = header(
            L.t(R.string.main_activity_coffre_fort),
            L.t(R.string.main_activity_coffre_fort), Trash.NAME,
        )
        intro(Trash.INTRO)
        if (!loaded) {
            content.addView(waiting(L.t(R.string.trash_activity_lecture_enregistrements_supprimes)))
            return
        }
        // The error replaces the list only when no list is known; with a cached or fetched list
        // the stale rows stay and the error goes to the refresh callback.
        val failure = error.takeIf { !hasList }
        if (failure != null) {
            content.addView(ui.empty(L.t(R.string.trash_activity_liste_indisponible), failure))
            content.addView(ui.buttons(ui.ghost(L.t(R.string.main_activity_reessayer)) {
                // Clearing loaded first brings the waiting placeholder back while the new fetch
                // runs.
                loaded = false; error = null; render(); load()
            }))
            return
        }
        val items = state.value.items
        if (items.isEmpty()) {
            content.addView(
                ui.empty(
                    Trash.EMPTY, L.t(R.string.trash_activity_enregistrements_supprimes_depuis_liste_g,
                        state.value.days),
                ),
            )
            return
        }
        // Une ligne en cours de restauration ou de suppression ne compte pas
        // dans le bouton "tout supprimer".
        val visible = items.filterNot {
            // Example: with three items and one being purged, visible holds two, so the purge-all
            // button still appears and targets only those two.
            state.pending("restore:${it.id}") || state.pending("purge:${it.id}")
        }
        // Liste dans une ardoise unique.
        content.addView(ui.section {
            items.forEachIndexed { i, item ->
                if (i > 0) addView(ui.divider())
                addView(row(item))
            }
        })
        // With a single actionable item there is no purge-all button; that item is purged from its
        // own row.
        if (visible.size > 1) {
            content.addView(ui.buttons(
                ui.text(Trash.PURGE_ALL) { confirmPurgeAll(visible) }
                    .apply { setTextColor(ui.color(R.color.status_error)) },
            ))
        }
        Ui.stagger(content, refresh, 2)
    }

    /**
     * Returns null when the ISO text doesn't parse.
     */
    internal fun date(iso: String): String? =
        Recordings.parseDate(iso)?.let { day.format(Date(it)) }

    /**
     * The title known on this device for the id is passed when there is one, and null otherwise.
     */
    private fun title(i: Trash.Item) = Trash.title(i, titles[i.id]?.title)

    /** Ligne d'un élément : une restauration ou suppression en cours remplace son détail. */
    private fun row(i: Trash.Item): View {
        // These keys are built the same way as the op strings in send, so a row is disabled
        // exactly while its operation is pending.
        if (state.pending("restore:${i.id}")) {
            return ui.row(title(i), "Restauration en cours", enabled = false)
        }
        if (state.pending("purge:${i.id}")) {
            return ui.row(title(i), "Suppression en cours", enabled = false)
        }
        return ui.row(title(i), Trash.detail(i, this::date), chevron = true) { choose(i) }
    }

    /** Demande une restauration ou une suppression définitive pour cet élément. */
    private fun choose(i: Trash.Item) {
        // Restore is sent at once, while purge first opens a second confirmation.
        AlertDialog.Builder(this)
            .setTitle(title(i)).setMessage(Trash.detail(i, this::date))
            .setPositiveButton(Trash.RESTORE) { _, _ -> send(i, false) }
            .setNeutralButton(Trash.PURGE) { _, _ -> confirmPurge(i) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmPurge(i: Trash.Item) {
        val dlg = ui.dialog(
            L.t(R.string.trash_activity_supprimer_definitivement),
            L.quote(title(i)).toString(),
            treeList = listOf(L.t(R.string.trash_activity_efface_conclave) to listOf(
                L.t(R.string.trash_activity_audio_transcriptions),
                L.t(R.string.trash_activity_compte_rendu_documents),
                L.t(R.string.trash_activity_partages_empreintes_vocales),
            )),
            body = L.t(R.string.trash_activity_irreversible_il_ne_pourra_plus),
        )
            .setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ -> send(i, true) }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dlg.show()
        // The positive button is fetched only after show, and the safe call skips the colour when
        // getButton returns null.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ui.color(R.color.status_error))
    }

    private fun confirmPurgeAll(items: List<Trash.Item>) {
        val dlg = ui.dialog(
            L.t(R.string.trash_activity_tout_supprimer_definitivement),
            L.t(R.string.admin_activity_enregistrements, items.size),
            treeList = listOf(L.t(R.string.trash_activity_efface_conclave) to listOf(
                L.t(R.string.trash_activity_audio_transcriptions),
                L.t(R.string.trash_activity_comptes_rendus_documents),
                L.t(R.string.trash_activity_partages_empreintes_vocales),
            )),
            body = L.t(R.string.trash_activity_irreversible_ils_ne_pourront_plus),
        )
            .setPositiveButton(L.t(R.string.trash_activity_tout_supprimer)) { _, _ ->
                items.forEach { send(it, true) }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dlg.show()
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(ui.color(R.color.status_error))
    }

    private fun send(i: Trash.Item, forever: Boolean) {
        // For example "purge:" followed by the id; render and row query the same key through
        // pending.
        val op = (if (forever) "purge:" else "restore:") + i.id
        val mark = Trash.Removed(i.id)
        // If start refuses the operation, nothing is sent or redrawn.
        if (!state.start(op, { it }, { Trash.apply(it, mark) })) return
        render()
        // Notices use the application context because the reply can arrive after this activity has
        // finished.
        val toast = applicationContext
        lifecycleScope.launch {
            val failure = withContext(Dispatchers.IO) {
                // A thrown call becomes a message from ErrorText; otherwise the reply's error is
                // used, and null means success.
                runCatching {
                    val r = if (forever) api().call("DELETE", Trash.itemPath(i.id))
                            else api().call("POST", Trash.restorePath(i.id), "{}")
                    r.error
                }.fold({ it }, {
                    ErrorText.exception(it, if (forever) L.t(R.string.trash_activity_supprimer_definitivement_2) else "restaurer")
                })
            }
            val ok = failure == null
            if (ok) {
                // Un enregistrement restauré est signalé comme revenu dans la liste.
                if (!forever) ListReturns.add(listOf(i.id))
                // The removal is added to layer with the current time before the pending operation
                // is settled.
                layer.add(op, mark, System.currentTimeMillis())
                state.succeeded(op)
                Notice.done(toast, if (forever) L.t(R.string.trash_activity_supprime_definitivement) else L.t(R.string.main_activity_restaure_dans_liste))
            } else {
                state.failed(op)
                Notice.failed(toast, (if (forever) L.t(R.string.trash_activity_pas_supprime) else L.t(R.string.trash_activity_non_restaure)) + failure)
            }
            // Notices still appear after the activity closes, but redraw and reload happen only
            // while it is alive; the reload brings the list back in line with the server.
            if (!isFinishing && !isDestroyed) {
                render()
                load()
            }
        }
    }

    companion object {
        /** Dernier rendu lu ou reçu, servi instantanément au prochain affichage. */
        private const val CACHE = "trash"
    }
}
