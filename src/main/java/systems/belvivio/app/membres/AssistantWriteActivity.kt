/*
 * Decodes a batch of proposed writes from the launching intent, renders each item's added and
 * removed lines plus its full new text, and pins a refuse/accept bar over the bottom of the
 * screen. `start` encodes the batch into the extra that `onCreate` decodes, and the companion's
 * `open` flag tracks whether the screen is showing. Refusing sends at once, while accepting first
 * passes a vault prompt. Both paths go through `answer`, which sends on the IO dispatcher from a
 * scope that outlives the activity. The `answering` flag blocks a second send until a non-ok
 * outcome resets it.
 */
package systems.belvivio.app.membres

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.vault.VaultGate

/**
 * The full-screen confirmation for a proposed change to the member's own context: each section's added and
 * removed lines, then its whole new text, with a refuse/accept pair at the bottom. Accepting goes through the
 * vault gate first.
 */
class AssistantWriteActivity : ReglagesScreen() {

    /**
     * Assigned in `onCreate` before `render` and `bar` read it; when decoding fails the screen
     * finishes before either runs.
     */
    private lateinit var batch: WriteRequests.Batch

    /** Re-entrancy guard against a double tap while the decision is still being sent. */
    private var answering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or a failed decode finishes the screen at once and returns, so nothing
        // is rendered and `open` stays untouched.
        batch = WriteRequests.decode(intent.getStringExtra(EXTRA_BATCH)) ?: run { finish(); return }
        // Set only once a batch has decoded; `onDestroy` clears it again.
        open = true

