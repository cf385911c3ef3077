/*
 * Builds the card on which the owner compares a code and then allows or refuses an unlock request,
 * and shows it full screen in a dialog. `show` wraps the result of `build` in a Dialog. `build`
 * lays out a scrolling column holding the code card and the action buttons, and returns the root
 * view together with a `Progress` that the caller uses to report how the approval send is going.
 * The local flags busy, settled and late are shared by the Progress callbacks, the button handlers
 * and the deadline timer, and together they pick between the sending, allowed, failed and expired
 * states. `Texts.outcome` turns the status code and body of a send into a `Kind` and a message,
 * which the caller can map onto `Progress`.
 */
package systems.belvivio.app.audio

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.holdPlace

/**
 * Full-screen card on which the owner allows or refuses the unlock of a device's
 * lock screen, after comparing the code shown on both screens.
 */
class UnlockPage(private val context: Context) {

    private val ui = Ui(context)

    /** How the sending of an approval is reported back to the card built by [build]. */
    interface Progress {
        // Called when a send starts; the implementation in build dims and disables the buttons and
        // shows the sending text.
        fun sending()
        // Final success: text becomes the status line, and onSettled runs 1400 ms later.
        fun done(text: String)

        /** [dead] marks a final failure: the buttons are removed instead of re-enabled. */
        fun failed(text: String, dead: Boolean = false)

        /** The request expired while it was being sent. */
        fun expired()
    }

    /** A freshly [build]t card, before it has anywhere to live. */
    class Built(val root: View, val progress: Progress)

    /**
     * Shows the card from build in a full-screen Dialog. Every dismissal runs onClosed, and
     * onRefuse runs after it only when the refuse button caused that dismissal.
     */
    fun show(
        unlock: DeviceApprovals.Unlock,
        code: String,
        remainingMs: Long,
        onApprove: (Progress) -> Unit,
        onRefuse: () -> Unit,
        onClosed: () -> Unit,
    ) {
        val dialog = Dialog(context, R.style.Theme_Conclave)
        /**
         * Set only by the refuse action, so the dismiss listener can tell a refusal apart from a
         * close through Later or any other route.
         */
        var onFermeeDiffere: (() -> Unit)? = null
        val page = build(
            unlock = unlock,
            code = code,
            remainingMs = remainingMs,
            onApprove = onApprove,
            // The refusal runs only once the dialog is gone, from the dismiss listener.
            onRefuse = { onFermeeDiffere = onRefuse; dialog.dismiss() },
            onLater = { if (dialog.isShowing) dialog.dismiss() },
        )
        dialog.setContentView(page.root)
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        SystemBars.pad(page.root, true, true, false, false)
        /**
         * onClosed always runs first, and the deferred refusal runs after it if it was set.
         */
        dialog.setOnDismissListener { onClosed(); onFermeeDiffere?.invoke() }
        dialog.show()
    }

