/*
 * An administration console screen that fetches seat, call, node, alert and device statistics for
 * a 7- or 30-day period and rebuilds the whole page from each result. onCreate builds the scroll
 * container and calls load, which fetches off the main thread and then calls render. render first
 * calls header, which clears the page, then adds each section, registering its heading through
 * section so that reveal can scroll to the one named in the launch intent. Transcript policies are
 * loaded into their own box by a separate request, and editPolitique saves through Pending before
 * reloading that box. The fields days, lastShown, shown, target and headings are shared between
 * these calls and outlive each rebuild.
 */
package systems.belvivio.app.admin

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.devices.DeviceRights
import systems.belvivio.app.membres.Membres
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.ui.FirstPaint
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.PullRefresh
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.firstPaint

/**
 * The administration console: seats and call statistics, transcription
 * machines, transcript policies, callers and linked devices, over 7 or 30 days.
 */
class AdminActivity : ThemedActivity() {

    /**
     * Assigned first in onCreate, because every later view is built through it.
     */
    lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private lateinit var scroll: NestedScrollView
    /**
     * The placeholder for the "stats" slot, released by render whether or not the fetch returned
     * data.
     */
    private lateinit var paint: FirstPaint
    /** When set, the console scrolls to this section once, after it is drawn. */
    private var target: String? = null
    /**
     * Maps each heading's displayed text to its view. It is cleared by header and refilled by
     * section on every render, so reveal only ever finds views that are on the current page.
     */
    private val headings = mutableMapOf<String, TextView>()
    /** The policy box on the page currently shown. */
    private var policiesBox: LinearLayout? = null
    // Only the first render animates; lastShown is the last result that had data.
    private var shown = false
    private var lastShown: ServerApi.AdminResult? = null
    /**
     * Only the period chips change this, to 7 or 30. It survives rebuilds because header reads it
     * to decide which chip starts checked.
     */
    var days = 7
    /**
     * Recreated as INVISIBLE by every header call, so the next render hides the line just by
     * replacing it.
     */
    private var busy: View? = null
    /**
     * Formats last-contact times for nodes and devices in the app's locale.
     */
    private val stamp = SimpleDateFormat("d MMM, HH:mm", L.locale())
    /**
     * Created on first use by loadPolitiques or editPolitique.
     */
    internal val membres by lazy { MembresApi(AppSettings(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        // The pull gesture calls load with its own completion callback, which load receives as
        // done.
        setContentView(PullRefresh.wrap(scroll) { load(it) })
        SystemBars.pad(scroll, top = true, bottom = true, ime = false)

        // Read before the first load so that the first render carrying data can scroll to it.
        target = intent.getStringExtra(EXTRA_SECTION)
        header()
        // The loading label stays up until render calls paint.ready("stats").
        paint = firstPaint(ui, content, L.t(R.string.admin_activity_lecture_statistiques), arrayOf("stats"))
        load()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }

    /** Fetches the console for the chosen period; [done] is the pull-to-refresh callback. */
    private fun load(done: ((String?) -> Unit)? = null) {
        // The base URL and device token are captured on the main thread before the coroutine
        // starts.
        val settings = AppSettings(this)
        val period = days
        lifecycleScope.launch {
            val result =
                withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).fetchAdmin(period) }
            // The activity may have closed while the request was running, and its views must not
            // be rebuilt.
            if (isFinishing || isDestroyed) return@launch
            // A result for a period that is no longer selected is dropped; the newer fetch renders.
            if (period != days) {
                done?.invoke(null)
                return@launch
            }
            val previous = lastShown
            // A failed refresh keeps the page already shown and reports the
            // error to the pull gesture instead.
            if (done != null && result.admin == null && previous != null) {
                done(result.error ?: L.t(R.string.admin_activity_administration_injoignable))
                return@launch
            }
            // Only results that carry data are remembered, so a later failed pull can keep showing
            // them.
            if (result.admin != null) lastShown = result
            // Reached with no data when nothing was shown before, or when the call did not come
            // from the pull gesture. The error page then replaces the page.
            render(result)
            // A failure that is drawn as the error page still reports null here, because the page
            // itself shows the message.
            done?.invoke(null)
        }
    }

