/*
 * Builds and drives the approval rows for key-release requests and sends the user's answer to
 * each. Titles come from KeyReleaseSync and are deciphered in the background at most once per
 * recording for the life of this panel. Answers go through send, which records the request id in
 * busy so the same request cannot be answered twice at once. Every state change calls changed so
 * the host rebuilds the rows, which then read running and title again. Allowing first shows a
 * one-time explanation, then a vault prompt, and only then sends.
 */
package systems.belvivio.app.audio

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.deciphering
import systems.belvivio.app.vault.VaultGate

/**
 * The key-release approval rows. Each row says who asks, why, what they will read,
 * which recording, when, and that the user can refuse.
 */
class KeyRequestPanel(private val activity: FragmentActivity, private val changed: () -> Unit) {

    private val ui = Ui(activity)
    /**
     * Ids of requests whose answer is in flight. An id is added in send and removed on the main
     * thread once the background call ends, whether it succeeded or failed.
     */
    private val busy = mutableSetOf<String>()

    // Recordings whose title this panel has already tried to decipher.
    private val opening = mutableSetOf<String>()

    // Whether an answer to this request is in flight.
    fun running(r: KeyRelease.Request): Boolean = busy.contains(r.id)

    /**
     * The recording's title; while it is still opening, it is deciphered once in the
     * background and the panel is told to redraw afterwards.
     */
    fun title(r: KeyRelease.Request): KeyRelease.Title {
        val current = KeyReleaseSync.titleOf(activity, r.recording)
        // opening.add returns false for a recording already tried, so at most one background
        // decipher starts per recording. The set is never cleared, so a failed attempt is not
        // retried by this panel.
        if (!current.opening || !opening.add(r.recording)) return current
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Failures are swallowed here, so changed still runs and the row is redrawn with
                // whatever title KeyReleaseSync now has.
                runCatching { KeyReleaseSync.resolveTitles(app, listOf(r)) }
            }
            changed()
        }
        return current
    }

    /**
     * The recording's title, or a deciphering placeholder while it is unknown.
     */
    fun titleView(r: KeyRelease.Request, size: Float, lines: Int): View {
        // With lines = 1, a long title is cut to one line ending in an ellipsis.
        title(r).text?.let { return ui.title(it, size).apply { maxLines = lines; ellipsize = TextUtils.TruncateAt.END } }
        return ui.deciphering(size)
    }

    /**
     * One request as a row with its details and the allow and refuse buttons.
     *
     * [showTitle] adds the recording's title on top.
     */
    fun row(r: KeyRelease.Request, showTitle: Boolean = true): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, ui.dp(8), 0, ui.dp(4))

        // This is a snapshot taken when the row is built. The row only shows a later busy state
        // after changed makes the host rebuild it.
        val busy = running(r)
        val now = System.currentTimeMillis()

        if (showTitle) addView(titleView(r, 15f, lines = 1))

        // whenLine may return null, and then the row has no time line.
        KeyRelease.whenLine(r, now)?.let { addView(ui.body(it, sizeSp = 13f).apply { setPadding(0, ui.dp(2), 0, 0); maxLines = 1 }) }
        addView(ui.body(KeyRelease.whatLine(r), false, sizeSp = 14f).apply { setPadding(0, ui.dp(8), 0, 0) })
        addView(ui.body(KeyRelease.WHY, sizeSp = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
        addView(ui.body(KeyRelease.refuseLine(r), sizeSp = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
        addView(
            ui.body(
                if (busy) L.t(R.string.main_activity_en_cours) else listOf(KeyRelease.askerLabel(r), KeyRelease.expiresLabel(r, now)).joinToString(" · "),
                sizeSp = 13f,
            ).apply { setPadding(0, ui.dp(4), 0, 0); maxLines = 1 },
        )

        // Progress line, kept in the layout while hidden so the buttons do not move.
        addView(
            RunningLine(activity).apply { visibility = if (busy) View.VISIBLE else View.INVISIBLE },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)).apply { topMargin = ui.dp(4) },
        )

        // Allow is disabled while busy or while the title is still opening. Refuse stays enabled
        // but checks running at click time instead.
        addView(
            ui.buttons(
                ui.ghost(KeyRelease.ALLOW, ok = !busy && !title(r).opening) { allow(r) },
                ui.text(KeyRelease.REFUSE) { if (!running(r)) decline(r) },
                top = 4,
            ),
        )
    }

    fun allow(r: KeyRelease.Request) {
        // Not while an answer is in flight or the title is still being deciphered.
        if (running(r) || title(r).opening) return
        val app = activity.applicationContext
        // The vault prompt demands authentication and shows the title, when known, and the job
        // label. send runs only from its success callback.
        fun prompt() {
            VaultGate(activity).require(
                L.t(R.string.key_release_preter_cle),
                redemand = true,
                title = L.t(R.string.key_release_preter_cle),
                detail = listOfNotNull(title(r).text, KeyRelease.jobLabel(r)).joinToString(" · "),
            ) { send(r) { KeyReleaseSync.allow(app, r) } }
        }
        // The first time, explain the setting before asking for the vault.
        if (KeyReleaseSync.introSeen(app)) prompt() else ui.dialog(KeyRelease.SETTING, items = listOf(null to KeyRelease.FIRST_TIME)).setPositiveButton(KeyRelease.ALLOW) { _, _ -> KeyReleaseSync.markIntroSeen(app); prompt() }.setNegativeButton(L.t(R.string.main_activity_fermer), null).show()
    }

    fun decline(r: KeyRelease.Request) {
        val app = activity.applicationContext
        // Decline has no check of its own; send drops the call if the request is already in
        // flight.
        send(r) { KeyReleaseSync.decline(app, r) }
    }

    private fun send(r: KeyRelease.Request, call: () -> String?) {
        // A second answer for the same id returns here. Calling changed before launching makes the
        // row show its busy state while the call runs.
        if (!busy.add(r.id)) return
        changed()
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            // A null result means there is nothing to toast. A thrown error becomes its message,
            // or the unreachable-server text when the message is null.
            val message = withContext(Dispatchers.IO) { runCatching(call).getOrElse { it.message ?: L.t(R.string.direct_mode_conclave_injoignable) } }
            busy.remove(r.id)
            message?.let { Notice.toast(app, it, true) }
            changed()
        }
    }

    /**
     * Syncs the pending requests in the background, then runs [after] even if the
     * sync failed.
     */
    fun refresh(after: () -> Unit) {
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            // Sync errors are ignored, so after always runs on the main thread.
            withContext(Dispatchers.IO) { runCatching { KeyReleaseSync.run(app) } }
            after()
        }
    }
}
