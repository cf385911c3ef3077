/*
 * Shows the remote-support card and carries out its actions against the server, all through one
 * shared optimistic model. `load` fetches the server state and confirms it under a stamp taken
 * before the request, so a result that arrives late can be refused. Each user act follows the same
 * order: `model.start` applies a local guess under a key, `render` shows it at once, and `run`
 * sends the call through `Pending`. `run` then marks the key as succeeded or failed, confirms any
 * state the server returned, and renders again. Asking, accepting and extending first collect
 * choices in a dialog and send only from inside the `VaultGate` callback.
 */
package systems.belvivio.app.admin

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * The remote-support card: asking for, accepting, declining, extending and
 * closing access, as a thin controller over [Support] and [SupportApi].
 *
 * The state model is [Optimistic].
 */
class SupportCard(
    private val activity: FragmentActivity,
    private val ui: Ui,
    private val filled: Boolean = true,
    private val section: String = Support.Texts.SECTION
) {

    companion object {
        /**
         * Kept in the companion, so every `SupportCard` in the process reads and changes the same
         * state. It starts at null, so nothing is drawn until a load confirms a state.
         */
        private val model = Optimistic<Support.State?>(null)
    }

    /**
     * The card's root container, which the caller places in its layout. `render` empties it and
     * fills it again on every call.
     */
    val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun render() {
        view.removeAllViews()
        // With no state, such as before the first load or after an unavailable reply, the view
        // stays empty, with no heading.
        val s = model.value ?: return
        // While any keyed act is in flight, every button is disabled and an "En cours" pill
        // appears, so one act cannot be started on top of another from this card.
        val busy = model.anyPending
        if (section.isNotEmpty()) {
            view.addView(ui.heading(section))
        }

        view.addView(ui.card {
            // The branches are checked in order: open access wins over a pending request, and the
            // ask form shows only when neither applies.
            when {
                s.open -> {
                    addView(ui.title(Support.Texts.openLevel(s.access), 16f))
                    // `offbox` returns either a warning text or null; on null, no pill is added.
                    Support.Texts.offbox(s.access)?.let { warning ->
                        addView(ui.pills(listOf(ui.pill(warning, Ui.Tone.ERROR, sentence = true))))
                    }
                    s.access.note.takeIf { it.isNotBlank() }?.let {
                        addView(ui.body(it, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
                    }
                    if (busy) {
                        addView(ui.pills(listOf(ui.pill("En cours", Ui.Tone.WARN, sentence = true))))
                    }
                    addView(ui.buttons(
                        action(Support.Texts.CLOSE, !busy) { close() },
                        ui.ghost(Support.Texts.EXTEND, !busy) { extend(s.access) }
                    ))
                }
                s.request != null -> {
                    // Holds the request in a non-null local, so the texts and both click handlers
                    // use this same value.
                    val r = checkNotNull(s.request)
                    addView(ui.title(Support.Texts.INCOMING, 16f))
                    addView(ui.body(Support.Texts.incoming(r), size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
                    r.note.takeIf { it.isNotBlank() }?.let {
                        addView(ui.body(it, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
                    }
                    addView(ui.buttons(
                        action(Support.Texts.ACCEPT, !busy) { confirm(r) },
                        ui.ghost(Support.Texts.DECLINE, !busy) { decline(r) }
                    ))
                }
                else -> {
                    addView(ui.body(Support.Texts.ASK_DETAIL, size = 13f))
                    if (busy) {
                        addView(ui.pills(listOf(ui.pill("En cours", Ui.Tone.WARN, sentence = true))))
                    }
                    addView(ui.buttons(action(Support.Texts.ASK, !busy) { confirm(null) }))
                }
            }
            // This note goes under whichever branch was drawn. Not-allowed comes first, so the
            // missing-CA note shows only when support is allowed.
            if (!s.allowed) {
                addView(ui.body(Support.Texts.NOT_ALLOWED, size = 12f)
                    .apply { setPadding(0, ui.dp(10), 0, 0) })
            } else if (!s.ca) {
                addView(ui.body(Support.Texts.NO_CA, size = 12f)
                    .apply { setPadding(0, ui.dp(10), 0, 0) })
            }
        })
    }

    /**
     * The card's action button. [filled] gives the primary fill; off, the
     * ghost variant.
     */
    private fun action(label: String, enabled: Boolean, onClick: () -> Unit) =
        if (filled) ui.primary(label, enabled, onClick) else ui.ghost(label, enabled, onClick)

    fun load() {
        // The stamp lets a later act supersede this load's result.
        val claim = model.stamp()
        // The API object is built on the calling thread; only `state()` runs on the IO dispatcher.
        val api = SupportApi(activity)
        Pending.scope.launch {
            val res = withContext(Dispatchers.IO) { api.state() }
            val state = res.state
            if (state != null) {
                // This renders only if the model accepts the claim. A load that an act has
                // overtaken since `stamp()` is dropped without redrawing.
                if (model.confirm(state, claim)) render()
            } else if (res.unavailable) {
                // An unavailable service clears the state, and the card is redrawn whatever
                // `confirm` returns, which leaves the view empty.
                model.confirm(null, claim)
                render()
            }
            // Otherwise (e.g. a network failure) the card is left as it is.
        }
    }

    private fun confirm(request: Support.Request?) {
        // This uses the requested duration only if it is one of `Support.HOURS`, and 2 otherwise.
        // For example, a request for 5 hours that is not in the list becomes 2, and an own ask
        // (null request) also gets 2.
        var hours = if (request?.hours in Support.HOURS) request!!.hours else 2
        // The level choice and machine grants are possible only when the current state says a
        // machine level is allowed.
        val others = model.value?.machineAllowed == true
        // What the offer carried, if anything. Without a machine level on
        // an allowed request, the service level is used.
        var level = if (others && request?.level == "machine") "machine" else "service"

        val note = TextInputEditText(activity).also {
            Ui.multiline(it, 2, 6)
            it.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The note field appears only for an own ask. When accepting, `msg` stays empty and the
        // optimistic state takes the requester's note instead.
        if (request == null) {
            box.addView(TextInputLayout(activity).apply {
                hint = Support.Texts.NOTE_HINT
                counterMaxLength = 500
                addView(note)
            })
        }
        // Duration choices; hidden for a machine grant, which shows its own
        // note instead.
        val durations = Support.HOURS.map { Support.Texts.duration(it) }
        val slider = ChipGroup(activity).apply {
            isSingleSelection = true
            isSelectionRequired = true
            durations.forEachIndexed { i, label ->
                addView(Chip(activity).apply {
                    text = label
                    isCheckable = true
                    isChecked = Support.HOURS[i] == hours
                    // Clicks write the captured `hours`, which the positive button reads when the
                    // dialog is confirmed.
                    setOnClickListener { hours = Support.HOURS[i] }
                })
            }
        }
        box.addView(slider)
        val why = Support.Texts.MACHINE_DURATION
        val note2 = ui.body(why, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) }
        box.addView(note2)
        // Switched by visibility, not rebuilt.
        slider.visibility = if (level == "machine") View.GONE else View.VISIBLE
        note2.visibility = if (level == "machine") View.VISIBLE else View.GONE

        if (others) {
            // Level choice, offered only when a machine grant is allowed.
            box.addView(ui.eyebrow(Support.Texts.LEVEL).apply {
                setPadding(0, ui.dp(16), 0, 0)
            })
            // This explains the level currently chosen. Its text and colour are updated in the
            // chip listener below.
            val one = ui.body(Support.Texts.detail(level), size = 13f).apply {
                setPadding(0, ui.dp(8), 0, 0)
            }
            box.addView(ChipGroup(activity).apply {
                isSingleSelection = true
                isSelectionRequired = true
                for (l in listOf("service", "machine")) {
                    addView(Chip(activity).apply {
                        text = Support.Texts.level(l)
                        isCheckable = true
                        isChecked = l == level
                        setOnClickListener {
                            level = l
                            slider.visibility = if (l == "machine") View.GONE else View.VISIBLE
                            note2.visibility = if (l == "machine") View.VISIBLE else View.GONE
                            one.text = Support.Texts.detail(l)
                            one.setTextColor(ui.color(
                                if (l == "machine") R.color.cardinal else R.color.text_secondary
                            ))
                        }
                    })
                }
            })
            // The listener only runs on a click, so a machine level preselected from the request
            // needs its warning colour set here.
            if (level == "machine") {
                one.setTextColor(ui.color(R.color.cardinal))
            }
            box.addView(one)
        }

        val title = if (request == null) Support.Texts.ASK else Support.Texts.INCOMING
        Keyboard.show(ui.dialog(
            title,
            profile = listOf(L.t(R.string.main_activity_ce_qui_se_passe) to Support.Texts.EFFECTS),
            accessory = Support.Texts.NOTE, accessoryContent = box
        ).setPositiveButton(if (request == null) Support.Texts.ASK else Support.Texts.ACCEPT) { _, _ ->
            // The note is read on confirm; the vault gate then guards the send.
            val msg = note.text?.toString()?.trim().orEmpty()
            // Nothing is sent unless the vault gate passes. The hours, note and level are the
            // values held when the dialog was confirmed.
            VaultGate(activity).require(
                title, true, subtitle = title,
                status = Support.Texts.CONFIRM_DETAIL
            ) { send(request, hours, msg, level) }
        }
            .setNegativeButton(R.string.cancel, null))
    }

    private fun send(request: Support.Request?, hours: Int, note: String, level: String) {
        // The key names both the pending act and the request it applies to. `run` uses this same
        // key to mark the act as succeeded or failed.
        val id = if (request == null) "ask" else "accept:${request.id}"
        // Fixed when the act is confirmed, not when it lands.
        val now = System.currentTimeMillis()
        // Applies the guessed state locally. A null state stays null, and when `start` returns
        // false nothing is rendered or sent.
        if (!model.start(id, { s ->
                s?.let { Support.asking(it, hours, request?.note ?: note, now, request, level) }
            })) return
        render()
        val api = SupportApi(activity)
        run(id) {
            // The note is sent only with an ask; an accept sends just the request id, hours and
            // level.
            if (request == null) api.ask(note, hours, level) else api.accept(request.id, hours, level)
        }
    }

    private fun extend(access: Support.Access) {
        // `first()` needs `extendHours` to return at least one duration; that first one is
        // preselected.
        val caps = Support.extendHours(access)
        var hours = caps.first()
        val slider = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ChipGroup(activity).apply {
                isSingleSelection = true
                isSelectionRequired = true
                caps.forEach { h ->
                    addView(Chip(activity).apply {
                        text = Support.Texts.duration(h)
                        isCheckable = true
                        isChecked = h == hours
                        setOnClickListener { hours = h }
                    })
                }
            })
        }
        val title = Support.Texts.EXTEND_TITLE
        ui.dialog(
            title,
            accessory = Support.Texts.extendCap(access.level), accessoryContent = slider
        )
            .setPositiveButton(Support.Texts.EXTEND) { _, _ ->
                VaultGate(activity).require(
                    title, true, subtitle = title,
                    status = Support.Texts.CONFIRM_DETAIL
                ) { sendExtend(hours) }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun sendExtend(hours: Int) {
        val now = System.currentTimeMillis()
        // The same start, render and run order as `send`, under the fixed key "extend" and with
        // the time fixed at confirmation.
        if (!model.start("extend", { s -> s?.let { Support.extending(it, hours, now) } })) return
        render()
        val api = SupportApi(activity)
        run("extend") { api.extend(hours) }
    }

    private fun close() {
        // Closing opens no dialog and no vault gate; a tap applies the closing state at once.
        if (!model.start("close", { s -> s?.let { Support.closing(it) } })) return
        render()
        val api = SupportApi(activity)
        run("close") { api.close() }
    }

    /**
     * Declining asks for a plain confirmation showing the request text, without the vault gate.
     */
    private fun decline(r: Support.Request) {
        AlertDialog.Builder(activity)
            .setTitle(Support.Texts.DECLINE + " ?")
            .setMessage(Support.Texts.incoming(r))
            .setPositiveButton(Support.Texts.DECLINE) { _, _ ->
                val id = "decline:${r.id}"
                // This returns from the click lambda only; the dialog still closes as usual.
                if (!model.start(id, { s -> s?.let { Support.declining(it) } })) return@setPositiveButton
                render()
                val api = SupportApi(activity)
                run(id) { api.decline(r.id) }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun run(key: String, call: () -> SupportApi.Result) {
        // The application context is taken now, so the failure notice does not need the activity
        // when the call finishes.
        val appCtx = activity.applicationContext
        Pending.send(key, call = call) { r ->
            val s = r.state
            // Success needs both no error and a returned state. A reply with no error but no state
            // is handled as a failure.
            if (r.error == null && s != null) {
                // A successful result is confirmed without the generation check.
                model.succeeded(key)
                model.confirm(s)
            } else {
                // Failed: take whatever state the server sent back and tell the user.
                model.failed(key)
                // Even on failure, any state the server sent back replaces the optimistic guess.
                if (s != null) model.confirm(s)
                Notice.failed(
                    appCtx, ServerApi.sentence(r.error ?: L.t(R.string.server_api_reponse_conclave_illisible))
                )
            }
            // Redraws in both cases, so the buttons become enabled again once the key is no longer
            // pending.
            render()
        }
    }
}
