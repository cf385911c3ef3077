/*
 * Lists the account's shares and lets the user revoke active ones. `load` fetches external links
 * and member shares off the main thread, builds a `Shares.State`, confirms it into the
 * `Optimistic` holder and writes it to `ScreenCache`. `render` rebuilds the whole content from
 * `state.value` on every call. A revocation goes from `ask` through `ShareConfirm` to `revoke`.
 * `revoke` starts an optimistic change, calls the server, then either records the change in
 * `layer` or rolls it back, and reloads either way.
 */
package systems.belvivio.app.partage

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.ScreenCache
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.ShareConfirm

/** Account-level view of every share: external links and recordings shared with members or
 *  the conclave, each revocable while active. */
class SharesActivity : ReglagesScreen() {

    /**
     * Shared by `state` and `revoke`, which adds each change the server accepted, with its time.
     */
    private val layer by lazy { Shares.layer(Shares.store(this)) }
    /**
     * Read once; null when nothing was cached, which decides whether a failed first load shows an
     * error screen.
     */
    private val cached: Shares.State? by lazy { ScreenCache.read(this, CACHE, Shares.State::class.java) }
    /**
     * Starts from the cached lists so the screen can show them before the network answers.
     */
    private val state by lazy {
        Optimistic(
            cached ?: Shares.State(),
            layer,
        )
    }
    /**
     * `loaded` means there is data to show, from the cache or a fetch.
     */
    private var loaded = false
    /**
     * `fetched` turns true after the first load completes, so `onResume` reloads only on later
     * returns to the screen.
     */
    private var fetched = false
    /**
     * `fetchedList` stays true once any fetch produced a list, so later failures keep that list
     * instead of an error.
     */
    private var fetchedList = false
    private var error: String? = null
    /**
     * Used by `date` as the default format; built once with the app's locale.
     */
    private val stamp = SimpleDateFormat(L.t(R.string.share_activity_mmm_hh_mm), L.locale())
    private val day = SimpleDateFormat("d MMM", L.locale())

    /** Titles kept on this device, used when the server gives none. */
    private val titles: Map<String, SealedTitles.Known> by lazy {
        // A failed load gives an empty map, so titles fall back to the generic labels.
        runCatching { SealedTitles.load(this) }.getOrDefault(emptyMap())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a cache, the first render shows the cached lists instead of the waiting row.
        loaded = cached != null
        render()
        load()
    }

    override fun onResume() {
        super.onResume()
        // The first `onResume` follows `onCreate`, whose load is already running, so it is
        // skipped.
        if (fetched) load()
    }

    /** Pull-to-refresh reruns the load. */
    override val refreshes: Boolean get() = true
    override fun reload(done: (error: String?) -> Unit) = load(done)

    private fun load(done: ((String?) -> Unit)? = null) {
        // Taken before the fetch and handed to `confirm` with the fresh state, so the holder knows
        // when the server data was requested.
        val since = state.stamp()
        // `settle` is called once the results arrive, before they are parsed.
        val settle = copyRefreshing(cached != null, done != null)
        lifecycleScope.launch {
            val (links, membersRaw) = withContext(Dispatchers.IO) {
                // The two lists are fetched together but fail independently.
                PartageApi(settings).allLinks() to membres().sharesRaw()
            }
            // The activity is gone, so the results are dropped without rendering.
            if (isFinishing || isDestroyed) return@launch
            settle()

            // Parsed only when the request succeeded; null marks the member list unavailable, and
            // `render` then shows the version notice instead.
            val members = if (membersRaw.error == null) Shares.parseShares(membersRaw.body) else null
            // If either list arrived, the state is replaced. Example: links fail and members
            // succeed gives `State(current links, members, true)`.
            if (links.value != null || members != null) {
                val next = Shares.State(links.value?.map { Shares.linkItem(it) } ?: state.value.links, members.orEmpty(), membersAvailable = members != null)
                state.confirm(
                    next,
                    since,
                )
                fetchedList = true
                ScreenCache.write(this@SharesActivity, CACHE, next)
            }
            // A full error screen appears only when both lists failed and nothing was cached or
            // fetched before; otherwise the older data stays.
            error = links.error.takeIf { links.value == null && members == null && cached == null && !fetchedList }
            loaded = true
            fetched = true
            render()
            // The pull-to-refresh callback hears only about a links failure, and only when no
            // error screen is shown; a members failure is not reported there.
            done?.invoke(links.error.takeIf { error == null })
        }
    }

