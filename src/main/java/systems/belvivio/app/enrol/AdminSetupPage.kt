/*
 * Builds the admin setup screen as a view tree for whichever stage the saved state is in, and
 * hands back the views the caller keeps updating. `build` derives the stage from `saved`, adds the
 * shared header, then one stage-specific block, then a numbered list of every stage with its mark.
 * `Live` carries the unsaved input, and every button or field press goes out through `Actions`.
 * The returned `Built` exposes one status line, shared by all stage blocks. Afterwards the caller
 * drives that line through the companion helpers, and refreshes the preparing block in place with
 * `drawPrep` instead of rebuilding the whole screen.
 */
package systems.belvivio.app.enrol

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.DateFormat
import java.util.Date
import systems.belvivio.app.L.locale
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.enrol.AdminSetup.Stage
import systems.belvivio.app.ui.SheenBar
import systems.belvivio.app.ui.SignedColors
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.holdPlace
import systems.belvivio.app.ui.value

/**
 * Builds the admin setup screen for the current stage.
 *
 * @property context hosts the theme and the view construction
 */
class AdminSetupPage(private val context: Context) {
    /**
     * Shared helper for the dp conversions, colours and widgets used in every block below, bound
     * to the same context as the page.
     */
    private val ui = Ui(context)

    /**
     * State that is not saved: the typed code, its check result, the Wi-Fi flag and the away flag.
     */
    data class Live(
        val typed: String = "",
        val checked: AdminSetup.Check? = null,
        val wifi: Boolean = false,
        val away: Boolean = false
    )

    /**
     * Callbacks for the screen's buttons and fields.
     */
    interface Actions {
        // Receives the live code field itself, not its text, so the receiver can write into it
        // directly.
        fun paste(into: EditText)
        fun scanCode()
        // Receives the field text as it is at press time; a null editable arrives as an empty
        // string, so this can be called with "".
        fun check(typed: String)
        fun otherCode()
        fun confirmCode()
        fun scanMac()
        fun macReady()
        fun retry()
        fun createAccount()
        fun close()
    }

    /**
     * The assembled screen with the views the caller updates later.
     */
    class Built(
        val root: LinearLayout,
        val status: StatusShimmer,
        val field: EditText?,
        val prep: LinearLayout?
    )