    /**
     * The page's fixed part — back, eyebrow, title, period. Clears the page
     * first; everything after it is built by [render].
     */
    private fun header() {
        // Every render starts here, so the page never holds views from the previous result.
        content.removeAllViews()
        content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(40))
        content.addView(

            ui.text(L.t(R.string.admin_activity_retour)) { finish() }
                .apply { setPadding(0, 0, ui.dp(12), 0) }
        )
        // Cleared together with the views, so stale headings cannot be scrolled to.
        headings.clear()
        content.addView(
            ui.eyebrow("Conclave")
                .apply { setPadding(0, ui.dp(8), 0, 0) }
        )
        content.addView(
            ui.hero(getString(R.string.admin_title))
                .apply { setPadding(0, ui.dp(14), 0, 0) }
        )

        // Period choice, in days
        content.addView(
            ChipGroup(this).apply {
                isSingleSelection = true
                // Single, required selection keeps exactly one period chip checked at all times.
                isSelectionRequired = true
                setPadding(ui.dp(4), ui.dp(12), 0, 0)
                for (n in listOf(7, 30)) {
                    addView(Chip(this@AdminActivity).apply {
                        text = L.t(R.string.admin_activity_jours, n)
                        isCheckable = true
                        isChecked = n == days
                        setOnClickListener {
                            // Tapping the period already shown does not start a fetch.
                            if (days == n) return@setOnClickListener
                            days = n
                            // Shows the progress line on the current page until the new result
                            // rebuilds it.
                            busy?.visibility = View.VISIBLE
                            load()
                        }
                    })
                }
            }
        )
        busy = RunningLine(this).apply {
            visibility = View.INVISIBLE
            contentDescription = "En cours"
        }.also {
            content.addView(
                it,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)).apply {
                    topMargin = ui.dp(8)
                }
            )
        }
    }

    private fun render(result: ServerApi.AdminResult) {
        // Only the first render animates. Later refreshes and period changes appear at once.
        val animate = !shown
        shown = true
        header()
        paint.ready("stats")

        val data = result.admin
        // If result.missing is set, the title and body say the feature is not yet on the server.
        // Otherwise the title reads as unreachable, with result.error as the body, or a retry hint
        // when there is no error.
        if (data == null) {
            content.addView(
                ui.empty(
                    L.t(if (result.missing) R.string.admin_activity_administration_pas_encore_disponible else R.string.admin_activity_administration_injoignable),
                    if (result.missing) L.t(R.string.admin_activity_pas_encore_disponible_sur_serveur) else result.error
                        ?: L.t(R.string.admin_activity_reessayez_retour_reseau)
                )
            )
            Ui.stagger(content, animate, 5)
            // Returning early skips reveal, so target stays pending until a render that has data.
            return
        }

        // Counts only devices that were never revoked. For example, five devices with two revoked
        // gives 3.
        val linked = data.devices.count { it.revokedAt == null }
        val assistant = data.calls.filter { it.assistant }.sumOf { it.total }

        // Seats and devices, then call counts
        content.addView(
            ui.statRow(
                ui.stat(L.t(R.string.admin_activity_sieges), data.seatsUsed,
                    data.seatsTotal?.let { L.t(R.string.admin_activity_sur, it) } ?: L.t(R.string.admin_activity_sans_abonnement)),
                ui.stat(L.t(R.string.main_activity_appareils), linked, "actifs")
            )
        )
        content.addView(
            ui.statRow(
                ui.stat(L.t(R.string.admin_activity_appels_mcp), assistant, L.t(R.string.admin_activity_derniers_jours, data.days)),
                ui.stat(L.t(R.string.admin_activity_appels_total), data.calls.sumOf { it.total }, "approximatif")
            )
        )

        content.addView(section(L.t(R.string.admin_activity_conclave)))
        for (alert in data.alerts) {
            content.addView(ui.section {
                // Only severity "urgent" gets the error pill. Every other severity shows a
                // warning-toned "Info" pill.
                val urgent = alert.severity == "urgent"
                addView(ui.pills(listOf(ui.pill(if (urgent) L.t(R.string.admin_activity_voir) else "Info",
                    tone = if (urgent) Ui.Tone.ERROR else Ui.Tone.WARN, dot = true))))
                addView(ui.title(alert.title, 16f).apply { setPadding(0, ui.dp(8), 0, 0) })
                alert.body?.let { text ->
                    addView(ui.body(text, sp = 13f)
                        .apply { setPadding(0, ui.dp(2), 0, 0) })
                }
            })
        }
        content.addView(ui.section(true) {
            if (data.nodes.isEmpty()) {
                addView(ui.body(L.t(R.string.admin_activity_aucune_machine_transcription_suivie_avec), sp = 13f))
            }
            data.nodes.forEachIndexed { i, node ->
                if (i > 0) addView(ui.divider())
                // If parseDate gives no timestamp, the row says there has been no contact since
                // yesterday.
                val seen = Recordings.parseDate(node.lastSeenAt)?.let { "${L.t(R.string.admin_activity_dernier_contact)}${stamp.format(Date(it))}" }
                    ?: L.t(R.string.admin_activity_aucun_contact_depuis_hier)
                addView(
                    ui.row(
                        node.name, seen, when (node.status) {
                            "ok" -> null
                            "muet" -> ui.pill(L.t(R.string.admin_activity_ne_repond_pas), tone = Ui.Tone.ERROR, dot = true)
                            else -> ui.pill(L.t(R.string.admin_activity_jamais_vue), tone = Ui.Tone.MUTED)
                        }
                    )
                )
            }
            // With a null count the line is left out entirely. With 0 it reads as none waiting,
            // and counts above 1 pass "s" as the plural suffix.
            data.waitingJobs?.let { waiting ->
                addView(ui.body(
                    if (waiting == 0) L.t(R.string.admin_activity_aucune_transcription_attente) else L.t(R.string.admin_activity_transcription_attente, waiting, if (waiting > 1) "s" else ""),
                    sp = 13f
                ).apply { setPadding(0, ui.dp(8), 0, 0) })
            }
            addView(ui.body(L.t(R.string.admin_activity_administrateurs_prevenus_quand_il_ne), sp = 12f)
                .apply { setPadding(0, ui.dp(8), 0, 0) })
        })

        // Subscription
        content.addView(section(SECTION_PLAN))
        content.addView(ui.section(true) {
            addView(ui.title(L.t(R.string.admin_activity_pas_abonnement)))
            addView(ui.body(L.t(R.string.admin_activity_ce_conclave_fonctionne_sur_serveur), sp = 13f)
                .apply { setPadding(0, ui.dp(4), 0, 0) })
        })

        // Transcript policies, filled in by their own request
        content.addView(section(L.t(R.string.admin_activity_politiques_conclave)))
        // Added empty; render goes on while loadPolitiques fills it asynchronously.
        val policies = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(ui.section { addView(policies) })
        policiesBox = policies
        loadPolitiques(policies)

        content.addView(section(SECTION_CALLS))
        if (data.calls.isEmpty()) {
            content.addView(
                ui.empty(L.t(R.string.admin_activity_aucun_appel_sur_periode), L.t(R.string.admin_activity_aucun_appel_dans_journal_serveur, data.days))
            )
        } else {
            // Bars are relative to the busiest caller.
            val peak = data.calls.maxOf { it.total }.coerceAtLeast(1)
            // Assistant callers first, then by call count.
            val callers = data.calls.sortedWith(
                compareByDescending<ServerApi.Caller> { it.assistant }.thenByDescending { it.total }
            )
            content.addView(ui.section {
                callers.forEachIndexed { i, caller ->
                    if (i > 0) addView(ui.space(14))
                    addView(LinearLayout(this@AdminActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(
                            ui.title(caller.name, 15f).apply {
                                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            }
                        )
                        if (caller.assistant) addView(ui.pill(L.t(R.string.admin_activity_assistant_mcp), tone = Ui.Tone.ACCENT).apply {
                            (layoutParams as LinearLayout.LayoutParams).topMargin = 0
                        })
                        // Digits are grouped and any comma separators become spaces, so in a
                        // comma-grouping locale 12345 shows as "12 345".
                        addView(ui.title(String.format(L.locale(), "%,d", caller.total).replace(',', ' '), 15f)
                            .apply { setPadding(ui.dp(10), 0, 0, 0) })
                    })
                    addView(ui.bar(caller.total.toFloat() / peak, caller.assistant))
                    // Only the first two route entries are shown, as count × route.
                    caller.byRoute.take(2).forEach { n ->
                        addView(ui.body("${n.n} × ${n.route}", sp = 12f)
                            .apply { setPadding(0, ui.dp(4), 0, 0) })
                    }
                }
                addView(ui.body(
                    L.t(R.string.admin_activity_comptes_approximatifs_serveur_regroupe_p), sp = 12f
                ).apply { setPadding(0, ui.dp(14), 0, 0) })
            })
        }

        content.addView(section(SECTION_DEVICES))
        content.addView(ui.section {
            // Unrevoked devices sort first. Within each group lastSeenAt sorts in descending
            // string order, and a null value counts as "" and so comes last.
            data.devices.sortedWith(compareBy<ServerApi.FleetDevice> { it.revokedAt != null }.thenByDescending { it.lastSeenAt ?: "" })
                .forEachIndexed { i, device ->
                    if (i > 0) addView(ui.divider())
                    val seen = Recordings.parseDate(device.lastSeenAt)?.let { "vu ${stamp.format(Date(it))}" } ?: L.t(R.string.admin_activity_pas_vu_sur_periode)
                    addView(
                        ui.row(
                            device.name,
                            DeviceRights.line(device.platform, device.scopes, seen)
                                .let { line -> device.memberName?.let { "$it · $line" } ?: line },
                            if (device.revokedAt != null) ui.pill(L.t(R.string.admin_activity_delie), tone = Ui.Tone.MUTED) else null
                        )
                    )
                }
            // Each recorder row is preceded by a divider, even the first, so it is separated from
            // the device rows above it.
            data.recorders.forEach { rec ->
                addView(ui.divider())
                addView(
                    ui.row(
                        L.t(R.string.admin_activity_carte) + (rec.serialTail?.let { " · …$it" } ?: ""),
                        rec.recordings?.let { L.t(R.string.admin_activity_enregistrements, it) } ?: L.t(R.string.admin_activity_carte),
                        ui.pill(L.t(R.string.admin_activity_carte), tone = Ui.Tone.MUTED)
                    )
                )
            }
            addView(ui.body(L.t(R.string.admin_activity_chaque_membre_delie_ses_appareils), sp = 12f)
                .apply { setPadding(0, ui.dp(10), 0, 0) })
        })
        Ui.stagger(content, animate, 5)
        // Runs last, after every heading of this render has been registered.
        reveal()
    }

    /** One heading per console section, reachable by name for [reveal]. */
    private fun section(text: String): TextView {
        val heading = ui.heading(text)
        // The key is the displayed text, so an EXTRA_SECTION value must equal the heading in the
        // current language. A repeated text keeps only the last heading.
        headings[text] = heading
        return heading
    }

    /** Scrolls to the section asked for, once, after the page has drawn. */
    private fun reveal() {
        val wanted = target ?: return
        // If the heading is absent, for example on the error page, target is kept for a later
        // render.
        val heading = headings[wanted] ?: return
        // Cleared so that later refreshes do not scroll again.
        target = null
        // Posted so that layout has run and heading.top is valid. The target stops 12dp above the
        // heading, clamped at 0.
        scroll.post {
            scroll.smoothScrollTo(0, (heading.top - ui.dp(12)).coerceAtLeast(0))
        }
    }

    /**
     * Lists the transcript policies with how many transcripts each filtered,
     * followed by a button to create a new one.
     */
    private fun loadPolitiques(box: LinearLayout) {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { membres.politiquesAdmin() }
            // Clearing first means a reload after saving replaces the list instead of appending to
            // it.
            box.removeAllViews()
            data.value.orEmpty().forEachIndexed { i, ap ->
                if (i > 0) box.addView(ui.divider())
                val key = policyKey(ap.p.id)
                // A policy whose save is still running shows the saving text and is disabled, with
                // no chevron, even after this list is rebuilt.
                val editing = Pending.running(key)
                // Declared before assignment so the click lambda can hand this same row to
                // editPolitique as the touched view.
                lateinit var row: View
                row = ui.row(
                    ap.p.nom,
                    if (editing) Pending.SAVING
                    else L.t(
                        R.string.admin_activity_v_transcription_filtree,
                        ap.p.version, ap.p.themes.joinToString(", "), ap.filtrees
                    ),
                    enabled = !editing,
                    chevron = !editing
                ) { editPolitique(box, ap.p, row) }
                box.addView(row)
            }
            // A null or empty value shows the explanation text in place of rows.
            if (data.value.isNullOrEmpty()) {
                box.addView(
                    ui.body(
                        L.t(R.string.admin_activity_aucune_politique_cles_dacces_limitees),
                        sp = 13f
                    )
                )
            }
            // The same key editPolitique uses for creation, so the add button stays disabled while
            // a create is running.
            val key = policyKey(null)
            val creating = Pending.running(key)
            lateinit var add: View
            add = ui.ghost(
                if (creating) Pending.CREATING else L.t(R.string.admin_activity_nouvelle_politique),
                enabled = !creating
            ) { editPolitique(box, null, add) }
            box.addView(ui.buttons(add))
        }
    }

    /**
     * A null id maps to "politique:nouvelle", and id "a1" maps to "politique:a1". One key per
     * policy lets list rows and the dialog see the same pending save.
     */
    internal fun policyKey(id: String?): String = "politique:${id ?: "nouvelle"}"

    /** Opens the policy form — `p == null` creates one. The list is reloaded after saving. */
    internal fun editPolitique(box: LinearLayout, p: MembresApi.Politique?, touched: View) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0)
        }
        val nom = EditText(this).apply { hint = L.t(R.string.admin_activity_nom_politique); setText(p?.nom ?: "") }
        val themes = EditText(this).apply {
            hint = L.t(R.string.admin_activity_themes_concernes)
            setText(p?.themes?.joinToString(", ").orEmpty())
        }
        val prompt = EditText(this).apply {
            hint = L.t(R.string.admin_activity_regles_retirer_salaires_sante_noms)
        }
        // Applied before setText, so the existing prompt goes into the multiline field.
        Ui.multiline(prompt, 4, 12)
        prompt.setText(p?.prompt ?: "")
        for (field in listOf(nom, themes, prompt)) form.addView(field)
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (p == null) L.t(R.string.admin_activity_nouvelle_politique) else "${p.nom} · v${p.version}")
            .setView(form)
            .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
                val key = policyKey(p?.id)
                // A second press during a running save for the same key does nothing.
                if (Pending.running(key)) return@setPositiveButton
                // The application context is captured so the notices can still be shown if the
                // activity closes before the save ends.
                val appContext = applicationContext
                val nomValue = nom.text.toString()
                val promptValue = prompt.text.toString()
                // Themes split on commas or whitespace with blanks dropped, so "budget, santé  rh"
                // becomes [budget, santé, rh].
                val themesValue = themes.text.toString().split(Regex("[,\\s]+")).filter { it.isNotBlank() }
                // The value kept here undoes the pending mark on the touched row or button.
                val section = if (p == null) Pending.mark(touched, Pending.CREATING)
                else Membres.markRow(ui, touched, Pending.SAVING)
                // When send returns false, the mark is undone at once. Otherwise the callback
                // undoes it, posts a success or failure notice, and reloads the list if the
                // activity is still alive.
                if (!Pending.send(key, null, null, { membres.savePolitique(p?.id, nomValue, promptValue, themesValue) }) { result ->
                    section()
                    val error = result.error
                    if (error != null) {
                        Notice.failed(appContext, L.t(R.string.admin_activity_politique_non_enregistree, error))
                    } else {
                        Notice.done(appContext, L.t(R.string.admin_activity_enregistree_appliquee_transcriptions_sui))
                    }
                    if (!isFinishing && !isDestroyed) loadPolitiques(policiesBox ?: box)
                }) section()
            }
            .setNegativeButton(R.string.cancel, null)
        // The builder is handed to Keyboard.show, with the name field as the focus target only
        // when creating.
        Keyboard.show(dialog, if (p == null) nom else null)
    }

    companion object {
        /** Optional extra naming the section heading to scroll to when the page opens. */
        const val EXTRA_SECTION = "systems.belvivio.app.extra.ADMIN_SECTION"

        /**
         * These are getters rather than stored values, so each read returns the heading in the
         * current language and matches the keys that section registers.
         */
        val SECTION_PLAN get() = L.t(R.string.admin_activity_abonnement)
        val SECTION_CALLS get() = L.t(R.string.admin_activity_appels_par_appelant)
        val SECTION_DEVICES get() = L.t(R.string.admin_activity_appareils_lies_membres)
    }
}
