/*
 * Shows one assistant read in a dialog, lets the user turn standing access back into asking first,
 * and posts notifications for reads not yet announced. show loads recording titles off the main
 * thread and then builds the dialog. Its ask-before button dismisses the dialog and calls revoke,
 * which runs in this object's own scope and so can finish after the activity is gone. run fetches
 * the notice feed, posts one notification per fresh read and records their ids in shared
 * preferences. cached turns a notification tap's id back into a read.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.notices.Notices
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * Shows, revokes and notifies an assistant's reads.
 */
object AssistantReadsSheet {

    /** Notification tap: the id of the read to show. */
    const val EXTRA_NOTICE = "systems.belvivio.app.extra.ASSISTANT_READ"

    // Base of this sheet's notification ids.
    private const val ID_BASE = 0x1D000

    /**
     * Preference file that holds the ids of reads already notified, under the key below.
     */
    private const val STATE = "assistant_reads"
    private const val NOTIFIED = "notified"

    /**
     * The scope belongs to no activity, so a revoke started from a dialog still finishes after it
     * closes. SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Titles of the read's recordings; empty when it has none. */
    internal fun titles(ctx: Context, r: AssistantReads.Read): Map<String, String> {
        // With no recordings there is nothing to title, so the sync lookup is skipped.
        if (r.recordings.isEmpty()) return emptyMap()
        // Wraps the read as a request, with its last two fields null, to reuse the request title
        // lookup.
        return ReadRequestsSync(ctx)
            .titles(ReadRequests.Request(r.id, r.access, r.assistant, r.recordings, null, null))
    }

    fun show(activity: FragmentActivity, r: AssistantReads.Read, onChanged: () -> Unit = {}) {
        val app = activity.applicationContext
        activity.lifecycleScope.launch {
            // Titles are best effort: a failure shows the read without them.
            val titles = withContext(Dispatchers.IO) {
                runCatching { titles(app, r) }.getOrDefault(emptyMap())
            }
            // The title load can outlast the activity, so no dialog is built for one that is
            // finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            val items = AssistantReads.items(r, titles)
            val u = Ui(activity)
            // Declared before the button so its click handler can dismiss the dialog, which is
            // only assigned later.
            var dialog: AlertDialog? = null
            val extra = if (r.always) LinearLayout(activity).apply {
                // Standing access: offer to go back to asking first.
                val button = u.text(AssistantReads.Texts.ASK_BEFORE) {
                    dialog?.dismiss(); revoke(app, r, onChanged)
                }
                (button.layoutParams as LinearLayout.LayoutParams).marginStart = -u.dp(12)
                addView(button)
            } else null
            dialog = u.dialog(AssistantReads.title(r), AssistantReads.lead(r),
                sections = if (items.isEmpty()) emptyList() else listOf(null to items),
                note = AssistantReads.note(r), extra = extra, icon = R.drawable.ic_bell)
                .apply {
                    // Manage is offered only for active reads, and not when AssistantsActivity is
                    // already the screen.
                    if (r.active && activity !is AssistantsActivity)
                        setNeutralButton(AssistantReads.Texts.MANAGE) { _, _ ->
                            activity.startActivity(
                                Intent(activity, AssistantsActivity::class.java))
                        }
                }
                .setPositiveButton("OK", null).show()
        }
    }

    /** Sets the access back to asking first, then reports the outcome. */
    internal fun revoke(app: Context, r: AssistantReads.Read, onChanged: () -> Unit) {
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                // Any exception becomes null, which is then reported as the server being
                // unreachable.
                runCatching { MembresApi(AppSettings(app)).setAsk(r.access, true) }.getOrNull()
            }
            val error = if (res == null) L.t(R.string.direct_mode_conclave_injoignable)
                else res.error
            // The "retires" count is used only when it is a JSON primitive; otherwise dropped
            // stays null.
            val dropped = res?.value?.get("retires")?.takeIf { it.isJsonPrimitive }?.asInt
            if (error == null) Notice.done(app, AssistantReads.revoked(r, dropped))
            else Notice.failed(app, AssistantReads.kept(r, error))
            // The server decides. Success only once we know it.
            if (error == null) onChanged()
        }
    }

    /** Notification id for a notice, ignoring the part after its last `:`. */
    fun idOf(noticeId: String): Int =
        ID_BASE + (noticeId.substringBeforeLast(':').hashCode() and 0xFFF)

    /** Post fresh notifications. */
    fun run(context: Context) {
        val ctx = context.applicationContext
        if (!AppSettings(ctx).isConfigured) return
        // With no feed, nothing is posted and no id is marked as seen.
        val feed = Notices.fetch(ctx).feed ?: return
        val prefs = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        // orEmpty covers a stored null set.
        val seen = prefs.getStringSet(NOTIFIED, emptySet()).orEmpty()
        val fresh = AssistantReads.fresh(feed, seen)
        for (r in fresh) {
            // Reads whose ids share the part before the last ':' get the same notification id, so
            // a later one replaces the earlier. For example, "x:1" and "x:2" both hash "x".
            val id = idOf(r.id)
            val text = AssistantReads.title(r)
            // Titles are best effort: a failure leaves the body without them.
            val body = AssistantReads.notifyText(r,
                runCatching { titles(ctx, r) }.getOrDefault(emptyMap()))
            // NEW_TASK is required because the intent starts from an application context.
            // CLEAR_TOP brings back an existing AssistantsActivity rather than stacking a new one.
            val tap = Intent(ctx, AssistantsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_NOTICE, r.id)
            // Posted on the access-request channel, gated by the notify_approvals setting name
            // passed alongside it.
            Notifications.post(ctx, "notify_approvals", "access_requests",
                id, text, body, tap, icon = R.drawable.ic_bell)
        }
        // Marked after posting: a crash mid-loop repeats, never swallows.
        if (fresh.isNotEmpty()) {
            // Ids of reads still in the feed are kept ahead of the rest when trimming.
            val live = AssistantReads.fresh(feed, emptySet()).map { it.id }.toSet()
            prefs.edit().putStringSet(NOTIFIED,
                (seen.sortedBy { it in live } + fresh.map { it.id }).distinct()
                    .takeLast(100).toSet()).apply()
        }
    }

    /** Notice id → cached read, for the notification tap. */
    fun cached(ctx: Context, noticeId: String): AssistantReads.Read? =
        Notices.cached(ctx)?.notices?.firstOrNull { it.id == noticeId }
            ?.let(AssistantReads::of)
}
