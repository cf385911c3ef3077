/*
 * Builds a scrolling screen of pending key requests, per-purpose always-allow switches and the
 * recent release log, and rebuilds every view from scratch whenever render runs. onCreate creates
 * the container and a KeyRequestPanel whose callback calls render again. onResume sets the loading
 * flag, renders at once so the running line shows, then asks the panel to refresh and renders
 * again when it finishes. All shown data is read from KeyReleaseSync during render, so the only
 * screen state kept here is the loading flag.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * The key-release dashboard: pending requests, the per-purpose always-allow
 * switches (each grant gated by the vault), and the log of keys already
 * released.
 */
class KeyRequestsActivity : ThemedActivity() {

    private lateinit var ui: Ui
    private lateinit var panel: KeyRequestPanel
    private lateinit var content: LinearLayout

    // True while the refresh is in flight; the running line is shown meanwhile.
    private var loading = false

    private val date = SimpleDateFormat("d MMM HH:mm", L.locale())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        // The panel calls back into render, so any change it makes is redrawn through the same
        // full rebuild.
        panel = KeyRequestPanel(this) { render() }

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(40))
        }
        val scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        setContentView(scroll)
        SystemBars.pad(scroll, top = true, bottom = true)
    }

    override fun onResume() {
        super.onResume()
        loading = true
        render()
        // The activity may be closing by the time this callback arrives, so loading is cleared in
        // every case but views are rebuilt only while the activity is still alive.
        panel.refresh {
            loading = false
            if (!isFinishing && !isDestroyed) render()
        }
    }

    private fun render() {
        // render runs many times per visit, so the old views must be dropped first or every
        // section would be added again.
        content.removeAllViews()
        content.addView(ui.back(L.t(R.string.account_page_parametres)) { finish() })
        content.addView(ui.eyebrow(L.t(R.string.account_page_securite)).apply {
            setPadding(0, ui.dp(8), 0, 0)
        })
        content.addView(ui.hero(KeyRelease.SETTING).apply {
            setPadding(0, ui.dp(8), 0, 0)
        })
        content.addView(ui.subtitle(summary(this)))

        val waiting = KeyReleaseSync.waiting(this)
        content.addView(ui.heading(L.t(R.string.key_release_en_attente)))
        // Visible only while the refresh is running.
        val bar = RunningLine(this).apply { visibility = if (loading) View.VISIBLE else View.INVISIBLE }
        content.addView(bar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2),
        ))
        // With no requests waiting, waitingLine(0) is shown in place of any rows, and the divider
        // loop below adds nothing.
        if (waiting.isEmpty()) {
            content.addView(ui.body(KeyRelease.waitingLine(0), size = 14f).apply {
                setPadding(0, ui.dp(8), 0, 0)
            })
        }
        waiting.forEachIndexed { i, request ->
            if (i > 0) content.addView(ui.divider())
            content.addView(panel.row(request))
        }

        content.addView(ui.heading(L.t(R.string.key_release_toujours_autoriser)))
        content.addView(ui.section {
            KeyRelease.PURPOSES.forEachIndexed { index, purpose ->
                if (index > 0) addView(ui.divider())
                addView(ui.switchRow(
                    title = KeyRelease.purposeLabel(purpose),
                    checked = KeyReleaseSync.alwaysAllow(this@KeyRequestsActivity, purpose),
                ) { on -> alwaysAllow(purpose, on) })
            }
        })

        // Released keys, one entry per line as "time|title|purpose".
        content.addView(ui.heading(L.t(R.string.key_release_prets_notes)))
        // Only the first LOG_SHOWN entries are kept, in the order KeyReleaseSync returns them.
        val log = KeyReleaseSync.log(this).take(LOG_SHOWN)
        if (log.isEmpty()) {
            content.addView(ui.body(L.t(R.string.key_release_aucun_pret), size = 14f).apply {
                setPadding(0, ui.dp(8), 0, 0)
            })
        }
        content.addView(ui.section {
            log.forEachIndexed { index, entry ->
                val fields = entry.split('|')
                val at = fields.getOrNull(0)?.toLongOrNull()
                val title = fields.getOrNull(1).orEmpty()
                val purpose = fields.getOrNull(2).orEmpty()
                if (index > 0) addView(ui.divider())
                // If titleOf has no text for this title, the purpose label names the requester
                // instead.
                val requester = KeyReleaseSync.titleOf(this@KeyRequestsActivity, title).text
                    ?: KeyRelease.purposeLabel(purpose)
                // listOfNotNull drops an unparsable time, so such an entry shows only the purpose
                // label without a leading separator.
                val meta = listOfNotNull(at?.let { date.format(Date(it)) }, KeyRelease.purposeLabel(purpose))
                    .joinToString(" · ")
                addView(ui.row(title = requester, subtitle = meta))
            }
        }.apply { visibility = if (log.isEmpty()) View.GONE else View.VISIBLE })
    }

    private fun alwaysAllow(purpose: String, on: Boolean) {
        // Switching off is stored at once without a redraw, since the switch already shows off.
        if (!on) {
            // Turning the auto-approve off needs no proof of presence.
            KeyReleaseSync.setAlwaysAllow(this, purpose, false)
            return
        }
        // Turning it on goes through the vault gate.
        VaultGate(this).require(
            L.t(R.string.key_release_toujours_autoriser),
            title = KeyRelease.SETTING,
            detail = KeyRelease.purposeLabel(purpose),
        ) {
            // Runs only once the gate grants access, and it then redraws so the switch reflects
            // the stored setting.
            KeyReleaseSync.setAlwaysAllow(this, purpose, true)
            render()
        }
        // Redraw so the switch shows the stored setting until the gate grants it.
        render()
    }

    companion object {
        /** How many log entries are shown. */
        const val LOG_SHOWN = 30

        /** The waiting line, or the key-kept line when nothing waits outside per-job mode. */
        fun summary(context: Context): String = when {
            // In "per-job" mode the waiting line is shown even when the count is zero; in any
            // other mode it appears only when something is waiting.
            KeyReleaseSync.mode(context) == "per-job" ||
                KeyReleaseSync.waitingCount(context) > 0 ->
                KeyRelease.waitingLine(KeyReleaseSync.waitingCount(context))
            else -> L.t(R.string.key_release_cle_gardee_par_conclave)
        }
    }
}
