/*
 * Shows and edits automatic sharing: two Conclave-wide switches for admins, the member's own
 * switch, recordings waiting to be shared, and recordings proposed for filing into a linked theme.
 * All screen state lives in the fields below, and render() rebuilds every view from them after
 * each change. load() fetches from the server and reconciles the optimistic setting. change(),
 * shareNow(), decline() and fileNow() first flip or hide something locally, then call the server,
 * and put it back if the call fails. Keys passed to Pending stop a second tap from starting a
 * duplicate request while one is still running.
 */
package systems.belvivio.app.reglages

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.audio.ThemeAccess
import systems.belvivio.app.audio.ThemeAccessSync
import systems.belvivio.app.audio.ThemeAlways
import systems.belvivio.app.audio.ThemeFiling
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.RulesPage
import systems.belvivio.app.sync.AutoShareNotices
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Réglages du partage automatique : le réglage du Conclave (admin),
 * le vôtre, les partages en attente et les rangements de thème
 * proposés.
 */
open class AutoShareActivity : ReglagesScreen() {

    /**
     * Null until a fetch returns a setting. After that it holds the value on screen, which can run
     * ahead of the server while a change is in flight.
     */
    private var sync: Optimistic<AutoShare.Setting>? = null
    /**
     * Change() calls record each change here with its start time before sending it, and mark it
     * refused when the server rejects it.
     */
    private val layer by lazy { AutoShare.layer(AutoShare.store(this)) }
    /**
     * The last pending list from the server. Rows whose recordingId is in gone are not drawn.
     */
    private var pending: List<AutoShare.Row> = emptyList()
    /**
     * Stays false until the first load callback runs, so render() can tell "still reading" apart
     * from "read and failed".
     */
    private var loaded = false
    private var error: String? = null
    // Rangées masquées en attendant la réponse.
    private val gone = mutableSetOf<String>()
    /**
     * Recording titles by id. Ids already present are filtered out before each lookup, so a title
     * is fetched once per screen.
     */
    private val titles = mutableMapOf<String, String?>()

    /**
     * False when no account is cached.
     */
    override val admin: Boolean
        get() = AccountStore.cached(this).account?.admin == true

    override fun fetch(api: ReglagesApi) = api.autoShares()

    override fun title(id: String) = AutoShareNotices.titleOf(applicationContext, id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        load()
    }

    /**
     * The caller is always told null. A failed fetch is shown on the screen through the error
     * field instead.
     */
    override fun reload(done: (String?) -> Unit) = load { done(null) }

    private fun load(done: (() -> Unit)? = null) {
        // Taken before the request leaves, so the stamp given to confirm reflects the state when
        // the fetch began. It is 0 when no setting has been loaded yet.
        val stamp = sync?.stamp() ?: 0L
        call({ fetch(it) }) { result ->
            result.value?.let { state ->
                state.setting?.let { fetched ->
                    val optimistic = sync
                    // The first fetched setting creates the holder. Later fetches go through
                    // confirm on that same holder rather than replacing it.
                    if (optimistic != null) optimistic.confirm(fetched, stamp)
                    else sync = Optimistic(fetched, layer)
                }
                pending = state.pending
                // Keeps only ids the server still lists and filing keys still stored locally, so
                // entries for rows that have left both drop out of gone.
                gone.retainAll(state.pending.map { it.recordingId }.toSet() +
                    ThemeFiling.load(applicationContext).map { "${it.recording}:${it.theme}" })
                loadTitles(state.pending.map { it.recordingId }.filterNot(titles::containsKey))
            }
            // A missing result gets a fixed message. Otherwise the result's own error is used, and
            // that is null on success, which clears any earlier error.
            error = when {
                result.missing -> L.t(R.string.auto_share_activity_ce_reglage_demande_conclave_jour)
                else -> result.error
            }
            // Set even on failure, so render() shows the unavailable message with the error
            // instead of the waiting text.
            loaded = true
            render()
            // Runs after render(), so a reload caller sees the updated screen.
            done?.invoke()
        }
    }

    private fun loadTitles(ids: List<String>) {
        if (ids.isEmpty()) return
        lifecycleScope.launch {
            // Lookups run on the IO dispatcher, one title(id) call per id. Putting the results
            // back happens on lifecycleScope's main thread.
            val found = withContext(Dispatchers.IO) { ids.associateWith { title(it) } }
            titles.putAll(found)
            // Skips redrawing once the activity is finishing or destroyed.
            if (!isFinishing && !isDestroyed) render()
        }
    }

