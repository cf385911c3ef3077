/*
 * Shows and edits the sensitive-passage setting, which is a master switch plus one checkbox per
 * kind. The setting is fetched on an IO thread into the setting field, and render draws the screen
 * from that field, so every state change is followed by a render call. Edits go through change: it
 * applies them locally first, sends a partial body through SensitivePassagesFlow, and then keeps
 * the returned copy or rolls back on refusal. The loaded and error fields only matter while no
 * setting has been obtained.
 */
package systems.belvivio.app.reglages

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recorder.SensitivePassagesFlow
import systems.belvivio.app.ui.Ui

/**
 * Réglage des passages sensibles : activation de la surveillance et choix des types surveillés.
 */
class SensitivePassagesActivity : ReglagesScreen() {

    private var setting: SensitivePassages.Setting? = null
    private var loaded = false
    private var error: String? = null

    override fun reload(done: (String?) -> Unit) = load { done(null) }
    override val refreshes: Boolean get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        load()
    }

    /**
     * A failed fetch becomes null through runCatching, so a failed reload keeps the setting
     * already shown and only sets the error text. done runs even when the screen is closing, and
     * reload always reports null to its caller.
     */
    private fun load(done: (() -> Unit)? = null) {
        lifecycleScope.launch {
            val value = withContext(Dispatchers.IO) {
                runCatching { SensitivePassagesFlow(this@SensitivePassagesActivity).setting() }.getOrNull()
            }
            if (value != null) setting = value
            error = if (value == null) L.t(R.string.admin_activity_reessayez_retour_reseau) else null
            loaded = true
            if (!isFinishing && !isDestroyed) render()
            done?.invoke()
        }
    }

    private fun render() {
        header(
            intent.getStringExtra(EXTRA_BACK) ?: L.t(R.string.account_page_parametres),
            "",
            L.t(R.string.sensitive_passages_title),
        )
        intro(L.t(R.string.sensitive_passages_subtitle))
        explain(L.t(R.string.sensitive_passages_explain))

        val current = setting
        // A waiting view is shown until the first fetch finishes. After a failed first fetch, the
        // unavailable view shows the error message instead.
        if (current == null) {
            content.addView(
                if (!loaded) waiting(L.t(R.string.sensitive_passages_title))
                else ui.empty(L.t(R.string.sensitive_passages_unavailable), error.orEmpty()),
            )
            return
        }
        section(L.t(R.string.sensitive_passages_title))
        content.addView(
            ui.section {
                addView(
                    ui.switchRow(
                        L.t(R.string.sensitive_passages_switch),
                        L.t(R.string.sensitive_passages_switch_detail),
                        current.on,
                    ) { checked -> change(current.copy(on = checked), SensitivePassages.settingBody(on = checked)) },
                )
            },
        )

        section(L.t(R.string.sensitive_passages_kinds))
        content.addView(
            ui.section {
                SensitivePassages.KINDS.forEachIndexed { index, kind ->
                    if (index > 0) addView(ui.divider())
                    // Checkboxes keep their saved ticks but stay disabled while the switch is off.
                    val check = MaterialCheckBox(this@SensitivePassagesActivity).apply {
                        isChecked = kind in current.kinds
                        isEnabled = current.on
                        buttonTintList = ColorStateList.valueOf(ui.color(R.color.cardinal))
                    }
                    // Each listener captures the setting from this render, so next is built from
                    // that snapshot. The local copy is put back into KINDS order: with KINDS [a,
                    // b, c] and next [c, a], it becomes [a, c]. Only the kinds are sent to the
                    // server.
                    check.setOnCheckedChangeListener { _, checked ->
                        val next = if (checked) current.kinds + kind else current.kinds - kind
                        change(
                            current.copy(kinds = SensitivePassages.KINDS.filter { it in next }),
                            SensitivePassages.settingBody(kinds = next),
                        )
                    }
                    // Clicking the row toggles the checkbox, which fires the listener above.
                    addView(
                        ui.row(
                            SensitivePassages.label(kind),
                            trailing = check,
                            enabled = current.on,
                            onClick = { check.toggle() },
                        ),
                    )
                }
            },
        )
        // Warns when monitoring is on but no kind is selected.
        if (current.on && current.kinds.isEmpty()) {
            content.addView(
                ui.body(L.t(R.string.sensitive_passages_no_kind), size = 13f).apply {
                    setPadding(0, ui.dp(8), 0, 0)
                },
            )
        }
    }

    private fun change(next: SensitivePassages.Setting, body: JsonObject) {
        val previous = setting
        // The edit is applied optimistically. The redraw is posted so the views are not rebuilt
        // from inside their own change listener.
        setting = next
        content.post { if (!isFinishing && !isDestroyed) render() }
        lifecycleScope.launch {
            val (stored, refusal) = withContext(Dispatchers.IO) {
                SensitivePassagesFlow(this@SensitivePassagesActivity).put(body)
            }
            if (isFinishing || isDestroyed) return@launch
            // A refusal restores the setting from before this edit and shows the message. A stored
            // value replaces the local copy. If both are null, the optimistic value stays.
            if (refusal != null) {
                setting = previous
                render()
                toast(refusal)
            } else if (stored != null) {
                setting = stored
                render()
            }
        }
    }

    companion object {
        const val EXTRA_BACK = "systems.belvivio.app.extra.SENSITIVE_BACK"

        /**
         * The back label is passed only when given; otherwise render falls back to the settings
         * page title.
         */
        fun open(from: Activity, back: String? = null) {
            from.startActivity(
                Intent(from, SensitivePassagesActivity::class.java).apply {
                    if (back != null) putExtra(EXTRA_BACK, back)
                },
            )
            from.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }
}