        render()
        bar()
    }

    override fun onDestroy() {
        super.onDestroy()
        open = false
    }

    private fun render() {
        val opener = WriteRequestsSync.opener(this)
        header(
            L.t(R.string.profile_activity_retour),
            "",
            WriteRequests.title(batch, opener),
        )

        // Inserted at position 1 of `content` rather than appended, so it lands ahead of the intro
        // and every section added afterwards.
        content.addView(
            ui.badge(R.drawable.ic_edit).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.topMargin = ui.dp(12)
            },
            1,
        )
        intro(L.t(R.string.write_requests_subtitle))

        WriteRequests.connection(batch)?.let {
            content.addView(ui.body(it, false, 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
        }

        for (item in batch.items) {
            section(WriteRequests.spaceName(item, opener) + " · " + WriteRequests.partName(item))
            content.addView(ui.section {
                // With no added and no removed lines the card would otherwise be empty, so a
                // rewritten notice fills it instead.
                if (item.added.isEmpty() && item.removed.isEmpty()) {
                    addView(
                        ui.body(L.t(R.string.write_requests_rewritten), false, 14f).apply {
                            setPadding(0, ui.dp(8), 0, ui.dp(8))
                        },
                    )
                }
                for (text in item.added) addView(line("+", text, R.color.status_ok, struck = false))
                for (text in item.removed) addView(line("−", text, R.color.status_error, struck = true))
            })
            // The whole proposed section too, in monospace, so the full shape of the new text can be read.
            content.addView(
                ui.eyebrow(L.t(R.string.write_requests_full_text)).apply {
                    setPadding(0, ui.dp(16), 0, ui.dp(4))
                },
            )
            // A blank new text shows a placeholder rather than an empty card, and the text is
            // selectable so it can be copied out.
            content.addView(ui.section {
                addView(
                    ui.body(item.after.ifBlank { L.t(R.string.write_requests_empty_text) }, false, 13f)
                        .apply {
                            typeface = Typeface.MONOSPACE
                            setTextIsSelectable(true)
                            setPadding(0, ui.dp(8), 0, ui.dp(8))
                        },
                )
            })
        }

        // Room for the raised bar above the last card.
        content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, ui.dp(128))
    }

    /**
     * One line of the change, signed with a glyph as well as a colour; struck through when removed.
     */
    private fun line(sign: String, text: String, colorRole: Int, struck: Boolean): TextView {
        // The span covers only index 0 to 1, the sign itself. For example, "+  milk" colours just
        // the "+", and the two spaces and the text keep the body colour.
        val shown = SpannableStringBuilder("$sign  ").apply {
            setSpan(ForegroundColorSpan(ui.color(colorRole)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            append(text)
        }
        return ui.body(shown, false, 14f).apply {
            setPadding(0, ui.dp(4), 0, ui.dp(4))
            // The strike flag applies to the whole view, so the sign is struck through along with
            // the text.
            if (struck) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // Screen readers announce whether the line was added or removed, not just its text.
            contentDescription = (if (struck) L.t(R.string.write_requests_removed) else L.t(R.string.write_requests_added)) + " : $text"
        }
    }

    /**
     * The refuse/accept pair raised at the bottom of the screen.
     */
    private fun bar() {
        // Refusing skips the vault prompt; `answer`'s own guard stops repeats.
        val refuse = ui.ghost(L.t(R.string.support_refuser)) { answer(WriteRequests.Decision.DENY) }

        // Accepting requires passing the vault gate before the decision is sent.
        val accept = ui.primary(L.t(R.string.support_accepter)) {
            // Checked before the prompt opens, so a tap while a decision is in flight raises no
            // second prompt.
            if (answering) return@primary
            VaultGate(this).require(
                L.t(R.string.write_requests_gate_reason),
                true,
                L.t(R.string.support_accepter),
                L.t(R.string.main_activity_biometrie_ou_code_conclave),
            ) { answer(WriteRequests.Decision.APPROVE) }
        }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.color(R.color.app_background))
            addView(ui.divider())
            addView(
                ui.buttons(arrayOf<View>(refuse, accept), 12)
                    .apply { setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12)) },
            )
            SystemBars.pad(this, bottom = true)
        }
        // Laid over the bottom of `screenFrame` rather than added to `content`, which is why
        // `render` leaves 128dp of bottom padding.
        screenFrame.addView(
            bar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
        )
    }

    /**
     * Sends the decision off the main thread and reports the outcome. Closes the screen when the outcome is ok;
     * otherwise the member can answer again.
     */
    private fun answer(decision: WriteRequests.Decision) {
        // Set synchronously on the main thread before the launch, so a second call returns here
        // even before the send starts.
        if (answering) return
        answering = true

        // Notices post through the application context, which stays usable if the activity is
        // destroyed before the send returns.
        val app = applicationContext
        val batch = this.batch
        val opener = WriteRequestsSync.opener(app)
        Answers.launch {
            // Only the send runs on IO; everything after resumes on the main dispatcher of the
            // `Answers` scope.
            val outcome = withContext(Dispatchers.IO) { WriteRequestsSync(app).answer(batch, decision) }
            val message = WriteRequests.said(outcome) { n ->
                // Names a section by its space when the batch knows it, else keeps the name as given.
                batch.items.firstOrNull { it.name == n }?.let { WriteRequests.spaceName(it, opener) } ?: n
            }
            // `APPLIED` and `DENIED` are confirmed as done, `GONE` gets a plain toast, and every
            // other status is reported as a failure, all with the same message.
            when (outcome.status) {
                WriteRequests.Status.APPLIED, WriteRequests.Status.DENIED -> Notice.done(app, message)
                WriteRequests.Status.GONE -> Notice.toast(app, message)
                else -> Notice.failed(app, message)
            }
            // Closing depends on `ok` rather than on the status. If the outcome is not ok, the
            // guard is released and the bar can be used again.
            if (outcome.ok) {
                if (!isFinishing) finish()
            } else {
                answering = false
            }
        }
    }

    companion object {
        private const val EXTRA_BATCH = "systems.belvivio.app.extra.WRITE_BATCH"

        /** A detached scope that outlives the activity, so finishing the screen never interrupts the send. */
        private val Answers = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /** True while this screen is shown. */
        @Volatile
        var open = false

        /**
         * The batch travels as an encoded string extra that `onCreate` decodes. The screen slides
         * up while the caller holds in place.
         */
        fun start(activity: Activity, b: WriteRequests.Batch) {
            activity.startActivity(Intent(activity, AssistantWriteActivity::class.java).putExtra(EXTRA_BATCH, WriteRequests.encode(b)))
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }
    }
}
