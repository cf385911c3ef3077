/*
 * Shows either a conclave's usage statistics or its organisation settings, chosen by an intent
 * extra. Both views come from one GestionApi fetch plus a VoixApi voice-sharing fetch. load()
 * fetches off the main thread and stores the page, the HTTP code, the error and an Optimistic
 * holder of the editable Gestion; render() then rebuilds the whole content from those fields.
 * Name, retention and mail-language edits go through save(), which applies them locally, sends
 * them through Pending and re-renders when the answer comes. Logo changes use their own busy flag
 * and end by reloading from the server.
 */
package systems.belvivio.app.gestion

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.admin.AdminActivity
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.reglages.Reverted
import systems.belvivio.app.reglages.ThemesActivity
import systems.belvivio.app.ui.ConclaveLogo
import systems.belvivio.app.ui.Durations
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.voix.VoixApi

/** Conclave administration: usage statistics, or the organisation settings when opened
 *  with EXTRA_ORGANISATION. Each change shows at once and is confirmed by the server's answer. */
class GestionActivity : ReglagesScreen() {
    /**
     * Overrides the base screen's refreshes flag; refresh requests arrive through reload, which
     * reuses load.
     */
    override val refreshes = true

    /** True when opened for the organisation settings rather than the statistics. */
    private val organisation by lazy { intent.getBooleanExtra(EXTRA_ORGANISATION, false) }

    /**
     * Last page received; null until a fetch returns one, and kept across a failed fetch only when
     * that failure carried no HTTP code.
     */
    private var page: GestionApi.Page? = null
    /**
     * Error text of the last fetch, shown in the empty state when neither a 404 nor a 403 applies.
     */
    private var error: String? = null
    /**
     * HTTP status of the last fetch; 0 means the fetch failed without a status, which lets load
     * keep the previous page.
     */
    private var code = 0
    /**
     * Starts true so the first render, made before any fetch returns, shows the waiting view
     * instead of an error.
     */
    private var loading = true
    /**
     * Selected statistics period, 30 by default; it decides which period chip is checked, and
     * changing it triggers load(null).
     */
    internal var days = 30
    /**
     * Created from the first fetched Gestion and confirmed by later ones; while it is null, save()
     * returns without doing anything.
     */
    private var sync: Optimistic<GestionApi.Gestion>? = null
    /**
     * True from the start of an upload or removal until logoDone; it blocks logo() and marks the
     * logo row as pending.
     */
    private var logoBusy = false
    /**
     * Replaced only when the sharing fetch returns non-null, so a failed fetch keeps the last
     * known policy.
     */
    private var voiceSharing: VoixApi.Sharing? = null

