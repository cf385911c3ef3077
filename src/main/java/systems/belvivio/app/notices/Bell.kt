/*
 * The notice bell a screen shows in its header (ThemedActivity.bell): a bell with the count of
 * unread notices, refreshed from the server when the screen comes back to the front. A tap opens
 * the list; a notice is marked read and opened where it points (NoticeTarget, NoticeOpen), or
 * dismissed, or reported as "not me". Gestures show at once (Optimistic), are kept until the
 * server shows them (PersistedChanges) and are settled by gestureDone.
 */
package systems.belvivio.app.notices

import android.app.Activity
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.membres.AssistantReads
import systems.belvivio.app.membres.AssistantReadsSheet
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.ui.Space
import systems.belvivio.app.ui.Ui

class Bell(private val activity: Activity) {
    private val ui = Ui(activity)
    private val app = activity.applicationContext
    private val scope: CoroutineScope = MainScope()
    private val notices = Notices()

    /** The gestures the server does not show yet. */
    private val layer = PersistedChanges(
        NoticesStore(app, "bell"),
        object : PersistedChanges.Codec<Notices.Change> {
            override fun encode(c: Notices.Change) = c.key
            override fun decode(text: String) = text.split(':', limit = 2).takeIf { it.size == 2 }
                ?.let { (action, id) -> Notices.Change(id, action) }
        },
        NoticesLayerShown(notices),
        NoticesLayerApply(notices),
    )

    private val feed = Optimistic(Notices.cached(app) ?: Notices.Feed(emptyList()), layer)

    /** The auto-share offers, those handled here hidden until the server stops offering them. */
    private val offers = Optimistic<List<AutoShare.Row>>(emptyList(), Notices.pendingLayer(app))
    private val titles = mutableMapOf<String, String>()