    private fun render() {
        // `header` returns the flag passed to `Ui.stagger` at the end.
        val animate = header(L.t(R.string.account_page_parametres), L.t(R.string.shares_activity_voix_partage), L.t(R.string.account_page_liens_partages))
        intro(L.t(R.string.shares_activity_liens_externes_partages_avec_membres))
        content.addView(ui.section {
            addView(ui.row(L.t(R.string.shares_activity_contenu_nouveaux_liens), L.t(R.string.shares_activity_version_pseudonymisation_duree),
                clickable = true,
                onClick = { startActivity(Intent(this@SharesActivity, PartageReglagesActivity::class.java)) }))
        })

        // Before any data, only the header, intro, settings row and waiting row appear.
        if (!loaded) {
            content.addView(waiting(L.t(R.string.shares_activity_lecture_partages)))
            return
        }
        error?.let {
            content.addView(ui.empty(L.t(R.string.shares_activity_partages_indisponibles), it))
            return
        }

        val v = state.value
        // Links with a change in progress stay among the active ones, so their disabled row keeps
        // its place during a revocation.
        val (active, ended) = v.links.partition { it.active || state.pending(it.key) }

        section(L.t(R.string.shares_activity_liens_actifs))
        content.addView(ui.section {
            if (active.isEmpty()) addView(ui.body(L.t(R.string.shares_activity_aucun_lien_actif), size = 13f))
            active.forEachIndexed { i, item ->
                if (i > 0) addView(ui.divider())
                addView(row(item))
            }
        })

        section(L.t(R.string.shares_activity_avec_membres))
        content.addView(ui.section {
            when {
                // False when the members request failed.
                !v.membersAvailable -> addView(ui.body(
                    L.t(R.string.shares_activity_liste_disponible_avec_version_plus),
                    size = 13f))
                v.members.isEmpty() -> addView(ui.body(L.t(R.string.shares_activity_aucun_partage_avec_membres), size = 13f))
                else -> v.members.forEachIndexed { i, item ->
                    if (i > 0) addView(ui.divider())
                    addView(row(item))
                }
            }
        })

        // Ended links, capped at ENDED_SHOWN.
        if (ended.isNotEmpty()) {
            section(L.t(R.string.shares_activity_liens_termines))
            content.addView(ui.section {
                // Only the first `ENDED_SHOWN` ended links are shown, in the order received.
                ended.take(ENDED_SHOWN).forEachIndexed { i, item ->
                    if (i > 0) addView(ui.divider())
                    addView(row(item))
                }
            })
        }
        Ui.stagger(content, animate, 3)
    }

    /**
     * The fallback order is the server title, then a non-blank title kept on the device, then a
     * generic label. Links and sealed recordings get the encrypted-recording label.
     */
    private fun title(item: Shares.Item): String = item.title
        ?: titles[item.recordingId]?.title?.takeIf { it.isNotBlank() }
        ?: if (item.sealed || item.kind == Shares.Kind.LINK) L.t(R.string.shares_activity_enregistrement_chiffre)
        else L.t(R.string.analyse_activity_enregistrement)

    /**
     * A null or unparseable date gives null, which `listOfNotNull` then drops from the facts.
     */
    private fun date(iso: String?, f: SimpleDateFormat = stamp): String? =
        Recordings.parseDate(iso)?.let { f.format(Date(it)) }