    private fun render() {
        // The back label comes from EXTRA_BACK when the caller supplied it, and otherwise from
        // RulesPage.TITLE.
        val r = header(
            intent.getStringExtra(EXTRA_BACK) ?: RulesPage.TITLE,
            "",
            L.t(R.string.conclave_activity_partage_automatique),
        )
        intro(L.t(R.string.auto_share_activity_enregistrements_theme_relie_partages_ave))

        val current = sync?.value
        // Without a setting, only a placeholder is drawn, and pending rows are hidden too. Before
        // the first load it is waiting text. After a failed load it is the error, or a generic
        // retry message.
        if (current == null) {
            val guide = if (!loaded) waiting(L.t(R.string.auto_share_activity_lecture_partage_automatique))
            else ui.empty(
                L.t(R.string.auto_share_activity_partage_automatique_indisponible),
                error ?: L.t(R.string.admin_activity_reessayez_retour_reseau),
            )
            content.addView(guide)
            return
        }
        val reglage = sync

        // True while the holder or Pending still runs a setting change. Every setting switch and
        // the follow button are disabled then, so only one setting change runs at a time.
        val inFlight = reglage?.pending(KEY) == true || Pending.running(KEY)

        if (admin) {
            section(L.t(R.string.assistants_pour_tout_conclave))
            content.addView(ui.section {
                val myState = if (current.default)
                    L.t(R.string.auto_share_activity_chaque_membre_partage_ainsi_sans)
                else L.t(R.string.auto_share_activity_aucun_enregistrement_ne_part_sans)
                val defaultSwitch = switch(current.default, !inFlight) {
                    // Each admin switch sends both fields, copying the other one from current, so
                    // a single toggle changes only its own field.
                    val next = AutoShare.Change(admin = true, default = it,
                        memberCanChange = current.memberCanChange)
                    // The title and the old value let the revert message name the switch and the
                    // state it returns to.
                    change(next, L.t(R.string.auto_share_activity_active_par_defaut), current.default)
                }
                if (inFlight) Pending.mark(defaultSwitch)
                addView(setting(
                    L.t(R.string.auto_share_activity_active_par_defaut),
                    myState, optionControl = defaultSwitch,
                ))
                addView(ui.divider())
                val mineRead = if (current.memberCanChange)
                    L.t(R.string.auto_share_activity_modifiable_par_chaque_membre_pour)
                else L.t(R.string.auto_share_activity_meme_reglage_pour_tous)
                val mineSwitch = switch(current.memberCanChange, !inFlight) {
                    val next = AutoShare.Change(admin = true, default = current.default,
                        memberCanChange = it)
                    change(next, L.t(R.string.auto_share_activity_chaque_membre_choisit), current.memberCanChange)
                }
                if (inFlight) Pending.mark(mineSwitch)
                addView(setting(
                    L.t(R.string.auto_share_activity_chaque_membre_choisit),
                    mineRead, optionControl = mineSwitch,
                ))
                // The "set by" line appears only when updatedBy exists. A blank date is dropped
                // from it.
                current.updatedBy?.let { who ->
                    val when_ = AutoShare.at(current.updatedAt)
                    addView(ui.body(listOf(L.t(R.string.auto_share_activity_regle_par, who), when_.takeIf(String::isNotBlank)).filterNotNull().joinToString(" "), size = 12f).apply {
                        setPadding(0, ui.dp(4), 0, ui.dp(10))
                    })
                }
            })
        }

        section(L.t(R.string.auto_share_activity_pour_vous))
        content.addView(ui.section {
            // Effective is the value in force for this member. It is shown even when the switch is
            // locked because memberCanChange is false.
            val mineValue = current.effective
            val rule = AutoShare.rule(current)
            val mine = switch(mineValue, current.memberCanChange && !inFlight) {
                change(AutoShare.Change(admin = false, mine = it), L.t(R.string.auto_share_activity_partager_automatiquement), mineValue)
            }
            if (inFlight) Pending.mark(mine)
            addView(setting(
                L.t(R.string.auto_share_activity_partager_automatiquement),
                rule,
                optionControl = mine,
            ))
            // Suivre le réglage du Conclave efface votre valeur.
            if (current.memberCanChange && current.mine != null) {
                addView(ui.buttons(
                    ui.ghost(L.t(R.string.auto_share_activity_suivre_reglage_conclave), !inFlight) {
                        // Sends mine = null. The shown value is passed as before, so a failure
                        // reports the switch staying as it was.
                        change(AutoShare.Change(admin = false, mine = null),
                            L.t(R.string.auto_share_activity_partager_automatiquement), mineValue)
                    },
                ))
            }
        })

        section(L.t(R.string.devices_page_attente))
        // Rows hidden while their share or decline request is running are left out.
        val waiting = pending.filterNot { it.recordingId in gone }
        if (waiting.isEmpty()) {
            content.addView(ui.body(L.t(R.string.auto_share_activity_rien_n_attend_partir_conclave), size = 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
        } else content.addView(ui.section {
            waiting.forEachIndexed { index, row ->
                val key = rowKey(row.recordingId)
                // Uses the per-row key, so one row's running request disables only that row's
                // buttons.
                val sending = Pending.running(key)
                if (index > 0) addView(ui.divider())
                val rowView = ui.row(
                    titles[row.recordingId] ?: L.t(R.string.analyse_activity_enregistrement),
                    listOfNotNull(
                        if (row.due) L.t(R.string.notices_part_prochaine_synchronisation)
                        else L.t(R.string.auto_share_activity_partage_avec_conclave, AutoShare.at(row.dueAt)),
                        row.theme,
                    ).joinToString(" · "))
                if (sending) Pending.mark(rowView)
                addView(rowView)
                addView(ui.buttons(
                    ui.ghost(L.t(R.string.bell_partager_maintenant), !sending) { shareNow(row) },
                    ui.ghost(L.t(R.string.auto_share_activity_ne_pas_partager), !sending) { decline(row) },
                ))
            }
        })

        themeRows()
        content.addView(ui.section {
            addView(setting(
                title = L.t(R.string.main_activity_themes),
                description = L.t(R.string.auto_share_activity_ceux_relies_base_connaissances_declenche),
                rowAction = true,
            ) {
                // The extra gives the themes screen its back label.
                startActivity(Intent(this@AutoShareActivity, ThemesActivity::class.java)
                    .putExtra("systems.belvivio.app.extra.THEMES_BACK", L.t(R.string.conclave_activity_partage_automatique)))
            })
        }.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(16)
        })
        Ui.stagger(content, r, 3)
    }

    /**
     * Les enregistrements qui attendent d'être rangés dans un thème
     * relié, avec leurs boutons.
     */
    private fun themeRows() {
        // Filings are re-read from local storage on every render. Ones hidden under their
        // "recording:theme" key are skipped.
        val pending = ThemeFiling.load(applicationContext)
            .filterNot { "${it.recording}:${it.theme}" in gone }
        if (pending.isEmpty()) return
        loadTitles(pending.map { it.recording }.distinct().filterNot(titles::containsKey))
        // Falls back to an empty map when no tags are cached, and the raw theme id is shown
        // instead of a label.
        val labels = TagsStore.cached(applicationContext)?.tags
            ?.associate { it.id to it.label } ?: emptyMap()
        content.addView(ui.section {
            pending.forEachIndexed { index, item ->
                if (index > 0) addView(ui.divider())
                val title = titles[item.recording]
                    ?: L.t(R.string.analyse_activity_enregistrement)
                // Delayed filings show their due date with share and don't-share buttons. Proposed
                // ones offer file, don't file, and always file.
                val delayed = item.way == ThemeAccess.Filing.Way.DELAYED
                // A missing dueAt is formatted as 0.
                val how = if (delayed) L.t(R.string.auto_share_activity_range_le,
                    AutoShare.at(ThemeAccess.iso(item.dueAt ?: 0L))) else L.t(R.string.auto_share_activity_propose)
                addView(ui.row(title, listOf(how, labels[item.theme] ?: item.theme).joinToString(" · ")))
                val actions = mutableListOf(
                    ui.ghost(L.t(if (delayed) R.string.bell_partager_maintenant else R.string.auto_share_activity_ranger)) { fileNow(item) },
                    ui.ghost(L.t(if (delayed) R.string.auto_share_activity_ne_pas_partager else R.string.auto_share_activity_ne_pas_ranger)) {
                        // Nothing is added to gone here. The item disappears because the next
                        // render re-reads ThemeFiling after dontShare.
                        ThemeFiling.dontShare(applicationContext, item.recording, item.theme)
                        render()
                    },
                )
                if (!delayed) actions += ui.ghost(L.t(R.string.auto_share_activity_toujours_ranger)) { fileNow(item, always = true) }
                addView(ui.buttons(*actions.toTypedArray()))
            }
        }.apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(16) })
    }

