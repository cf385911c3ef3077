/*
 * Builds a full-screen dialog that asks the user to approve a new device by comparing a code shown
 * on both devices. The dialog holds a header, a card with a state pill, the request, the grouped
 * code and a status line, then Refuse and Approve buttons, an expiry line and a list of what
 * approval grants. Approve hands the caller a Progress object. The caller reports the send through
 * it, and each report changes the card's pill, the status line and whether the buttons work.
 * Refuse only records its callback and dismisses. The dismiss listener runs onClosed and then that
 * callback, so onRefuse never runs while the page is still visible.
 */
package systems.belvivio.app.audio

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.card.MaterialCardView
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.holdPlace

/**
 * The safety-number page of device approval: shows the requesting device and the code
 * both devices must show, with Refuse and Approve buttons.
 */
class DeviceApprovalPage(private val context: Context) {

    private val ui = Ui(context)

    /** Reports the fate of an approval send back to the page. */
    interface Progress {

        /** The send started; the buttons are disabled. */
        fun sending()

        /** The approval was sent; the page closes itself after a short read. */
        fun done(text: String)

        /** Nothing was sent; the buttons come back so the user can retry. */
        fun failed(text: String)
    }

    /**
     * Show the page for [request]. [onApprove] receives a [Progress] to report the send on.
     * [onRefuse] runs after the page closed through Refuse; [onClosed] runs whenever the page closes.
     */
    fun show(
        request: DeviceApprovals.Request,
        code: String,
        onApprove: (Progress) -> Unit,
        onRefuse: () -> Unit,
        onClosed: () -> Unit,
    ) {
        // The window is stretched to match its parent just before showing, so this dialog fills
        // the screen rather than floating.
        val dialog = Dialog(context, R.style.Theme_Conclave)

        // Set by Refuse and run from the dismiss listener, once the page is gone.
        var refuse: (() -> Unit)? = null

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(40))
        }
        // This button dismisses without setting refuse, so closing here runs onClosed alone and
        // never onRefuse.
        content.addView(ui.text(L.t(R.string.device_approval_page_plus_tard)) { dialog.dismiss() }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        })
        content.addView(ui.eyebrow(L.t(R.string.device_approval_page_securite_vous_decider), true).apply {
            setPadding(0, ui.dp(8), 0, 0)
        })
        content.addView(ui.hero(L.t(R.string.device_approval_notices_nouvel_appareil)).apply {
            setPadding(0, ui.dp(10), 0, ui.dp(12))
        })

        // Two lines are reserved from the start so the buttons do not move when the status text changes.
        val status = StatusShimmer(context).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(ui.color(R.color.text_secondary))
            setPadding(0, ui.dp(10), 0, 0)
            minLines = 2
            holdPlace(this@apply, false)
        }

        // Assigned inside the ui.card builder below. swapPill is reached only from done, after
        // show has finished building, so card is always set by then.
        lateinit var card: LinearLayout

        fun pill(label: String, tone: Ui.Tone): TextView =
            ui.pill(label, tone, strong = true).apply {
                (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
            }

        // The pill is always the card's first child.
        fun swapPill(label: String, tone: Ui.Tone) {
            // Index 0 is replaced in place, so the pill keeps the top spot; adding any view before
            // the pill in the builder would make this remove the wrong child.
            card.removeViewAt(0)
            card.addView(pill(label, tone), 0)
        }

        content.addView(ui.card {
            card = this
            gravity = Gravity.CENTER_HORIZONTAL
            addView(pill(L.t(R.string.device_approval_page_approuver), Ui.Tone.WARN))
            addView(ui.title(Texts.lead(request), 17f).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(10), 0, 0)
            })
            addView(ui.body("${L.quote(request.name)}", size = 13f).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(4), 0, 0)
            })
            addView(TextView(this.context).apply {
                // chunked(3) makes groups of three, and a short last group is kept, so "ABCDEFG"
                // shows as "ABC DEF G".
                text = Texts.grouped(code)
                textSize = 34f
                letterSpacing = 0.12f
                typeface = Typeface.MONOSPACE
                gravity = Gravity.CENTER
                setTextColor(ui.color(R.color.text_primary))
                setTextIsSelectable(true)
                setPadding(0, ui.dp(14), 0, ui.dp(4))
                // Read out one character at a time
                contentDescription = L.t(R.string.device_approval_page_code_comparer) + code.toList().joinToString(" ")
            })
            addView(ui.body(Texts.SAME_CODE, size = 13f).apply {
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, ui.dp(4))
            })
            addView(status)
        })
        // The card just added gets a cardinal edge
        val codeBox = content.getChildAt(content.childCount - 1) as? MaterialCardView
        codeBox?.strokeColor = ui.color(R.color.cardinal)
        codeBox?.strokeWidth = ui.dp(2)

        // This is lateinit because progress refers to actions and the Approve button refers to
        // progress. It is assigned below, before the dialog is shown, so no click can reach it
        // unset.
        lateinit var actions: View
        val progress = object : Progress {
            // Both click handlers check actions.isEnabled, so clearing it here is what blocks
            // Refuse and a second Approve while a send is pending. The scroll to the top brings
            // the status line into view, because content's parent is the NestedScrollView root.
            override fun sending() {
                actions.isEnabled = false
                actions.alpha = 0.4f
                status.setTextColor(ui.color(R.color.text_secondary))
                status.words(Texts.SENDING)
                holdPlace(status, true)
                (content.parent as? NestedScrollView)?.smoothScrollTo(0, 0)
            }

            override fun done(text: String) {
                // A result that arrives after the user has closed the page is dropped, because
                // there is no card left to update.
                if (!dialog.isShowing) return
                swapPill(Texts.APPROVED, Ui.Tone.OK)
                status.still(text)
                status.setTextColor(ui.color(R.color.text_primary))
                status.announceForAccessibility(text)
                // After READ_MS (1400 ms) the page closes itself. refuse is still null then, so
                // only onClosed runs. The isShowing check avoids a second dismiss if the user
                // closed the page during the wait.
                status.postDelayed({
                    if (dialog.isShowing) dialog.dismiss()
                }, Texts.READ_MS)
            }

            override fun failed(text: String) {
                // With the page already closed the failure is shown as a notice instead
                if (!dialog.isShowing) {
                    Notice.failed(context, text)
                    return
                }
                // Re-enabling restores both buttons, so Approve can call onApprove again with the
                // same progress object to retry.
                actions.isEnabled = true
                actions.alpha = 1f
                status.still(text)
                status.setTextColor(ui.color(R.color.cardinal))
                holdPlace(status, true)
            }
        }

        // Refuse stores onRefuse before dismissing. This is the only path that sets refuse, so the
        // dismiss listener can tell a refusal apart from any other close.
        actions = ui.buttons(
            arrayOf(
                ui.text(L.t(R.string.support_refuser)) { if (actions.isEnabled) { refuse = onRefuse; dialog.dismiss() } },
                ui.primary(L.t(R.string.conclave_key_approval_approuver)) { if (actions.isEnabled) onApprove(progress) },
            ),
            16,
        )
        content.addView(actions)
        content.addView(ui.body(Texts.later(request.expiresAt), size = 12f).apply {
            setPadding(ui.dp(4), ui.dp(14), ui.dp(4), 0)
        })
        // One heading and one section of rows is added per group, in list order.
        for ((header, lines) in Texts.groups) {
            content.addView(ui.heading(header))
            content.addView(ui.section { lines.forEach { addView(ui.row(it)) } })
        }

        val root = NestedScrollView(context).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        dialog.setContentView(root)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        SystemBars.pad(root, top = true, bottom = true)
        // onClosed always runs first, and the refusal callback runs after it, only when the page
        // closed through Refuse.
        dialog.setOnDismissListener {
            onClosed()
            refuse?.invoke()
        }
        dialog.show()
    }

    /**
     * The getters call L.t on every read. groups is a plain val, so its strings are looked up
     * once, when Texts is first used, and then kept.
     */
    object Texts {

        val SENDING: String get() = SealWords.UPLOAD
        val APPROVED: String get() = L.t(R.string.device_approval_page_approuve)
        val FAILED: String get() = L.t(R.string.device_approval_page_approbation_non_envoyee_reessayez)

        val SAME_CODE: String get() = L.t(R.string.device_approval_page_meme_code_attendu_sur_lappareil)

        /** How long the sent message stays readable before the page closes. */
        const val READ_MS = 1400L

        fun verified(name: String): String {
            return L.t(R.string.device_approval_page_cle_verifiee, name)
        }

        /** What approving the device grants, shown as headed lists. */
        val groups: List<Pair<String, List<String>>> = listOf(
            L.t(R.string.device_approval_page_fois_approuve) to listOf(
                L.t(R.string.device_approval_page_il_lit_vos_enregistrements_leurs),
                L.t(R.string.device_approval_page_anciens_compris),
                L.t(R.string.device_approval_page_jamais_ceux_autres_membres),
                L.t(R.string.device_approval_page_il_se_delie_dans_appareils),
            ),
        )

        /**
         * The device label and the translated text are joined with no separator between them.
         */
        fun lead(request: DeviceApprovals.Request): String =
            "${DeviceApprovals.deviceLabel(request.platform)}${
                L.t(
                    R.string.device_approval_page_demande_lire_vos_enregistrements
                )
            }"

        /** The code in groups of three characters, for easier reading. */
        fun grouped(code: String): String =
            code.chunked(3).joinToString(" ")

        /** When the request expires, or a generic line if the date cannot be read. */
        fun later(expiresAt: String?): String {
            // A missing or unreadable expiresAt gives a null time, which selects the generic line
            // without a time.
            val time = Recordings.parseDate(expiresAt)?.let { Clock.time(it) }
            return if (time != null) L.t(R.string.device_approval_page_demande_gardee_dans_cloche_jusqua, time) else L.t(R.string.device_approval_page_demande_gardee_dans_cloche_lappareil)
        }
    }
}