    /**
     * Builds the card without showing it; the caller must attach Built.root and report each send
     * through Built.progress. The deadline timer starts inside this call, so remainingMs counts
     * from here.
     */
    fun build(
        unlock: DeviceApprovals.Unlock,
        code: String,
        remainingMs: Long,
        onApprove: (Progress) -> Unit,
        onRefuse: () -> Unit,
        onLater: () -> Unit,
        // Called a moment after the approval went through; defaults to [onLater].
        onSettled: () -> Unit = onLater,
    ): Built {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(40))
        }

        // The Later link calls onLater without checking busy or settled, so it works even while a
        // send is in flight.
        column.addView(ui.text(L.t(R.string.device_approval_page_plus_tard)) { onLater() }.apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })

        column.addView(
            ui.eyebrow(
                L.t(R.string.device_approval_page_securite_vous_decider),
                true,
            ).apply { setPadding(0, ui.dp(8), 0, 0) },
        )
        column.addView(ui.hero(Texts.title(unlock.name)).apply {
            setPadding(0, ui.dp(10), 0, ui.dp(12))
        })

        /* The status line below the code; created here so the callbacks below can
         * talk to it. */
        val status = StatusShimmer(context).apply {
            setTextSize(13f)
            gravity = Gravity.CENTER
            setTextColor(ui.color(R.color.text_secondary))
            setPadding(0, ui.dp(10), 0, 0)
            minLines = 2
            holdPlace(this, false)
        }
        // Assigned inside the card builder; swapPill later replaces the first child of this
        // layout.
        lateinit var card: LinearLayout
        column.addView(ui.card {
            card = this
            gravity = Gravity.CENTER_HORIZONTAL
            // The pill must stay the first child of the card, because swapPill removes index 0.
            addView(pill(Texts.TO_ALLOW, Ui.Tone.WARN))
            addView(
                TextView(context).apply {
                    text = DeviceApprovalPage.Texts.grouped(code)
                    setTextSize(34f)
                    setLetterSpacing(0.12f)
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER
                    setTextColor(ui.color(R.color.text_primary))
                    setTextIsSelectable(true)
                    setPadding(0, ui.dp(14), 0, ui.dp(4))
                    /* Spoken digit by digit, so the code is not read out as one number. */
                    contentDescription = L.t(R.string.device_approval_page_code_comparer) +
                        code.toList().joinToString(" ")
                },
            )
            addView(
                ui.body(Texts.CODE_LINE, sizeSp = 13f).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, ui.dp(4))
                },
            )
            addView(status)
        })
        (column.getChildAt(column.childCount - 1) as? MaterialCardView)?.apply {
            // The card is the last child added to column at this point, which is why it is found
            // by that index; the cast skips the stroke if ui.card returned some other view type.
            strokeColor = ui.color(R.color.cardinal)
            strokeWidth = ui.dp(2)
        }

        val root = NestedScrollView(context).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(column)
        }

        // Assigned only after progress exists, because the button handlers need progress and
        // progress needs actions.
        lateinit var actions: View
        // A send is in flight.
        var busy = false
        // The card reached a final state; the buttons are gone.
        var settled = false
        // The deadline has passed.
        var late = false

        // The settled check makes this run at most once, and never after done or a dead failure;
        // it hides the buttons and swaps the pill to the expired one.
        fun showExpired() {
            if (settled) return
            settled = true
            holdPlace(actions, false)
            swapPill(card, Texts.EXPIRED_PILL, Ui.Tone.MUTED)
            say(status, Texts.EXPIRED, R.color.text_secondary)
        }

        val progress = object : Progress {
            override fun sending() {
                busy = true
                // Both button handlers check actions.isEnabled, so taps made during a send are
                // ignored.
                actions.isEnabled = false
                actions.alpha = 0.4f
                status.setTextColor(ui.color(R.color.text_secondary))
                status.words(Texts.SENDING)
                holdPlace(status, true)
                // The status line sits below the card; bring the whole card into view.
                root.smoothScrollTo(0, 0)
            }
            override fun done(text: String) {
                busy = false; settled = true
                holdPlace(actions, false)
                swapPill(card, Texts.ALLOWED, Ui.Tone.OK)
                say(status, text, R.color.text_primary)
                // Leave the result on screen briefly before handing back to the caller.
                status.postDelayed({ onSettled() }, 1400)
            }
            // Example: the deadline passes during a send (late is true) and a retryable failure
            // arrives (deadSend is false); the card then turns expired instead of re-enabling the
            // buttons. A dead failure removes the buttons and shows the refused pill together with
            // the error text.
            override fun failed(text: String, deadSend: Boolean) {
                busy = false
                // The card is no longer on screen: report the failure on its own.
                if (!root.isAttachedToWindow) {
                    Notice.failed(context, text)
                    return
                }
                /* Past the deadline a retryable failure cannot be retried anymore. */
                if (late && !deadSend) {
                    showExpired()
                    return
                }
                // On a dead failure the card settles and the buttons stay gone for good; otherwise
                // the buttons come back so the owner can try again.
                if (deadSend) {
                    settled = true
                    holdPlace(actions, false)
                    swapPill(card, Texts.REFUSED_PILL, Ui.Tone.MUTED)
                } else {
                    actions.isEnabled = true
                    actions.alpha = 1f
                }
                say(status, text, R.color.cardinal)
            }
            // Clearing busy here does not re-arm the deadline, because showExpired follows
            // directly whenever the card is still attached.
            override fun expired() {
                busy = false
                // The card is no longer on screen: a toast instead.
                if (!root.isAttachedToWindow) {
                    Notice.toast(context, Texts.EXPIRED)
                    return
                }
                showExpired()
            }
        }

        // Both handlers need enabled buttons and an unsettled card, so a tap during a send or
        // after the final state does nothing.
        actions = ui.buttons(
            arrayOf(
                ui.text(Texts.REFUSE) { if (actions.isEnabled && !settled) onRefuse() },
                ui.primary(Texts.ALLOW) {
                    if (actions.isEnabled && !settled) onApprove(progress)
                },
            ),
            16,
        )
        column.addView(actions)

        /* At the deadline the card shows as expired, unless a send is in flight: then
         * the outcome of that send decides. */
        fun deadline() {
            // Set even while busy, so a later retryable failure knows it can no longer be retried.
            late = true
            if (!busy) showExpired()
        }
        // A remainingMs of zero or less expires the card at once; otherwise, for example, 30000
        // calls deadline half a minute after build.
        if (remainingMs <= 0) deadline()
        else root.postDelayed({ deadline() }, remainingMs)

        return Built(root, progress)
    }

    /**
     * Centers the pill only when ui.pill gave it LinearLayout params; any other params are left as
     * they are.
     */
    private fun pill(text: String, tone: Ui.Tone): TextView = ui.pill(text, tone, wrapContent = true).apply {
        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    /** Replaces the pill at the top of the card. */
    private fun swapPill(card: LinearLayout, text: String, tone: Ui.Tone) {
        // Assumes the pill is still at index 0, which holds because nothing else is ever inserted
        // in front of it.
        card.removeViewAt(0)
        card.addView(pill(text, tone), 0)
    }

    /** Shows a final message in the status line, in the given color, and announces it
     *  for accessibility. */
    private fun say(status: StatusShimmer, text: String, color: Int) {
        // still(text) replaces any running words animation, such as the sending text, with fixed
        // text.
        status.still(text)
        status.setTextColor(ui.color(color))
        holdPlace(status, true)
        status.announceForAccessibility(text)
    }

    /** Texts of the unlock card. */
    object Texts {
        /**
         * Each text is a getter, so it is fetched through L.t again on every read rather than
         * fixed once.
         */
        val TO_ALLOW: String get() = L.t(R.string.unlock_page_autoriser)
        val ALLOWED: String get() = L.t(R.string.unlock_page_autorise)
        val REFUSED_PILL: String get() = L.t(R.string.unlock_page_refusee)
        val EXPIRED_PILL: String get() = L.t(R.string.unlock_page_expiree)
        val CODE_LINE: String get() = L.t(R.string.unlock_page_code_affiche_sur_lecran_verrouille)
        val ALLOW: String get() = L.t(R.string.key_release_autoriser)
        val REFUSE: String get() = L.t(R.string.support_refuser)
        val SENDING: String get() = SealWords.UPLOAD
        fun title(name: String): String = L.t(R.string.unlock_page_deverrouiller, name)
        fun sent(name: String) = L.t(R.string.unlock_page_autorisation_envoyee, name)
        val EXPIRED: String get() = L.t(R.string.unlock_page_demande_expiree)
        val NOT_SENT: String get() = L.t(R.string.unlock_page_autorisation_non_envoyee_reessayez)

        /** 403: this phone is not allowed to unlock that device; retrying cannot help. */
        val NOT_OWNER: String get() =
            L.t(R.string.unlock_page_seul_telephone_qui_porte_votre)

        val GATE_DETAIL: String get() = L.t(R.string.unlock_page_ouverture_son_ecran_verrouille)

        /**
         * Readable verdict of a send: [Kind.DONE] on 2xx, [Kind.RETRY] when the send can be
         * tried again, [Kind.FINAL] when it cannot, [Kind.EXPIRED] on 404 or on a 409 whose
         * error mentions expiry.
         */
        enum class Kind { DONE, RETRY, FINAL, EXPIRED }
        data class Outcome(val kind: Kind, val text: String)

        /**
         * Example: 409 with the error "request expired" gives EXPIRED; a 409 with any other error
         * gives FINAL; -1 gives RETRY with NOT_SENT; 500 gives RETRY with a server error text.
         */
        fun outcome(code: Int, body: String?, name: String): Outcome {
            /**
             * A null, non-JSON or non-object body, or a missing or non-string error field, throws
             * inside runCatching and leaves error empty, so such a 409 is never read as expired.
             */
            val error = runCatching {
                JsonParser.parseString(body ?: "").asJsonObject.get("error").asString
            }.getOrNull().orEmpty()
            return when {
                code in 200..299 -> Outcome(Kind.DONE, sent(name))
                // Negative codes are checked before any HTTP status, so they always count as
                // retryable.
                code < 0 -> Outcome(Kind.RETRY, NOT_SENT)
                code == 403 -> Outcome(Kind.FINAL, NOT_OWNER)
                code == 404 || (code == 409 && "expir" in error) ->
                    Outcome(Kind.EXPIRED, EXPIRED)
                code == 409 -> Outcome(Kind.FINAL, ErrorText.server(code, body, L.t(R.string.unlock_page_envoyer_lautorisation)))
                else -> Outcome(Kind.RETRY, ErrorText.server(code, body, L.t(R.string.unlock_page_envoyer_lautorisation)))
            }
        }
    }
}