    private fun row(item: Shares.Item): View {
        // While its change is pending, the row is disabled and shows only a revoking or removing
        // status.
        if (state.pending(item.key)) {
            return ui.row(title(item), if (item.kind == Shares.Kind.LINK) Pending.REVOKING else Pending.REMOVING,
                enabled = false)
        }
        val facts = when (item.kind) {
            Shares.Kind.LINK -> {
                val views = item.views?.let {
                    // Example: `views` 3 and `maxViews` 10 pass 3, the plural "s" and the "sur"
                    // text for 10. With `views` 1 the suffix is empty.
                    L.t(R.string.share_activity_ouverture, it, if (it > 1) "s" else "",
                        item.maxViews?.let { m -> L.t(R.string.share_activity_sur, m) } ?: "")
                }
                // Expiry is shown only for active links.
                val expires = if (item.active) date(item.expiresAt)?.let { L.t(R.string.share_activity_expire_2, it) } else null
                listOfNotNull("Lien externe", Shares.versionLabel(item.version), item.who, expires, views)
            }
            else -> listOfNotNull(item.who, Shares.versionLabel(item.version), date(item.at, day)?.let { L.t(R.string.shares_activity_depuis, it) })
        }.joinToString(" · ")

        // Ended links carry a muted pill with their state.
        return ui.row(title(item), facts, action = if (item.kind == Shares.Kind.LINK && !item.active)
            ui.pill(Shares.stateLabel(item.state), Ui.Tone.MUTED) else null,
            clickable = item.active, onClick = { if (item.active) ask(item) })
    }

    private fun ask(item: Shares.Item) {
        // Each kind maps to a message, a button label and a `ShareConfirm` action. `revoke` runs
        // only from `ShareConfirm`'s callback.
        val (message, button, action) = when (item.kind) {
            Shares.Kind.LINK -> Triple(L.t(R.string.share_activity_revoquer_ce_lien_il_cesse), L.t(R.string.share_activity_revoquer),
                ShareConfirm.Action.RevokeLink)
            Shares.Kind.MEMBER -> Triple(L.t(R.string.shares_activity_retirer_ce_partage_avec_enregistrement, item.who), "Retirer",
                ShareConfirm.Action.RemoveMember(item.who))
            Shares.Kind.CONCLAVE -> Triple(L.t(R.string.shares_activity_ne_plus_partager_cet_enregistrement), "Retirer",
                ShareConfirm.Action.LeaveConclave)
        }
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(button) { _, _ -> ShareConfirm.confirm(this, action) { revoke(item) } }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Revokes optimistically; the change is kept only once the server accepts it. */
    private fun revoke(item: Shares.Item) {
        val change = Shares.Revoke(item.key)
        // If `start` declines the change, nothing is rendered or sent.
        if (!state.start(item.key, during = { Shares.apply(it, change) })) return
        render()

        // The application context lets the failure notice appear even after the activity has
        // finished.
        val app = applicationContext
        Pending.scope.launch {
            val err: String? = withContext(Dispatchers.IO) {
                // Exceptions become error text, so they take the same rollback path as server
                // errors.
                runCatching {
                    when (item.kind) {
                        Shares.Kind.LINK -> PartageApi(settings).revoke(item.linkId ?: "").error
                        Shares.Kind.MEMBER -> membres().updateSharing(item.recordingId, remove = listOf(item.memberId ?: "")).error
                        Shares.Kind.CONCLAVE -> membres().updateSharing(item.recordingId, conclave = false).error
                    }
                }.getOrElse { ErrorText.exception(it, L.t(R.string.shares_activity_revoquer_ce_partage)) }
            }
            if (err == null) {
                // Recorded in `layer` only after the server accepts, stamped with the current
                // time.
                layer.add(item.key, change, System.currentTimeMillis())
                state.succeeded(item.key)
            } else {
                state.failed(item.key)
                Notice.failed(app, L.t(R.string.shares_activity_partage_reste_place, err))
            }
            // `state` is settled either way, but the screen is redrawn and reloaded only while the
            // activity is alive.
            if (!isFinishing && !isDestroyed) {
                render()
                load()
            }
        }
    }

    /**
     * A new client is built on each call from the current `settings` URL and token.
     */
    private fun membres() = MembresApi(ServerApi(settings.baseUrl, settings.deviceToken))

    companion object {
        // Caps the ended-links section.
        private const val ENDED_SHOWN = 30
        // Key for this screen's `ScreenCache` entry.
        private const val CACHE = "shares"
    }
}