    private val badge = TextView(activity).apply {
        textSize = 10f
        typeface = ui.sansMedium
        gravity = Gravity.CENTER
        minWidth = ui.dp(16)
        setPadding(ui.dp(4), 0, ui.dp(4), 0)
        setTextColor(ui.color(R.color.on_action))
        background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = ui.dpf(8f)
            setColor(ui.color(R.color.status_error))
        }
        visibility = View.GONE
    }

    private val view: FrameLayout = FrameLayout(activity).apply {
        contentDescription = L.t(R.string.bell_avis)
        addView(TextView(activity).apply {
            text = "🔔"
            textSize = 18f
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ui.dp(40), ui.dp(40)))
        addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(16), Gravity.TOP or Gravity.END))
        ui.tappable(this) { open() }
    }

    private var sheet: BottomSheetDialog? = null
    private var list: LinearLayout? = null
    private var error: String? = null

    /** The bell's view, to place in a header; a header drawn again takes it from the old one. */
    fun inline(): View = view.also { (it.parent as? ViewGroup)?.removeView(it); paint() }

    /** Reads the notices again, then draws them. */
    fun refresh() {
        val stamp = feed.stamp()
        val offered = offers.stamp()
        scope.launch {
            val (answer, auto) = withContext(Dispatchers.IO) { runCatching { loadNotices(app) }.getOrElse { Notices.Answer(error = it.message) to null } }
            error = answer.error
            answer.feed?.let { feed.confirm(it, stamp) }
            feed.value.notices.mapNotNull(AssistantReads::of).forEach { r -> titles += withContext(Dispatchers.IO) { readTitles(app, r, AssistantReads.previewIds(r).filterNot(titles::containsKey)) } }
            auto?.value?.let { state ->
                val rows = (state.pending + state.due).sortedWith(NoticesWaitingComparator())
                titles += withContext(Dispatchers.IO) { loadTitles(rows.map { it.recordingId }.filterNot(titles::containsKey), app) }
                offers.confirm(rows, offered)
            }
            render()
            paint()
        }
    }

    /** Sends one gesture's change to the server. */
    fun send(ctx: android.content.Context, change: Notices.Change): Notices.Answer = sendNotice(ctx, change)

    /** Draws the list again, when it is open. */
    fun render() {
        val column = list ?: return
        column.removeAllViews()
        val shown = feed.value.notices
        val waiting = offers.value
        if (shown.isEmpty() && waiting.isEmpty()) {
            column.addView(ui.empty(L.t(R.string.bell_aucun_avis), error?.let { L.t(R.string.bell_hors_ligne) }))
            return
        }
        if (waiting.isNotEmpty()) column.addView(ui.section {
            waiting.forEachIndexed { i, r ->
                if (i > 0) addView(ui.divider())
                val (title, body) = AutoShare.notice(r, titles[r.recordingId])
                addView(ui.row(title, body))
                addView(ui.buttons(*listOfNotNull(
                    ui.ghost(L.t(R.string.bell_partager_maintenant)) { settle(r, untag = false) },
                    r.theme?.let { ui.ghost(L.t(R.string.correct_theme_retirer)) { settle(r, untag = true) } },
                ).toTypedArray()))
            }
        })
        if (shown.isNotEmpty()) column.addView(ui.section {
            shown.forEachIndexed { i, n ->
                if (i > 0) addView(ui.divider())
                addView(row(n))
            }
        })
    }

    /** Shares [r] now, or takes its theme off ([untag]); the offer is hidden meanwhile. */
    private fun settle(r: AutoShare.Row, untag: Boolean) {
        val gone = Notices.Gone(r.recordingId)
        if (!offers.start(gone.key, { rows -> rows.filter { it.recordingId != gone.key } })) return
        render()
        scope.launch { autoShareDone(app, gone, offers, r, untag, this@Bell) }
    }

    /** Draws the count of unread notices on the bell. */
    fun paint() {
        val unread = feed.value.unread
        badge.text = if (unread > 99) "99+" else unread.toString()
        badge.visibility = if (unread > 0) View.VISIBLE else View.GONE
        view.contentDescription = L.t(R.string.bell_avis) + if (unread > 0) " ($unread)" else ""
    }

    private fun row(n: Notices.Notice): View {
        val when_ = n.at?.let { DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString() }
        val dismiss = ui.chevronAction(L.t(R.string.bell_retirer)) { gesture(Notices.Change(n.id, Notices.DISMISS)) }
        val read = AssistantReads.of(n)
        return ui.row(
            title = read?.let(AssistantReads::cardTitle) ?: n.title ?: n.kind,
            detail = (read?.let { readLines(it, when_) } ?: listOfNotNull(n.body, when_)).joinToString("\n").ifEmpty { null },
            trailing = dismiss,
            onClick = { open(n) },
        ).apply {
            (getChildAt(0) as? LinearLayout)?.getChildAt(0)?.let { title ->
                (title as TextView).typeface = if (n.read) ui.sans else ui.sansMedium
            }
            n.event?.let { event ->
                (getChildAt(0) as? LinearLayout)?.addView(ui.chevronAction(L.t(R.string.bell_pas_moi)) {
                    scope.launch { this@Bell.notifyNotMe(app, event) }
                })
            }
        }
    }

    /** An assistant's read: its device and time, then the first of what it read. */
    private fun readLines(r: AssistantReads.Read, stamp: String?): List<String> = AssistantReads.preview(r, titles).let { p ->
        listOf(AssistantReads.byline(r, stamp)).filter { it.isNotBlank() } + p.lines + listOfNotNull(AssistantReads.moreLine(p.more))
    }

    /** Marks [n] read, and opens what it points to. */
    private fun open(n: Notices.Notice) {
        if (!n.read) gesture(Notices.Change(n.id, Notices.READ))
        val target = NoticeTarget.of(n)
        val intent = NoticeOpen.intent(activity, target)
        if (target is NoticeTarget.Target.AssistantRead) AssistantReads.of(n)?.let { r ->
            sheet?.dismiss()
            (activity as? FragmentActivity)?.let { AssistantReadsSheet.show(it, r) }
        }
        if (intent != null) {
            sheet?.dismiss()
            activity.startActivity(intent)
        }
    }

    private fun gesture(change: Notices.Change) {
        if (!feed.start(change.key, { notices.apply(it, change) })) return
        layer.add(change.key, change, System.currentTimeMillis())
        render()
        paint()
        scope.launch { gestureDone(feed, change, layer, app, this@Bell) }
    }

    /** Opens the list of notices under the bell. */
    private fun open() {
        val column = ui.column()
        list = column
        val box = ui.column().apply {
            setPadding(ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET_BOTTOM))
            setBackgroundColor(ui.color(R.color.app_background))
            addView(ui.title(L.t(R.string.bell_avis), 19f))
            addView(column)
        }
        sheet = BottomSheetDialog(activity).apply {
            setContentView(NestedScrollView(activity).apply { addView(box) })
            setOnDismissListener { list = null; sheet = null }
            show()
        }
        render()
        refresh()
    }
}
