/*
 * Builds and redraws the About screen: the space's devices, its rules and the requests sent to its
 * administrators. The view is drawn from the cached page with AboutStore's recorded changes
 * layered on top, so it can appear before the server answers. load() fetches in the background,
 * updates page, error and missing, then calls render(), which clears the container and rebuilds
 * every group from those fields. Writes (marking a request seen, answering, sending a new one) go
 * through AboutStore.submit. The code then renders at once and renders or reloads again when the
 * submit callback reports the server's outcome. The companion's ask() can be used without an
 * AboutSection instance, and its unsent text is kept in a process-wide draft.
 */
package systems.belvivio.app.home

import android.content.Intent
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.reserveRows

/**
 * The "About" section: the space's devices, its rules and the requests
 * addressed to its administrators.
 *
 * It shows the cached page with the locally recorded changes applied, so it
 * can be drawn before the server has answered; writes go through [AboutStore].
 */
class AboutSection(
    private val activity: AppCompatActivity,
    private val ui: Ui,
    private val openRules: () -> Unit,
    private val onAnswered: () -> Unit
) {
    /**
     * Resolved once at construction, so every fetch, cache read and layer lookup below uses the
     * same space for the lifetime of this object.
     */
    private val space: String = AboutStore.space(activity)
    /** Last page received from the server, null until one is known. */
    private var page: About.Page? = AboutStore.cached(activity, space)
    /** There is something to show at all (else: empty/missing message). */
    val hasCache: Boolean get() = page != null
    /**
     * These are written by load() and only read by render(): missing is checked before error, and
     * both matter only while no page is known.
     */
    private var missing = false
    private var error: String? = null
    private var refreshing: Boolean = false
    /**
     * Read only inside render(), so setting it takes effect on the next render() or load().
     */
    var hideDevices = false

    /** Local layer view: remote page + recorded changes. */
    private fun shown(): About.Page? = page?.let {
        // Recomputed on every render with the current time passed in, so the recorded changes are
        // reapplied to the same remote page each time rather than stored.
        AboutStore.layer(activity, space).apply(it, System.currentTimeMillis())
    }

    /**
     * A single container that render() empties and refills; callers attach it once and never need
     * to swap it.
     */
    val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Pull the page from the server in the background, then repaint.
     * [done] receives the error when the refresh failed while a page was
     * already shown, else null.
     */
    fun load(done: ((anomaly: String?) -> Unit)? = null) {
        // Rendering before the coroutine starts makes the running line appear at once, but only
        // when a page already exists to sit under it.
        refreshing = true
        render()
        activity.lifecycleScope.launch {
            // Only the fetch runs on the IO dispatcher. The rest of the block resumes on
            // lifecycleScope's main-thread dispatcher, so the fields and views are touched from
            // the UI thread.
            val answer = withContext(Dispatchers.IO) { AboutStore.fetch(activity, space) }
            refreshing = false
            val fresh = answer.page
            if (fresh != null) {
                // A successful fetch clears any earlier error or missing flag. On failure the
                // previous page is kept, so a failed refresh leaves the last known content on
                // screen.
                page = fresh; error = null; missing = false
            } else {
                error = answer.error; missing = answer.missing
            }
            // Runs on every answer, success or failure, even if the activity is finishing, unlike
            // the render that follows.
            onAnswered()
            if (!activity.isFinishing && !activity.isDestroyed) render()
            // Reports the error only when a cached page hid it. With no cache, a failure gives
            // done(null) and the error is shown by render()'s retry row instead. With a cache,
            // done gets the error string while the old page stays visible.
            done?.invoke(
                answer.error?.takeIf { answer.page == null && page != null }
            )
        }
    }

    fun render() {
        // Every render starts from an empty container, so any view reference kept from an earlier
        // render is detached afterwards.
        view.removeAllViews()
        val trail = RunningLine(activity).apply {
            // INVISIBLE rather than GONE keeps its 2dp slot, so the content below does not jump
            // when a refresh starts or ends.
            visibility = if (refreshing && page != null) View.VISIBLE else View.INVISIBLE
        }
        view.addView(
            trail,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(2)).apply { topMargin = ui.dp(12) }
        )
        // Null only when no page has ever been received or cached. The recorded changes alone
        // never produce a page.
        val p = shown()
        if (p == null) {
            view.addView(ui.heading(L.t(R.string.about_section_regles_conclave)))
            // First match wins: a known-missing page shows a plain notice, an error shows a
            // tappable row that retries load(), and otherwise placeholder rows stand in during the
            // first fetch.
            when {
                missing -> view.addView(ui.section {
                    addView(ui.row(
                        L.t(R.string.about_section_regles_conclave),
                        L.t(R.string.about_section_venir_avec_prochaine_mise_jour),
                        null, false, false
                    ))
                })
                error != null -> view.addView(ui.section {
                    addView(ui.row(
                        L.t(R.string.about_section_regles_conclave),
                        ServerApi.sentence(error!!),
                        action = true
                    ) { load() })
                })
                else -> view.addView(ui.reserveRows(
                    ui.row(L.t(R.string.about_section_regle), L.t(R.string.about_section_detail)),
                    count = 4, label = L.t(R.string.about_section_regles_cours)
                ))
            }
            return
        }
        // The groups are always added in this order. Only the devices group can be switched off,
        // through hideDevices.
        if (!hideDevices) devices(p)
        rules(p)
        requests(p)
    }

    /** The space's devices, with when each was last seen unless it is plugged in. */
    private fun devices(p: About.Page) {
        view.addView(ui.heading(L.t(R.string.conclave_devices_section_appareils_conclave)))
        view.addView(ui.section {
            if (p.devices.isEmpty())
                addView(ui.row(L.t(R.string.about_section_aucun_appareil_pour_instant), null, null, false, false))
            p.devices.forEachIndexed { i, d ->
                if (i > 0) addView(ui.divider())
                // A last-seen line appears only for an unplugged device with a known time. Plugged
                // devices show a pill instead.
                val seen = d.lastSeenAt?.takeIf { !d.plugged }?.let {
                    // The localized string may begin with the " · " separator; it is stripped
                    // because the text stands alone here.
                    L.t(R.string.about_section_vu, About.day(it)).removePrefix(" · ")
                }
                addView(ui.row(
                    label = d.name,
                    detail = seen,
                    trailing = if (d.plugged)
                        ui.pill(L.t(R.string.about_section_branche), Ui.Tone.OK, false, true) else null
                ))
            }
        })
        // A blank rule adds no note at all rather than an empty text view.
        if (p.devicesRule.isNotBlank()) view.addView(note(p.devicesRule))
    }

    // ── The three groups ────────────────────────────────────────────────────

    private fun rules(p: About.Page) {
        view.addView(ui.heading(L.t(R.string.about_section_regles_conclave)))
        // Editors are told about the missing contact address and can go fix it.
        if (p.canEdit && p.warning != null) {
            view.addView(ui.section {
                addView(ui.row(
                    L.t(R.string.about_section_adresse_contact_manquante), p.warning,
                    trailing = ui.pill(L.t(R.string.about_section_regler), Ui.Tone.WARN),
                    action = true
                ) { openRules() })
            })
            view.addView(ui.space(10))
        }
        view.addView(ui.section {
            p.rules.forEachIndexed { i, r ->
                if (i > 0) addView(ui.divider())
                // The value is capped in width so it does not crowd out the label.
                addView(ui.row(
                    r.label, r.detail,
                    trailing = ui.body(r.value, false, 14f).apply {
                        typeface = ui.sansMedium; maxWidth = ui.dp(140)
                        gravity = Gravity.END
                    }
                ))
            }
            if (p.canEdit) {
                // The divider is added only when rule rows precede the edit row, so an empty rule
                // list does not start the section with a line.
                if (childCount > 0) addView(ui.divider())
                addView(ui.row(
                    L.t(R.string.about_section_modifier_regles), L.t(R.string.about_section_gestion_conclave),
                    action = true
                ) { openRules() })
            }
        })
        // About.setBy returns null when there is nothing to say, and then no note is added.
        About.setBy(p.admins)?.let { view.addView(note(it)) }
    }

    private fun requests(p: About.Page) {
        // Nothing to show and nothing to do: no group at all.
        if (!p.canContact && p.requests.isEmpty() && !p.canEdit) return
        // Used only in the editors' heading. For example, an editor with 3 open requests gets the
        // "to handle" heading formatted with 3.
        val open = About.open(p).size
        view.addView(ui.heading(when {
            p.canEdit && open > 0 -> L.t(R.string.about_section_demandes_traiter, open)
            p.canEdit -> L.t(R.string.about_section_demandes_membres)
            else -> L.t(R.string.about_section_contacter_administrateur)
        }))
        view.addView(ui.section {
            if (p.canContact) {
                addView(ui.row(
                    L.t(if (p.admins.size > 1) R.string.about_section_ecrire_administrateurs else R.string.about_section_ecrire_administrateur),
                    L.t(R.string.about_section_demande_suivie_jusqu_sa_reponse),
                    action = true
                ) { ask(activity, ui, kinds = p.kinds, changed = { render(); load() }) })
            }
            // Only editors see the "no requests" line. A member who can contact but has no
            // requests sees just the write row.
            if (p.requests.isEmpty() && p.canEdit) {
                if (childCount > 0) addView(ui.divider())
                addView(ui.row(L.t(R.string.about_section_aucune_demande_pour_instant), null, null, false, false))
            }
            p.requests.forEach { r ->
                if (childCount > 0) addView(ui.divider())
                // Members see only the kind, because the author's name is shown to editors only.
                val who = r.member?.takeIf { p.canEdit }
                // Fall back to the kind, which is always known.
                val subject = who?.let { r.kindLabel + " · " + it } ?: r.kindLabel
                // The preview takes the message if not blank, else the quoted passage, else a
                // placeholder, and keeps only its first line.
                val preview = (r.message?.takeIf { it.isNotBlank() }
                    ?: r.passage?.let { L.quote(it).toString() }
                    ?: L.t(R.string.about_section_sans_message)).lineSequence().first()
                addView(ui.row(
                    subject, preview,
                    trailing = ui.pill(About.statusLine(r), tone(r, p.canEdit)),
                    action = !r.local
                ) { if (!r.local) open(r, p.canEdit) })
            }
        })
        p.responsibility?.let { view.addView(note(it)) }
    }

    /**
     * Branches are checked in order and the first match wins. An overdue request is ERROR whatever
     * its status, and due-soon or unseen requests are highlighted only for editors.
     */
    private fun tone(r: About.Request, canEdit: Boolean): Ui.Tone = when {
        // Not yet sent to the server.
        r.local -> Ui.Tone.MUTED
        r.overdue -> Ui.Tone.ERROR
        r.status == "handled" -> Ui.Tone.OK
        r.status == "refused" -> Ui.Tone.MUTED
        canEdit && r.dueSoon -> Ui.Tone.WARN
        // Unseen requests stand out for administrators only.
        canEdit && r.status == "sent" -> Ui.Tone.ACCENT
        else -> Ui.Tone.NEUTRAL
    }

    /**
     * Small footnote text used under a group, padded so it lines up just inside the section's
     * edge.
     */
    private fun note(text: String): TextView = ui.body(text, size = 12f).apply {
        setPadding(ui.dp(4), ui.dp(8), 0, 0)
    }

    // ── Request detail: full text, lifecycle, response ──────────────────────

    private fun open(r: About.Request, canEdit: Boolean) {
        // An administrator opening a sent request marks it as seen.
        if (canEdit && r.status == "sent") {
            // The render right after submitting reflects the recorded Seen change without waiting.
            // The callback renders again once the store has the server's outcome, unless the
            // activity is finishing.
            AboutStore.submit(activity, About.Change.Seen(r.id)) { if (!activity.isFinishing) render() }
            render()
        }
        // Each entry is a label-to-text pair for the dialog's rows. A missing passage or answer
        // simply drops its row.
        val passageLine = r.passage?.let { "Passage" to L.quote(it).toString() }
        val responseLine = r.answer?.let {
            (if (r.status == "refused") L.t(R.string.about_section_motif_refus) else L.t(R.string.about_section_reponse_2)) to it
        }
        val send = r.member?.takeIf { canEdit }
        val created = r.createdAt?.let { L.t(R.string.about_section_envoyee, About.day(it)) }
        // The due date is hidden once the request is closed, since it no longer applies.
        val due = r.dueAt?.takeIf { !r.closed }?.let { L.t(R.string.about_section_reponse_attendue_avant, About.day(it)) }
        val answeredBy = r.answeredBy?.let { L.t(R.string.about_section_reponse, it) }
        // The parts that exist are joined and the first letter is capitalized. For example, a
        // member name, a sent date and a due date become "Name · Sent … · Answer expected before
        // …". When no part exists, the result is blank and becomes null, so the dialog shows no
        // note.
        val meta = listOfNotNull(send, created, due, answeredBy).joinToString(" · ")
            .replaceFirstChar { it.uppercase() }.takeIf { it.isNotBlank() }
        val dialog = ui.dialog(
            title = r.kindLabel,
            message = r.message?.takeIf { it.isNotBlank() },
            note = meta,
            rows = listOfNotNull(passageLine, responseLine)
        )
        // The lambda exists only when the request has a recording, and it decides whether a
        // neutral button is added below.
        val openMedia = r.recordingId?.let { id -> { openRecording(id) } }
        // Only editors looking at an open request can answer or refuse it. Everyone else, and
        // editors on closed requests, get a single close button.
        if (canEdit && !r.closed) {
            dialog.setPositiveButton(L.t(R.string.about_section_repondre)) { _, _ -> answer(r, refuse = false) }
            dialog.setNegativeButton(L.t(R.string.support_refuser)) { _, _ -> answer(r, refuse = true) }
        } else {
            dialog.setPositiveButton(L.t(R.string.main_activity_fermer), null)
        }
        openMedia?.let {
            dialog.setNeutralButton(L.t(R.string.analyse_activity_enregistrement)) { _, _ -> it() }
        }
        dialog.show()
    }

    /** Brings [MainActivity] back to the front and asks it to open the recording [id]. */
    private fun openRecording(id: String) {
        // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing MainActivity. That
        // instance then receives the intent through onNewIntent instead of being recreated.
        activity.startActivity(
            Intent(activity, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            ).putExtra("systems.belvivio.app.extra.OPEN_RECORDING", id)
        )
        // Applied right after startActivity so this transition replaces the default one for the
        // switch.
        activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
    }

    private fun answer(r: About.Request, refuse: Boolean) {
        // The length filter stops input at MAX_TEXT characters, the same cap used for new
        // requests.
        val reason = TextInputEditText(activity).apply { Ui.growing(this, 3, 6); filters = arrayOf(InputFilter.LengthFilter(MAX_TEXT)) }
        // Whether answering also closes the request; a refusal always does.
        val stopChase = MaterialCheckBox(activity).apply {
            text = L.t(R.string.about_section_demande_traitee); isChecked = true
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextInputLayout(activity).apply {
                hint = L.t(if (refuse) R.string.about_section_motif_refus else R.string.about_section_reponse_2)
                addView(reason)
            })
            // The checkbox appears only for answers. A refusal has no choice, because stopChase is
            // forced to true when it is submitted.
            if (!refuse) addView(stopChase)
        }
        ui.dialog(
            title = L.t(if (refuse) R.string.about_section_refuser_demande else R.string.about_section_repondre),
            message = listOfNotNull(r.kindLabel, r.member).joinToString(" · "),
            note = L.t(if (refuse) R.string.about_section_motif_lu_par_membre_demande else R.string.about_section_reponse_lue_par_membre_dans),
            content = content
        )
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(L.t(if (refuse) R.string.support_refuser else R.string.about_section_repondre)) { _, _ ->
                AboutStore.submit(activity, About.Change.Answer(
                    id = r.id, text = reason.text.toString().trim(),
                    handled = refuse || stopChase.isChecked,
                    refused = refuse
                )) { anomaly ->
                    if (anomaly != null) Notice.failed(
                        activity.applicationContext,
                        L.t(if (refuse) R.string.about_section_refus_non_envoye else R.string.about_section_reponse_non_envoyee) + anomaly
                    )
                    // Reloads only while the activity is alive, to replace the locally layered
                    // answer with the server's version.
                    if (!activity.isFinishing && !activity.isDestroyed) load()
                }
                // Runs immediately after submitting so the answer shows through the local layer
                // before the server replies.
                render()
            }
            .let { sendWhenFilled(Keyboard.show(it, reason), reason) { true } }
    }

    companion object {
        /**
         * Limits the passage both in the dialog's preview row and in what is submitted, so the two
         * always match.
         */
        private const val MAX_PASSAGE = 1000
        private const val MAX_TEXT = 4000
        private val NOTE get() = L.t(R.string.about_section_demande_lue_par_administrateurs_votre)
        private val GDPR_NOTE get() = L.t(R.string.about_section_reponse_attendue_dans_mois_chaque)
        /** Text of a request left unsent, offered again the next time the dialog opens. */
        private var draft: String? = null

        /**
         * Enable the dialog's send button only while [also] holds and the
         * [field] has text, re-checked on every edit.
         */
        private fun sendWhenFilled(dialog: AlertDialog, field: TextView, also: () -> Boolean) {
            // getButton returns a button only once the dialog is shown. Called on an unshown
            // dialog, this returns without wiring anything.
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
            // Runs once now and then after every edit. For example, typing only spaces leaves the
            // button disabled because the text is blank.
            val update = { positive.isEnabled = also() && field.text.isNotBlank() }
            update()
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    update()
                }
            })
        }

        fun ask(
            activity: AppCompatActivity, ui: Ui,
            kinds: List<About.Kind> = About.DEFAULT_KINDS,
            recordingId: String? = null, passage: String? = null,
            changed: () -> Unit = {}
        ) {
            // A removal request is about a given passage of a recording and
            // offers no choice of kind.
            val removal = recordingId != null && !passage.isNullOrBlank()
            // A removal forces its own kind. Otherwise the first offered kind is preselected, and
            // an empty list falls back to "question".
            var kind = if (removal) "removal" else (kinds.firstOrNull()?.id ?: "question")

            val field = TextInputEditText(activity).apply { Ui.growing(this, 3, 6); filters = arrayOf(InputFilter.LengthFilter(MAX_TEXT)) }
            // Restores the unsent text with the cursor placed at its end, ready for typing more.
            draft?.let { field.setText(it); field.setSelection(it.length) }
            // Shown only for the kinds listed in About.GDPR, following the selection.
            val gdprNote = ui.body(GDPR_NOTE, size = 13f).apply {
                setPadding(0, ui.dp(10), 0, 0)
            }
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                if (!removal) addView(RadioGroup(activity).apply {
                    kinds.forEach { k ->
                        addView(RadioButton(activity).apply {
                            id = View.generateViewId()
                            text = k.label
                            typeface = ui.sans; textSize = 15f
                            setTextColor(ui.color(R.color.text_primary))
                            buttonTintList = ColorStateList.valueOf(ui.color(R.color.cardinal))
                            // Preselects the button matching the initial kind, so kind and the
                            // visible selection agree from the start.
                            isChecked = k.id == kind
                            // Changes kind, the variable captured by the send handler, and toggles
                            // the GDPR note in step with the selection.
                            setOnCheckedChangeListener { _, checked ->
                                if (checked) {
                                    kind = k.id
                                    gdprNote.visibility = if (kind in About.GDPR) View.VISIBLE else View.GONE
                                }
                            }
                        })
                    }
                })
                addView(TextInputLayout(activity).apply {
                    hint = if (removal) L.t(R.string.about_section_precision_facultative) else "Message"
                    addView(field)
                }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.dp(8) })
                // Sets the note for the initial kind, because the checked-change listener fires
                // only on later selections.
                gdprNote.visibility = if (kind in About.GDPR) View.VISIBLE else View.GONE
                addView(gdprNote)
            }
            ui.dialog(
                title = L.t(if (removal) R.string.about_section_demander_retrait else R.string.about_section_contacter_administrateur),
                note = NOTE,
                content = content,
                rows = if (removal) listOf("Passage" to L.quote(passage!!.trim().take(MAX_PASSAGE)).toString()) else emptyList()
            )
                .setNegativeButton(R.string.cancel) { _, _ -> draft = field.text.toString().takeIf { it.isNotBlank() } }
                .setPositiveButton(L.t(R.string.about_section_envoyer)) { _, _ ->
                    val text = field.text.toString().trim()
                    // When About.canSend rejects the kind, text and passage combination, nothing
                    // is submitted and changed() is not called.
                    if (!About.canSend(kind, text, passage)) return@setPositiveButton
                    // Cleared before submitting; the failure callback puts the text back.
                    draft = null
                    // Temporary id until the server has the request.
                    val local = "local-" + UUID.randomUUID().toString().take(12)
                    // Recording and passage are only sent with a removal request.
                    val removalPassage = passage?.trim()?.take(MAX_PASSAGE)
                        .takeIf { kind == "removal" }
                    // Captured as the application context so the notices below can still be shown
                    // if the activity is gone when the callback runs.
                    val applicationContext = activity.applicationContext
                    AboutStore.submit(activity, About.Change.Send(
                        local = local, kind = kind, message = text,
                        recordingId = recordingId.takeIf {
                            kind == "removal"
                        },
                        passage = removalPassage,
                        at = System.currentTimeMillis()
                    )) { anomaly ->
                        // On failure the text is kept for the next attempt.
                        if (anomaly != null) {
                            draft = text.takeIf { it.isNotBlank() }
                            Notice.failed(applicationContext, L.t(R.string.about_section_demande_non_envoyee, anomaly))
                        } else Notice.done(
                            applicationContext,
                            L.t(R.string.about_section_demande_envoyee_administrateurs)
                        )
                        // The second changed() refreshes with the server's outcome. It is skipped
                        // if the activity has closed in the meantime.
                        if (!activity.isFinishing && !activity.isDestroyed) changed()
                    }
                    // Called right after submitting, so the new request appears in the list
                    // through the local layer at once.
                    changed()
                }
                .let { builder ->
                    val dialog = Keyboard.show(builder, field)
                    // A removal can be sent without any text.
                    if (!removal) sendWhenFilled(dialog, field) { true }
                }
        }
    }
}