    /**
     * Range l'enregistrement dans le thème; avec « Toujours ranger »,
     * le thème est aussi retenu pour la suite.
     */
    private fun fileNow(p: ThemeAccess.Filing.Pending, always: Boolean = false) {
        val app = applicationContext
        // Same key shape that themeRows() filters on.
        val key = "${p.recording}:${p.theme}"
        // Hidden before the background work starts, and put back in the callback below if filing
        // fails.
        gone += key
        render()
        Thread {
            // « Toujours ranger » : côté serveur si le thème est partagé,
            // sinon, ou en cas d'échec, en local.
            if (always) {
                val sharing = TagsStore.cached(app)?.tag(p.theme)?.sharing
                // The server is tried only when the tag is cached with sharing info. An exception
                // yields null, which falls back to the local ThemeAlways flag.
                val updated = if (sharing != null) runCatching {
                    ReglagesApi(AppSettings(app)).setThemeWhen(p.theme, "now").value
                }.getOrNull() else null
                if (updated != null) TagsStore.withSharing(app, p.theme, updated)
                else ThemeAlways.set(app, p.theme, true)
            }
            val error = runCatching {
                // The theme goes in the second list, and for vault filings also in the fourth. The
                // third list is empty.
                ThemeAccessSync(app).setThemes(
                    p.recording, listOf(p.theme), emptyList(),
                    if (p.vault) listOf(p.theme) else emptyList())
            }.getOrElse { ErrorText.exception(it, L.t(R.string.theme_access_refuse)) }
            // Rangé : la demande est oubliée.
            if (error == null) ThemeFiling.dontShare(app, p.recording, p.theme)
            runOnUiThread {
                // On failure the key leaves gone, so the item shows again with a notice.
                if (error != null) { gone -= key; Notice.failed(app, error) }
                if (!isFinishing && !isDestroyed) render()
            }
        }.start()
    }