    /**
     * Registered as a field so the launcher exists before the activity starts; a null uri means
     * the picker closed without a choice and is ignored.
     */
    private val pickLogo = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) picked(uri) }

    /**
     * Renders once before loading, so the waiting view is on screen while the first fetch runs.
     */
    override fun onCreate(s: Bundle?) { super.onCreate(s); render(); load(null) }

    /**
     * The caller's done callback is passed through to load, which reports an error to it only when
     * a page is shown.
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    /**
     * Both fetches run one after the other on the IO dispatcher. The results are applied on the
     * main thread only if the activity is not finishing.
     */
    private fun load(done: ((String?) -> Unit)?) {
        loading = true
        // The stamp is read before the request starts and handed to confirm with the fetched
        // Gestion, tying the answer to the edit state as it was when the request left.
        val stamp = sync?.stamp() ?: 0L
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { loadPage(this@GestionActivity) }
            val sharing = withContext(Dispatchers.IO) { loadSharing(this@GestionActivity) }
            if (sharing != null) voiceSharing = sharing
            if (isFinishing) return@launch
            loading = false
            /** Keeps the last page when the fetch failed without an HTTP code. */
            page = r.value ?: page.takeIf { r.code == 0 }
            // The first successful fetch creates the Optimistic holder; later fetches confirm into
            // it rather than replacing it, so pending local edits are not dropped.
            r.value?.gestion?.let { sync?.confirm(it, stamp) ?: run { sync = Optimistic(it) } }
            error = r.error
            code = r.code
            render()
            // With no page to show, the error already fills the content, so done receives null;
            // with a page, done receives the error, which is null after a success.
            done?.invoke(r.error.takeIf { page != null })
        }
    }

    /**
     * Rebuilds the screen from the stored fields. The sync value is preferred over the page's
     * Gestion, so an edit still waiting for the server shows at once.
     */
    private fun render() {
        val gestion = sync?.value ?: page?.gestion
        val nom = gestion?.conclave?.name ?: "Conclave"
        val animate = header("Conclave", nom,
            L.t(if (organisation) R.string.gestion_activity_organisation
                else R.string.conclave_activity_statistiques))

        // Period chips appear in statistics mode while there is no page yet or the page has usage
        // data; they are hidden when a page arrived without usage.
        if (!organisation && page.let { it == null || it.usage != null }) content.addView(periods())
        val p = page
        // With no page, one placeholder is chosen: waiting while loading, then specific messages
        // for 404 and 403, otherwise the stored error or a generic unreachable message.
        if (p == null) {
            content.addView(when {
                loading -> waiting(L.t(if (organisation) R.string.gestion_activity_lecture_organisation
                                       else R.string.admin_activity_lecture_statistiques))
                code == 404 -> LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.empty(L.t(R.string.gestion_activity_servi_par_conclave),
                        L.t(R.string.gestion_activity_pas_encore_servis_application_mobile)))
                }
                code == 403 -> ui.empty(L.t(R.string.gestion_activity_reserve_administrateurs_conclave),
                    L.t(R.string.gestion_activity_role_demander_administrateur_conclave))
                else -> ui.empty(error ?: L.t(R.string.direct_mode_conclave_injoignable), "")
            })
            return
        }
        // Organisation mode draws the settings from the sync value when it exists; statistics mode
        // falls back to an unavailable notice when the page has no usage.
        if (organisation) gestion(sync?.value ?: p.gestion) else p.usage?.let { usage(it) } ?: run {
            content.addView(ui.empty(L.t(R.string.gestion_activity_statistiques_indisponibles),
                L.t(R.string.gestion_activity_pas_encore_servies_application_mobile)))
        }
        Ui.stagger(content, animate, 4)
    }

    /** Period chips; picking another one reloads the statistics. */
    private fun periods(): View {
        // Single selection with selection required keeps exactly one period checked, so tapping
        // the checked chip cannot clear it.
        val group = ChipGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = true
            setPadding(ui.dp(4), ui.dp(12), 0, 0)
        }
        GestionApi.DAYS.forEach { d ->
            group.addView(Chip(this).apply {
                text = L.t(R.string.admin_activity_jours, d)
                isCheckable = true; isChecked = d == days
                // Tapping the chip that is already selected does not reload.
                setOnClickListener { if (days != d) { days = d; load(null) } }
            })
        }
        return group
    }

    /** Utilization: rates and headroom, what load costs, and the times that make up a pass. */
    private fun usage(u: GestionApi.Usage) {
        val c = content
        val use = u.utilisation

        // The peak percentage is added to the utilisation subtitle only when the server reports
        // one.
        c.addView(ui.statRow(ui.stat(L.t(R.string.voix_activity_utilisation), use.globalPct?.roundToInt(),
            if (use.peakPct != null) "moyenne ; pic ${pct(use.peakPct)}" else "moyenne", "%"),
            ui.stat("Marge", use.marginAudioH?.roundToInt(),
                L.t(R.string.gestion_activity_heures_audio_plus_par_jour), "h")))

        val attente = if (use.waitP90S != null) L.t(R.string.gestion_activity_mediane_9_sur_10_sous, minutes(use.waitP90S!!)) ?: L.t(R.string.gestion_activity_aucune_passe_relevee)
        else L.t(R.string.gestion_activity_aucune_passe_relevee)

        // The median wait arrives in seconds and is shown in whole minutes: 150 s gives 2.5, which
        // roundToInt rounds up to 3.
        c.addView(ui.statRow(ui.stat(L.t(R.string.gestion_activity_attente), use.waitMedianS?.let { (it / 60).roundToInt() },
            attente, "min"),
            ui.stat(L.t(R.string.gestion_activity_coffre_libre), u.disk.freeGb?.roundToInt(),
                u.disk.fullOn?.let { L.t(R.string.gestion_activity_plein_vers, date(it)) }
                    ?: L.t(R.string.gestion_activity_pas_croissance_mesuree), "Go")))

        section(L.t(R.string.gestion_activity_taux_utilisation_par_jour))
        intro(use.method ?: "")
        // Daily global utilisation as a line chart; days without a value stay null in the series,
        // and the scale is capped at 100.
        c.addView(chart(GestionCharts.Line(ui, use.days.map { it.globalPct },
            use.days.map { it.date }, "%", 100.0)))
        section(L.t(R.string.gestion_activity_heures_chargees))
        intro(L.t(R.string.gestion_activity_part_temps_occupe_heure_par))
        // Hours without a value count as 0. The axis labels run 00 to 23 zero-padded, with a
        // second label list written as the hour followed by a narrow space and h.
        c.addView(chart(GestionCharts.Bars(ui, use.hours.map { it ?: 0.0 },
            (0..23).map { String.format("%02d", it) }, "%", true, 100.0,
            (0..23).map { "$it\u202fh" })))

        /** Machine: what a pass costs and how loaded the machine is. */
        section(L.t(R.string.gestion_activity_machine))
        c.addView(ui.section {
            addView(ui.row(L.t(R.string.key_release_transcription),
                L.t(R.string.gestion_activity_temps, pct(use.transcriptionPct))
                    + (use.rtf?.let { L.t(R.string.gestion_activity_fois_temps_reel, num(it)) } ?: "")))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.gestion_activity_modele_langue),
                L.t(R.string.gestion_activity_temps, pct(use.llmPct))))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.gestion_activity_capacite),
                use.capacityAudioH?.let { L.t(R.string.gestion_activity_h_audio_par_jour_plein, num(it)) } ?: "—"))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.gestion_activity_processeur_gpu_memoire),
                listOf(mean(use.days.map { it.cpuPct }), mean(use.days.map { it.gpuPct }),
                    mean(use.days.map { it.memPct })).joinToString(" \u00b7 ") { pct(it) } + " en moyenne"))
            addView(ui.divider())
            // Received and sent traffic are summed over the period with missing days counted as 0,
            // then formatted by mb.
            addView(ui.row(L.t(R.string.gestion_activity_reseau),
                L.t(R.string.gestion_activity_recus_envoyes, mb(use.days.sumOf { it.netRxMb ?: 0.0 }), mb(use.days.sumOf { it.netTxMb ?: 0.0 }))))
            addView(ui.divider())
            // Successful passes are summed from the daily rows, while failures come as one total
            // for the period.
            addView(ui.row(L.t(R.string.gestion_activity_passes),
                L.t(R.string.gestion_activity_reussies_echec, use.days.sumOf { it.passes }, use.failures)
                    + (use.turnaroundMedianS?.let { L.t(R.string.gestion_activity_retour, minutes(it)) } ?: "")))
        })

        /** Storage: disk use over time; the growth note needs the server's daily rate. */
        section(L.t(R.string.gestion_activity_coffre_occupe))
        val d = u.disk
        // The growth sentence needs used space, total space and the daily rate all present; used
        // and total are rounded to whole gigabytes before formatting.
        intro(if (d.gbPerDay != null && d.usedGb != null && d.totalGb != null)
            L.t(R.string.gestion_activity_go_sur_go_plus_par, num(d.usedGb.roundToInt().toDouble()), num(d.totalGb.roundToInt().toDouble()), num(d.gbPerDay))
        else L.t(R.string.gestion_activity_trois_jours_releves_sont_necessaires))
        // Disk-use line chart with no maximum passed, unlike the percentage charts.
        c.addView(chart(GestionCharts.Line(ui, use.days.map { it.diskUsedGb }, use.days.map { it.date }, "Go")))

        /** Activity: volumes for the period and who produced them. */
        val act = u.activity
        section(L.t(R.string.gestion_activity_activite))
        c.addView(ui.statRow(
            ui.stat(L.t(R.string.donnees_activity_enregistrements), act.recordings, L.t(R.string.gestion_activity_sur_jours, u.days)),
            ui.stat("Audio", act.audioH.roundToInt(), L.t(R.string.gestion_activity_heures_enregistrees), "h")))
        c.addView(ui.statRow(
            ui.stat(L.t(R.string.gestion_activity_versions), act.versions, L.t(R.string.gestion_activity_filtree_par_politique, act.filtered, if (act.filtered > 1) "s" else "")),
            ui.stat(L.t(R.string.gestion_activity_partages), act.shares, L.t(R.string.gestion_activity_faits_depuis_conclave))))

        c.addView(ui.body(L.t(R.string.gestion_activity_enregistrements_par_jour), size = 13f).apply {
            setPadding(ui.dp(4), ui.dp(18), 0, 0) })
        c.addView(chart(GestionCharts.Bars(ui, act.days.map { it.recordings.toDouble() },
            act.days.map { it.date }, "")))
        c.addView(ui.body(L.t(R.string.gestion_activity_par_personne), size = 13f).apply {
            setPadding(ui.dp(4), ui.dp(18), 0, 0) })
        // Each person's detail shows the recording count, with audio hours appended only when
        // known.
        c.addView(counts(act.members) { L.t(R.string.gestion_activity_enregistrement, it.n, if (it.n > 1) "s" else "") +
            (it.audioH?.let { h -> " \u00b7 " + num(h) + "\u202fh" } ?: "") })
        c.addView(ui.body(L.t(R.string.gestion_activity_ce_qui_sort_conclave), size = 13f).apply {
            setPadding(ui.dp(4), ui.dp(18), 0, 0) })
        // Exits show only their count as detail.
        c.addView(counts(act.exits) { it.n.toString() })

        /** Health: whether the service runs and whether its keys are in place. */
        val h = u.health
        section(L.t(R.string.gestion_activity_sante))
        c.addView(ui.section {
            // Dividers go between daemons only. A running daemon shows text and no pill; a stopped
            // one shows an error pill; an unknown state shows a muted pill.
            h.daemons.forEachIndexed { i, dae ->
                if (i > 0) addView(ui.divider())
                addView(ui.row(dae.label, when (dae.up) { true -> L.t(R.string.gestion_activity_marche); else -> null },
                    when (dae.up) { true -> null; false -> ui.pill(L.t(R.string.gestion_activity_arrete), Ui.Tone.ERROR, false, true); else -> ui.pill(L.t(R.string.gestion_activity_non_lu), Ui.Tone.MUTED) }))
            }
            addView(ui.divider())
            addView(ui.row(L.t(R.string.evidence_certificat),
                h.certificateExpires?.let { L.t(R.string.gestion_activity_valable_jusqu, date(it)) } ?: L.t(R.string.gestion_activity_non_lu_2)))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.gestion_activity_empreinte_cle_audio), h.keyFingerprint ?: L.t(R.string.gestion_activity_non_lue)))
            addView(ui.divider())
            addView(ui.row("Sauvegarde", h.backup ?: L.t(R.string.gestion_activity_aucune_sauvegarde_configuree)))
            // The last-failure row and one row per error entry appear only when present, each with
            // its own leading divider.
            h.lastFailure?.let {
                addView(ui.divider())
                addView(ui.row(L.t(R.string.gestion_activity_dernier_echec), it))
            }
            h.errors.forEach { (w, n) ->
                addView(ui.divider())
                addView(ui.row(L.t(R.string.gestion_activity_erreur, w), n))
            }
        })
    }

    /** One keyed ranking, scaled to its own leader. */
    private fun counts(items: List<GestionApi.Count>, detail: (GestionApi.Count) -> String): View =
        ui.section {
            // An empty list shows the nothing-in-period line, and the loop below then adds
            // nothing.
            if (items.isEmpty()) addView(ui.body(L.t(R.string.gestion_activity_rien_sur_periode), size = 13f))
            // The scale is at least 1, so the division below never divides by zero. With counts 8,
            // 4 and 2 the bars fill 1.0, 0.5 and 0.25.
            val max = maxOf(items.maxOfOrNull { it.n } ?: 1, 1)
            items.forEachIndexed { i, it ->
                if (i > 0) addView(ui.space(14))
                addView(LinearLayout(this@GestionActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(ui.title(it.label, 15f).apply {
                        // Zero width with weight 1 lets the label take the remaining space and
                        // push the detail to the right; -2 is WRAP_CONTENT.
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
                    addView(ui.body(detail(it), size = 13f).apply { setPadding(ui.dp(10), 0, 0, 0) })
                })
                addView(ui.bar(it.n.toFloat() / max, false))
            }
        }

    /**
     * Charts span the full width (-1 is MATCH_PARENT), keep their own height and sit 12 dp below
     * what precedes them.
     */
    private fun chart(v: View) = v.apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(12) } }

    /** Organization: the conclave's name, logo, audio retention and mail language, each
     *  administrator policy, and the settings made elsewhere. */
    private fun gestion(g: GestionApi.Gestion) {
        val k = g.conclave
        section(L.t(R.string.gestion_activity_organisation))
        content.addView(ui.section(true) {
            // The conclave rows need the conclave record; without it only the administrator specs
            // and the elsewhere list are drawn.
            if (k != null) {
                addView(pendingIf(setting(L.t(R.string.gestion_activity_nom_conclave), k.name, null, null, true) { rename(k) }, NAME))
                addView(ui.divider())
                addView(setting("Logo", if (k.logoUrl != null) L.t(R.string.gestion_activity_visible_par_tous_membres) else L.t(R.string.gestion_activity_initiale_conclave_par_defaut),
                    null,
                    FrameLayout(this@GestionActivity).apply {
                        addView(ui.workspaceTile(k.name, 40, k.logoUrl),
                            FrameLayout.LayoutParams(ui.dp(40), ui.dp(40)))
                    }, true) { logo(k) }.also { if (logoBusy) Pending.mark(it) })
                addView(ui.divider())
                addView(pendingIf(setting(L.t(R.string.gestion_activity_conservation_audio),
                    if (k.audioDays == 0) L.t(R.string.gestion_activity_garde_jusqu_suppression)
                    else L.t(R.string.gestion_activity_jours_puis_efface_transcriptions_restent, k.audioDays), null, null, true) { retention(k) }, AUDIO))
                if (k.langs.isNotEmpty()) {
                    addView(ui.divider())
                    addView(pendingIf(setting(L.t(R.string.gestion_activity_langue_mails),
                        k.langs.firstOrNull { it.first == k.lang }?.second ?: k.lang.orEmpty(), null, null, true) { language(k) }, LANG))
                }
                /** Voice sharing policy, shown read-only. */
                voiceSharing?.let {
                    addView(ui.divider())
                    addView(setting(VoiceSharingRule.LABEL, VoiceSharingRule.detail(it), null, null, false, false))
                }
            }
            // Each spec gets a divider unless it is the first row of a section that has no
            // conclave rows above it.
            g.specs.forEachIndexed { i, spec ->
                if (i > 0 || k != null) addView(ui.divider())
                // Bool specs read as on or off, email specs show a placeholder when blank, and any
                // other kind is read as whole hours through hours(). All of them are read-only and
                // end with the panel name.
                addView(setting(spec.label, when (spec.kind) {
                    "bool" -> if (g.bool(spec.key)) L.t(R.string.gestion_activity_active) else L.t(R.string.gestion_activity_desactive)
                    "email" -> g.text(spec.key).ifBlank { L.t(R.string.gestion_activity_aucune_adresse) }
                    else -> g.int(spec.key)?.let(::hours) ?: "—"
                } + " \u00b7 $PANEL", spec.by, null, false, false))
            }
        })
        // The plural suffixes are chosen here for members, administrators and open invitations,
        // each singular only when its count is 1 or lower.
        if (k != null) content.addView(ui.body(
            L.t(R.string.gestion_activity_membre_dont_administrateur_invitation_ou, k.members, if (k.members > 1) "s" else "", k.admins, if (k.admins > 1) "s" else "", k.invitationsOpen, if (k.invitationsOpen > 1) "s" else "", if (k.invitationsOpen > 1) "s" else ""), size = 12f
        ).apply { setPadding(ui.dp(4), ui.dp(10), 0, 0) })

        if (g.elsewhere.isNotEmpty()) {
            section(L.t(R.string.gestion_activity_regle_ailleurs))
            content.addView(ui.section {
                g.elsewhere.forEachIndexed { i, item ->
                    if (i > 0) addView(ui.divider())
                    // Only these three app keys map to a screen in this app; any other key gets no
                    // target.
                    val app = when (item.app) {
                        "membres" -> ConclaveActivity::class.java
                        "administration" -> AdminActivity::class.java
                        "themes" -> ThemesActivity::class.java
                        else -> null
                    }
                    /** Known apps open their own screen; the others point to the panel. */
                    addView(setting(item.label,
                        if (app != null) item.detail else L.t(R.string.gestion_activity_sur_panneau_conclave, item.detail),
                        null, null, app != null,
                        onClick = app?.let { target ->
                            { startActivity(Intent(this@GestionActivity, target)); overridePendingTransition(R.anim.enter_up, R.anim.hold) }
                        }))
                }
            })
        }
    }

    /**
     * A row is marked when sync holds an unconfirmed edit for its key or a Pending send for that
     * key is still running. Either check alone can miss a state the other catches.
     */
    private fun <V : View> pendingIf(view: V, key: String): V {
        if (sync?.pending(key) == true || Pending.running(key)) Pending.mark(view)
        return view
    }

    /** Writes one change, shown optimistically at once, confirmed by the server's answer
     *  and rolled back on failure. */
    private fun save(key: String, label: String, name: String? = null,
                     audioDays: Int? = null, lang: String? = null) {
        // Before the first fetch there is nothing to edit against, so the change is dropped.
        val sync = sync ?: return
        // A second change to the same key is ignored while the first is still being sent.
        if (Pending.running(key)) return
        // start applies the edit locally through GestionEdits; when it refuses, nothing is sent.
        if (!sync.start(key, { GestionEdits.edit(it, name, audioDays, lang) })) return
        val api = GestionApi(settings)
        // The application context is captured so the failure notice can still be shown after the
        // activity has gone.
        val app = applicationContext
        Pending.send(key, null, null,
            { api.update(name, audioDays, lang) },
            done = { r ->
                val confirmed = r.value
                // A confirmed answer replaces the local value; a missing value rolls the key back
                // and shows the label with the server's error or an unreadable-answer message.
                if (confirmed != null) { sync.confirm(confirmed); sync.succeeded(key) }
                else { sync.failed(key); Notice.failed(app, Reverted.line(label, r.error ?: L.t(R.string.gestion_activity_reponse_illisible))) }
                // The answer may arrive after the activity is closed, so it renders only while the
                // activity is alive.
                if (!isFinishing && !isDestroyed) render()
            })
        // Renders at once so the optimistic value and its pending mark show before the server
        // answers.
        render()
    }

    /**
     * Opens a text dialog prefilled with the current name, with the cursor placed at its end and
     * the keyboard shown for the input.
     */
    private fun rename(k: GestionApi.Conclave) {
        val input = EditText(this).apply {
            setText(k.name); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSelection(text.length)
        }
        Keyboard.show(MaterialAlertDialogBuilder(this).setTitle(L.t(R.string.gestion_activity_nom_conclave))
            .setView(LinearLayout(this).apply {
                setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0); addView(input, LinearLayout.LayoutParams(-1, -2))
            })
            .setNegativeButton(L.t(R.string.main_activity_annuler), null)
            .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
                val n = input.text.toString().trim().takeIf { it.isNotEmpty() && it != k.name }
                if (n != null) save(NAME, L.t(R.string.gestion_activity_garde_son_nom, k.name), name = n)
            }, input)
    }

    /**
     * Ignored while a logo operation runs. Without a logo the picker opens directly; otherwise
     * item 0 changes the logo and item 1 removes it.
     */
    private fun logo(k: GestionApi.Conclave) {
        if (logoBusy) return
        if (k.logoUrl == null) return choose()
        MaterialAlertDialogBuilder(this).setTitle(L.t(R.string.gestion_activity_logo_conclave))
            .setItems(arrayOf(L.t(R.string.gestion_activity_changer_logo), "Retirer")) { _, i ->
                if (i == 0) choose() else removeLogo()
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    /**
     * Limits the system picker to images.
     */
    private fun choose() = pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    /** Shows the prepared image, cropped square on its centre, before it is uploaded. */
    private fun picked(uri: Uri) {
        lifecycleScope.launch {
            // ready returns the prepared bytes with their type, later passed to upload as is; null
            // means the image could not be read.
            val ready = withContext(Dispatchers.IO) { prepareLogo(this@GestionActivity, uri) }
            if (isFinishing || isDestroyed) return@launch
            if (ready == null) {
                Notice.failed(this@GestionActivity, L.t(R.string.gestion_activity_image_illisible))
                return@launch
            }
            val preview = ImageView(this@GestionActivity).apply {
                setImageBitmap(BitmapFactory.decodeByteArray(ready.first, 0, ready.first.size))
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply {
                    // The corner radius is 26 percent of the 96 dp preview, and clipToOutline
                    // clips the image to that rounded outline.
                    cornerRadius = ui.dp(96) * 0.26f
                    setColor(Color.WHITE); setStroke(1, ui.color(R.color.divider)) }
                clipToOutline = true
            }
            MaterialAlertDialogBuilder(this@GestionActivity).setTitle(L.t(R.string.gestion_activity_nouveau_logo))
                .setView(LinearLayout(this@GestionActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(ui.dp(24), ui.dp(16), ui.dp(24), 0)
                    addView(preview, LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)))
                    addView(ui.body(L.t(R.string.gestion_activity_recadre_carre_sur_son_centre),
                        size = 13f).apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(12), 0, 0) })
                })
                .setNegativeButton(L.t(R.string.main_activity_annuler), null)
                .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ -> upload(ready.first, ready.second) }
                .show()
        }
    }

    private fun upload(bytes: ByteArray, type: String) {
        // Sets the busy flag and renders before the request, so the logo row shows as pending
        // straight away.
        logoBusy = true; render()
        val app = applicationContext
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { uploadResult(this@GestionActivity, bytes, type) }
            /** The uploaded bytes are kept as the conclave's logo. */
            r.value?.let { ConclaveLogo.remember(app, settings.baseUrl, it, bytes) }
            // A failure becomes a rollback line saying the logo did not change; success passes
            // null.
            logoDone(r.error?.let { Reverted.line(L.t(R.string.gestion_activity_logo_n_pas_change), it) })
        }
    }

    private fun removeLogo() {
        logoBusy = true; render()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { removeLogoResult(this@GestionActivity) }
            // A failed removal reports that the current logo stays shown.
            logoDone(r.error?.let { Reverted.line(L.t(R.string.gestion_activity_logo_reste_affiche), it) })
        }
    }

    /**
     * Refreshes the stored accounts on the IO dispatcher, with any exception absorbed by
     * runCatching. It then clears the busy flag, reports a failure if there is one, and reloads so
     * the logo row reflects the server.
     */
    private suspend fun logoDone(failure: String?) {
        withContext(Dispatchers.IO) { runCatching { AccountStore.refresh(applicationContext) } }
        logoBusy = false
        if (failure != null) Notice.failed(applicationContext, failure)
        if (!isFinishing && !isDestroyed) load(null)
    }

    private fun retention(k: GestionApi.Conclave) {
        // 0 stands for keeping audio until it is deleted; 365 is labelled as a year and the others
        // as day counts.
        val steps = listOf(7, 30, 90, 365, 0)
        val choice = steps.map { when (it) {
            0 -> L.t(R.string.gestion_activity_jusqu_suppression)
            365 -> L.t(R.string.gestion_activity_an)
            else -> L.t(R.string.admin_activity_jours, it)
        } }.toTypedArray()
        MaterialAlertDialogBuilder(this).setTitle(L.t(R.string.gestion_activity_conservation_audio))
            .setSingleChoiceItems(choice, steps.indexOf(k.audioDays)) { dialog, i ->
                dialog.dismiss()
                // Choosing the value already set saves nothing.
                if (steps[i] != k.audioDays) save(AUDIO, Reverted.unchanged(L.t(R.string.gestion_activity_conservation_audio)), audioDays = steps[i])
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    private fun language(k: GestionApi.Conclave) {
        // Codes and display names come from the same pairs, so a picked index maps back to its
        // code; an unknown current code leaves no item checked.
        val codes = k.langs.map { it.first }
        MaterialAlertDialogBuilder(this).setTitle(L.t(R.string.gestion_activity_langue_mails))
            .setSingleChoiceItems(k.langs.map { it.second }.toTypedArray(), codes.indexOf(k.lang)) { dialog, i ->
                dialog.dismiss()
                if (codes[i] != k.lang) save(LANG, Reverted.unchanged(L.t(R.string.gestion_activity_langue_mails)), lang = codes[i])
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
    }

    /**
     * A null percentage shows as a dash; otherwise the value is rounded to a whole percent.
     */
    private fun pct(v: Double?) = v?.let { L.percent(it.roundToInt()) } ?: "—"
    private fun num(v: Double) = GestionCharts.format(v, "")
    /**
     * Nulls are dropped first; when nothing remains the mean is null instead of NaN.
     */
    private fun mean(values: List<Double?>) = values.filterNotNull().takeIf { it.isNotEmpty() }?.average()
    /**
     * From 1000 MB the value is shown in gigabytes with one decimal: 1534 becomes 15.34, rounds to
     * 15 and shows as 1.5. Below that it is shown in whole megabytes.
     */
    private fun mb(v: Double) = if (v >= 1000) num((v / 100).roundToInt() / 10.0) + " Go" else "${v.roundToInt()} Mo"
    /**
     * Durations under 90 seconds go through Durations.of; longer ones through Durations.minutes.
     */
    private fun minutes(s: Double) = if (s < 90) Durations.of(s) else Durations.minutes(s)
    /**
     * Under 48 hours the value is shown in hours; otherwise in whole days by integer division, so
     * 72 gives 3 and 50 gives 2.
     */
    private fun hours(h: Int) = if (h < 48) L.t(R.string.support_heures, h) else L.t(R.string.admin_activity_jours, h / 24)
    /** Turns an ISO date into dd/mm/yyyy; shorter strings are shown as they are. */
    private fun date(iso: String) = if (iso.length >= 10) iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4) else iso

    companion object {
        /**
         * These keys tie a row, its sync edit and its Pending send together, so each must stay
         * unique among the editable rows.
         */
        private const val NAME = "gestion:nom"
        private const val AUDIO = "gestion:audio"
        private const val LANG = "gestion:langue"
        /**
         * A getter, so the text is looked up again on each read rather than stored once.
         */
        val PANEL: String get() = L.t(R.string.gestion_activity_panneau_conclave)

        /** Intent extra that opens the organisation settings instead of the statistics. */
        val EXTRA_ORGANISATION: String get() = L.t(R.string.gestion_activity_systems_belvivio_app_extra_gestion)
    }
}