    /**
     * Builds the screen for the stage derived from the saved state.
     *
     * @param saved the saved condition
     * @param live the state that is not saved
     * @param serialTail the scanned serial tail shown while preparing
     * @param handoff the handoff summary, if any
     * @param actions the receiver of the pressed action
     * @return the assembled screen
     */
    fun build(
        saved: AdminSetup.Saved,
        live: Live,
        serialTail: String?,
        handoff: AdminSetup.Handoff?,
        actions: Actions
    ): Built {
        /**
         * Only the saved state picks the stage; `live` changes what a stage shows but never which
         * stage is drawn.
         */
        val stage = AdminSetup.stage(saved)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(40))
            setBackgroundColor(ui.color(R.color.app_background))
        }
        root.addView(
            ui.back(t(R.string.device_enrol_activity_fermer).removePrefix("‹").trim()) { actions.close() }
        )
        root.addView(ui.eyebrow(AdminSetupTexts.position(stage)).apply { setPadding(0, ui.dp(12), 0, 0) })
        root.addView(ui.hero(AdminSetupTexts.stage(stage)).apply { setPadding(0, ui.dp(4), 0, 0) })
        root.addView(ui.subtitle(AdminSetupTexts.subtitle(stage)))

        /**
         * One status line per build; the code, network, preparing and account blocks attach it to
         * root, while the Mac block does not.
         */
        val status = statusLine()
        /**
         * `field` and `prep` are single-assignment vals, and the exhaustive `when` over `Stage`
         * makes the compiler check that every branch assigns both.
         */
        val field: EditText?
        val prep: LinearLayout?
        when (stage) {
            Stage.CODE -> {
                field = codeStage(root, live, status, actions)
                prep = null
            }

            Stage.MAC -> {
                field = null
                macStage(root, actions)
                prep = null
            }

            Stage.NETWORK -> {
                field = null
                prep = null
                networkStage(root, live, status, actions)
            }

            Stage.PREPARING -> {
                field = null
                // The preparing slot is returned through `Built` so that later status updates can
                // go to `drawPrep` without redrawing the header or the step list.
                prep = prepStage(root, saved.status, live.away, serialTail, status, actions)
            }

            Stage.ACCOUNT -> {
                field = null
                prep = null
                accountStage(root, saved, handoff, status, actions)
            }
        }

        root.addView(ui.heading(t(R.string.admin_setup_steps)))
        root.addView(
            ui.section {
                // Each row number comes from the stage's ordinal plus one, so numbering follows
                // the enum's declaration order; a stage with ordinal 2 is shown as "3.".
                AdminSetup.marks(saved).forEachIndexed { i, (s, mark) ->
                    if (i > 0) addView(ui.divider())
                    addView(ui.row("${s.ordinal + 1}. ${AdminSetupTexts.stage(s)}", marker = markPill(mark)))
                }
            }
        )
        return Built(root, status, field, prep)
    }

    private fun markPill(mark: AdminSetup.Mark): TextView {
        val text = AdminSetupTexts.mark(mark)
        val tone = when (mark) {
            AdminSetup.Mark.DONE -> Ui.Tone.OK
            AdminSetup.Mark.CURRENT -> Ui.Tone.ACCENT
            AdminSetup.Mark.TODO -> Ui.Tone.MUTED
            AdminSetup.Mark.ATTENTION -> Ui.Tone.WARN
            AdminSetup.Mark.FAILED -> Ui.Tone.ERROR
        }
        return ui.pill(text, tone, active = mark != AdminSetup.Mark.TODO)
    }

    /**
     * The status line starts with empty text and its place released. Because `minLines` is 2,
     * showing it later reserves two lines at once rather than growing line by line.
     */
    private fun statusLine(): StatusShimmer =
        StatusShimmer(context).apply {
            textSize = 13f
            minLines = 2
            setTextColor(ui.color(R.color.text_secondary))
            setPadding(ui.dp(4), ui.dp(8), 0, 0)
            still("")
            holdPlace(this, false)
        }

    private fun codeStage(
        root: LinearLayout,
        live: Live,
        status: StatusShimmer,
        actions: Actions
    ): EditText? {
        val checked = live.checked
        // A null check result means the code has not been checked yet, so an editable field is
        // shown; otherwise a read-only summary of the checked code is shown and no field is
        // returned.
        val field = if (checked == null) {
            val input = TextInputEditText(context).apply {
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // The filters cap input at 32 characters and upper-case every character; the input
                // type flags only affect the keyboard, while the filters also constrain pasted
                // text and `setText`.
                filters = arrayOf(InputFilter.LengthFilter(32), InputFilter.AllCaps())
                typeface = Typeface.MONOSPACE
                setText(live.typed)
                imeOptions = EditorInfo.IME_ACTION_DONE
                // The keyboard's Done action sends the current text to `check`, and returning true
                // marks the event as handled.
                setOnEditorActionListener { v, _, _ ->
                    actions.check(v.text?.toString().orEmpty())
                    true
                }
            }
            val layout = TextInputLayout(context).apply { addView(input) }
            Ui.placeholder(input, "XXXX-XXXX-XXXX")
            root.addView(
                ui.card {
                    addView(ui.eyebrow(t(R.string.admin_setup_code_label)))
                    addView(layout, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
                    addView(
                        ui.buttons(
                            ui.ghost(t(R.string.admin_setup_code_paste)) { actions.paste(input) },
                            ui.ghost(t(R.string.admin_setup_code_scan)) { actions.scanCode() },
                            top = 8
                        )
                    )
                }
            )
            // The check button reads the field at press time, so pasted or scanned text that was
            // written into `input` is included.
            root.addView(ui.buttons(ui.primary(t(R.string.admin_setup_code_check)) {
                actions.check(input.text?.toString().orEmpty())
            }))
            root.addView(status)
            // Returns early with the field, so the summary card and confirm buttons below are
            // built only once a check result exists.
            return input
        } else null

        root.addView(
            ui.card {
                addView(ui.eyebrow(t(R.string.admin_setup_for)))
                addView(
                    ui.value(AdminSetup.code(live.typed) ?: live.typed, 15f, false, true).apply {
                        (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(8)
                    }
                )
                // Each label is paired with a possibly null value, and `facts` drops the pairs
                // whose value is null or blank.
                facts(
                    this,
                    listOf(
                        t(R.string.admin_setup_for_org) to checked.orgId,
                        t(R.string.admin_setup_for_name) to checked.adminName,
                        t(R.string.admin_setup_for_email) to checked.adminEmail,
                        t(R.string.admin_setup_for_conclave) to checked.conclaveName,
                        t(R.string.admin_setup_for_expires) to checked.expiresAt?.let {
                            // `expiresAt` is taken as epoch milliseconds through `Date(long)` and
                            // formatted as a long-style date in the locale from `locale()`.
                            DateFormat.getDateInstance(DateFormat.LONG, locale()).format(Date(it))
                        }
                    )
                )
            }
        )
        root.addView(
            ui.buttons(
                ui.ghost(t(R.string.admin_setup_code_other)) { actions.otherCode() },
                ui.primary(t(R.string.admin_setup_continue)) { actions.confirmCode() }
            )
        )
        root.addView(status)
        // An IN_USE result is shown as a warning in the status line with its place held. The
        // continue button is still built, so the caller decides what confirming means here.
        if (checked.state == AdminSetup.CheckState.IN_USE) {
            status.setTextColor(ui.color(R.color.status_warn))
            status.still(t(R.string.admin_setup_check_in_use))
            holdPlace(status, true)
        }
        return field
    }

    /**
     * Adds one label/value row per fact. The filter removes null and blank values first, so the
     * `!!` on `value` does not throw. Both columns use width 0 with weights 0.42 and 0.58, so they
     * split the row width in that ratio.
     */
    private fun facts(box: LinearLayout, rows: List<Pair<String, String?>>) {
        rows.filter { !it.second.isNullOrBlank() }.forEach { (label, value) ->
            box.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, ui.dp(8), 0, 0)
                    addView(
                        ui.body(label, size = 13f),
                        LinearLayout.LayoutParams(0, -2, 0.42f)
                    )
                    addView(ui.body(value!!, false, 14f), LinearLayout.LayoutParams(0, -2, 0.58f))
                }
            )
        }
    }

    private fun macStage(root: LinearLayout, actions: Actions) {
        // Four fixed title/detail string pairs, numbered from 1 in list order; the only action in
        // this block is the ready button.
        val steps = listOf(
            R.string.admin_setup_mac_cable to R.string.admin_setup_mac_cable_detail,
            R.string.admin_setup_mac_screen to R.string.admin_setup_mac_screen_detail,
            R.string.admin_setup_mac_apple to R.string.admin_setup_mac_apple_detail,
            R.string.admin_setup_mac_paper to R.string.admin_setup_mac_paper_detail
        )
        root.addView(
            ui.section {
                steps.forEachIndexed { i, (title, detail) ->
                    if (i > 0) addView(ui.divider())
                    addView(ui.row("${i + 1}. ${t(title)}", t(detail)))
                }
            }
        )
        root.addView(ui.buttons(ui.primary(t(R.string.admin_setup_mac_ready)) { actions.macReady() }))
    }

    private fun networkStage(root: LinearLayout, live: Live, status: StatusShimmer, actions: Actions) {
        root.addView(
            ui.section {
                // The Wi-Fi flag selects the row title, the pill text and the tone. When the flag
                // is on, the pill shows the literal "Wi-Fi" with OK tone; when off, it repeats the
                // off string with WARN tone.
                addView(
                    ui.row(
                        t(if (live.wifi) R.string.admin_setup_wifi_on else R.string.admin_setup_wifi_off),
                        t(R.string.admin_setup_wifi_detail),
                        marker = ui.pill(
                            if (live.wifi) "Wi-Fi" else t(R.string.admin_setup_wifi_off),
                            tone = if (live.wifi) Ui.Tone.OK else Ui.Tone.WARN,
                            active = true
                        )
                    )
                )
            }
        )
        root.addView(
            ui.card {
                addView(ui.eyebrow(t(R.string.admin_setup_command_title)))
                addView(
                    ui.value("curl -fsSL https://clients.setup.example/install.sh -o install.sh && bash install.sh --pair",
                        13f, false).apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(8) }
                )
                addView(ui.body(t(R.string.admin_setup_command_detail), size = 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
            }
        )
        root.addView(
            ui.body(t(R.string.admin_setup_encrypted_note), size = 13f).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) }
        )
        root.addView(ui.buttons(ui.primary(t(R.string.admin_setup_scan)) { actions.scanMac() }))
        root.addView(status)
    }

    /**
     * Wraps the preparing content in its own slot so `drawPrep` can clear and refill just that
     * part. The closable note and the status line are added after the slot, so redraws never touch
     * them.
     */
    private fun prepStage(
        root: LinearLayout,
        status: AdminSetup.Status?,
        away: Boolean,
        serialTail: String?,
        line: StatusShimmer,
        actions: Actions
    ): LinearLayout {
        val slot = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(slot)
        drawPrep(slot, status, away, serialTail, actions)
        root.addView(
            ui.body(t(R.string.admin_setup_prep_closable), size = 13f).apply { setPadding(ui.dp(4), ui.dp(12), 0, 0) }
        )
        root.addView(line)
        return slot
    }

    /**
     * Redraws the preparing slot from the given status.
     */
    fun drawPrep(
        slot: LinearLayout,
        status: AdminSetup.Status?,
        away: Boolean,
        serialTail: String?,
        actions: Actions
    ) {
        // Removing all children first makes each call a full rebuild from the given arguments, so
        // calling it repeatedly does not stack cards.
        slot.removeAllViews()
        val text = AdminSetupTexts.french
        val needsScreen = status?.state == AdminSetup.PairState.NEEDS_SCREEN
        val commandFailed = status?.state == AdminSetup.PairState.FAILED
        slot.addView(
            ui.card {
                serialTail?.let { addView(ui.eyebrow(t(R.string.admin_setup_prep_mac, it))) }
                // The lead text follows a fixed priority: away, then needs-screen, then failed,
                // then READY, then RUNNING, else waiting. For example, away with a FAILED state
                // shows the away text, and a null status shows waiting.
                val lead = when {
                    away -> t(R.string.admin_setup_prep_away)
                    needsScreen -> t(R.string.admin_setup_prep_needs_screen)
                    commandFailed -> t(R.string.admin_setup_prep_failed)
                    status?.state == AdminSetup.PairState.READY -> t(R.string.admin_setup_notif_ready_title)
                    status?.state == AdminSetup.PairState.RUNNING -> t(R.string.admin_setup_prep_running)
                    else -> t(R.string.admin_setup_prep_waiting)
                }
                // The lead shimmers and the bar runs only while nothing is blocking or finished; a
                // null status counts as running. Otherwise `still(lead)` stops the lead on its
                // text.
                val runs = !away && !needsScreen && !commandFailed && status?.state != AdminSetup.PairState.READY
                val leadView = StatusShimmer(context, lead).apply {
                    textSize = 15f
                    setTextColor(
                        ui.color(
                            when {
                                needsScreen -> R.color.status_warn
                                commandFailed -> R.color.status_error
                                else -> R.color.text_primary
                            }
                        )
                    )
                    if (!runs) still(lead)
                }
                addView(leadView.apply { setPadding(0, ui.dp(8), 0, 0) })
                // The detail line is always added with `minLines` 2 and stays empty unless the
                // screen is needed, so the card keeps its height when the state changes.
                addView(
                    ui.body(
                        (if (needsScreen) t(R.string.admin_setup_prep_needs_screen_detail) else null).orEmpty(),
                        size = 13f,
                        maxLines = 2
                    ).apply {
                        minLines = 2
                        setPadding(0, ui.dp(4), 0, 0)
                    }
                )
                // Overall progress is null when there is no status. The bar receives it as a
                // fraction, so 40 becomes 0.4f, and null is passed through as null.
                val progress = status?.let { AdminSetup.overall(it) }
                val percentLine = ui.body(progress?.let { t(R.string.admin_setup_pct, it) }.orEmpty(), size = 12f).apply {
                    gravity = Gravity.END
                }
                val bar = SheenBar(context).apply {
                    (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(12)
                    if (needsScreen) tint(ui.color(R.color.status_warn))
                    running = runs
                    set(progress?.let { it / 100f }, "admin-setup", percentLine)
                }
                addView(bar)
                // The percent line keeps its place only when a progress value exists; otherwise
                // its place is released.
                holdPlace(percentLine, progress != null)
                percentLine.setPadding(0, ui.dp(4), 0, 0)
                addView(percentLine)
            }
        )

        // A missing status or an empty step list adds no section at all.
        val rows = status?.steps.orEmpty()
        if (rows.isNotEmpty()) {
            slot.addView(
                ui.section {
                    rows.forEachIndexed { i, step ->
                        if (i > 0) addView(ui.divider())
                        val (marker, tone) = when (step.state) {
                            AdminSetup.StepState.DONE ->
                                t(R.string.admin_setup_mark_done) to Ui.Tone.OK

                            // A running step shows its own percentage when it has one, else the
                            // current-step mark; its pill turns WARN while the screen is needed
                            // and is ACCENT otherwise.
                            AdminSetup.StepState.RUNNING ->
                                (step.pct?.let { t(R.string.admin_setup_pct, it) }
                                    ?: t(R.string.admin_setup_mark_current)) to
                                        (if (needsScreen) Ui.Tone.WARN else Ui.Tone.ACCENT)

                            AdminSetup.StepState.FAILED ->
                                t(R.string.admin_setup_mark_failed) to Ui.Tone.ERROR

                            AdminSetup.StepState.TODO ->
                                t(R.string.admin_setup_mark_todo) to Ui.Tone.MUTED
                        }
                        // Step labels and the note below are both produced from the same
                        // `AdminSetupTexts.french` value passed in as `text`.
                        addView(
                            ui.row(
                                step.label(text),
                                marker = ui.pill(
                                    marker, tone,
                                    active = step.state != AdminSetup.StepState.TODO
                                )
                            )
                        )
                    }
                }.apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(12) }
            )
        }

        val note = status?.message(text)
        // The note line reserves two lines whether or not there is a message, and its place is
        // held only when `message` returned non-null text.
        val noteView = ui.body(note.orEmpty(), size = 13f, maxLines = 2).apply {
            minLines = 2
            setPadding(ui.dp(4), ui.dp(8), 0, 0)
        }
        holdPlace(noteView, note != null)
        slot.addView(noteView)
        // Retry is offered only after a failed command or while away; a run that needs the screen
        // gets no button here.
        if (commandFailed || away) {
            slot.addView(ui.buttons(ui.ghost(t(R.string.admin_setup_retry)) { actions.retry() }))
        }
    }

    private fun accountStage(
        root: LinearLayout,
        saved: AdminSetup.Saved,
        handoff: AdminSetup.Handoff?,
        status: StatusShimmer,
        actions: Actions
    ) {
        // With no handoff and the saved state marking it gone, the card tells the user the account
        // was mailed, and the primary button switches to the open-mail label.
        val noAccount = handoff == null && saved.handoffGone
        root.addView(
            ui.card {
                // The title falls back from the handoff's name, to the checked code's name, to a
                // fixed literal.
                addView(ui.title(handoff?.conclaveName ?: saved.check?.conclaveName ?: "Harbor", 17f))
                handoff?.hostname?.let { addView(ui.value(it, copyable = true)) }
                if (noAccount) {
                    addView(
                        ui.body(
                            saved.check?.adminEmail?.let { t(R.string.admin_setup_account_mailed, it) }
                                ?: t(R.string.admin_setup_account_mailed_plain),
                            false,
                            14f
                        ).apply { setPadding(0, ui.dp(8), 0, 0) }
                    )
                }
                addView(ui.body(t(R.string.admin_setup_account_next), size = 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
            }
        )
        root.addView(
            ui.buttons(
                ui.primary(t(if (noAccount) R.string.admin_setup_account_open_mail else R.string.admin_setup_account_create)) {
                    // Both button labels lead to the same `createAccount` callback; the receiver
                    // decides what to do when there is no account.
                    actions.createAccount()
                }
            )
        )
        root.addView(status)
    }

    /**
     * Static helpers for the status line held in `Built`. They take colours through `SignedColors`
     * and the line's own context because they have no `Ui` instance.
     */
    companion object {
        /**
         * Shows the words as a busy status line.
         */
        fun busy(line: StatusShimmer, words: String) {
            line.setTextColor(SignedColors.color(line.context, R.color.text_secondary))
            // A busy line uses `words`, while the error and idle helpers, like the non-running
            // lead, use `still`.
            line.words(words)
            holdPlace(line, true)
        }

        /**
         * the error status line
         */
        fun error(line: StatusShimmer, text: String) {
            // An error keeps its place, so a following `idle` call is needed to collapse it again.
            line.setTextColor(SignedColors.color(line.context, R.color.status_error))
            line.still(text)
            holdPlace(line, true)
        }

        /**
         * Clears the status line and releases its place.
         */
        fun idle(line: StatusShimmer) {
            // Returns the line to the same empty, released state that `statusLine` builds it in.
            line.still("")
            holdPlace(line, false)
        }
    }
}