    /** Change le réglage puis recale local sur la réponse serveur. */
    private fun change(next: AutoShare.Change, title: String, before: Boolean) {
        // Does nothing before the first load, or while another setting change is running.
        val optimistic = sync ?: return
        if (Pending.running(KEY)) return
        // Start applies next to the shown value under KEY. A false result abandons the change
        // before anything is sent.
        if (!optimistic.start(KEY, { AutoShare.apply(it, next) })) return

        val changeKey = AutoShare.key(next)
        layer.add(changeKey, next, System.currentTimeMillis())
        render()
        call({
            val result = if (next.admin) it.setAutoShareSettings(next.default, next.memberCanChange)
            else it.setMyAutoShare(next.mine)
            if (result.value == null && result.error != null) layer.refused(changeKey)
            // Wraps the result with a message that the switch stays at before, used when the
            // change is reverted.
            Reverted.explained(result, Reverted.switchStays(title, before))
        }, key = KEY) { result ->
            val value = result.value
            if (value != null) {
                // On success the server's value replaces the local guess. On failure, failed(KEY)
                // lets the holder drop the change.
                optimistic.confirm(value)
                optimistic.succeeded(KEY)
            } else optimistic.failed(KEY)
            render()
        }
    }

    /** Partage l'enregistrement tout de suite. */
    private fun shareNow(r: AutoShare.Row) {
        val app = applicationContext
        val key = rowKey(r.recordingId)
        // Send returns false when a request for this row key is already running. In that case
        // nothing is hidden.
        val started = Pending.send(key, null, null, { AutoShareNotices.open(app, r, "now") }) { result ->
            if (result.value == null) Notice.failed(app, L.t(R.string.auto_share_activity_pas_encore_partage, r.withWhom, result.error ?: L.t(R.string.bell_partage_refuse)))
            else Notice.done(app, L.t(R.string.bell_partage, r.withWhom))
            after(r, result.value != null)
        }
        if (!started) return
        // The row is hidden only once its request has actually started.
        gone += r.recordingId
        render()
    }

    /** Refuse ce partage automatique auprès du serveur. */
    private fun decline(r: AutoShare.Row) {
        val app = applicationContext
        val api = ReglagesApi(settings)
        val key = rowKey(r.recordingId)
        // Counts as success whenever there is no error. ShareNow instead needs a non-null value.
        val started = Pending.send(key, null, null, { api.declineAutoShare(r.recordingId) }) { result ->
            result.error?.let { Notice.failed(app, L.t(R.string.auto_share_activity_partage_reste_prevu, it)) }
            after(r, result.error == null)
        }
        if (!started) return
        gone += r.recordingId
        render()
    }

    /**
     * On success the row's notification is cancelled. On failure the row is unhidden. A live
     * screen then redraws and refetches, so the list follows the server.
     */
    private fun after(r: AutoShare.Row, ok: Boolean) {
        if (ok) Notifications.cancel(applicationContext, AutoShare.slot(r.recordingId))
        else gone -= r.recordingId
        if (!isFinishing && !isDestroyed) {
            render()
            load()
        }
    }

    /**
     * Kept distinct from KEY, so a row request and a setting change never block each other.
     */
    private fun rowKey(id: String) = "auto-share:row:$id"

    override val refreshes: Boolean
        get() = true

    companion object {
        /**
         * Intent extra holding the back label shown in the header.
         */
        const val EXTRA_BACK = "systems.belvivio.app.extra.AUTO_SHARE_BACK"
        private const val KEY = "auto-share:setting"
    }
}
