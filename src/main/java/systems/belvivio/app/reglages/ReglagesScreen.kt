/*
 * The base of the settings-style screens: a page (content) in a scroll view (screenScroll) in a
 * frame (screenFrame) that overlays can use, pulled to refresh when the screen says it refreshes.
 * header() rebuilds the page's top (back row, place, title) and says whether this is the first
 * drawing, which screens pass to Ui.stagger. The helpers build the settings rows, switches and
 * bottom sheets every screen uses, and call() runs a ReglagesApi request off the main thread.
 */
package systems.belvivio.app.reglages

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.PullRefresh
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Space
import systems.belvivio.app.ui.Ui

abstract class ReglagesScreen : ThemedActivity() {

    val ui: Ui by lazy { Ui(this) }
    val settings: AppSettings by lazy { AppSettings(this) }

    lateinit var screenFrame: FrameLayout
    lateinit var screenScroll: NestedScrollView
    lateinit var content: LinearLayout

    // False until the first header: only the first drawing animates.
    private var drawn = false

    /** True for screens that reload on a pull. */
    open val refreshes: Boolean get() = false

    /** Reloads the screen's data, then tells [done] the error, or null. */
    open fun reload(done: (String?) -> Unit) = done(null)

    /** For a screen whose content an admin may change. */
    open val admin: Boolean get() = false

    /** The screen's main request, when it has one. */
    open fun fetch(api: ReglagesApi): ReglagesApi.Result<*> = ReglagesApi.Result<Unit>()

    /** The title of the recording [id], when the screen knows it. */
    open fun title(id: String): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(Space.GUTTER), ui.dp(Space.PAGE_TOP), ui.dp(Space.GUTTER), ui.dp(Space.PAGE_BOTTOM))
        }
        screenScroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            isFillViewport = true
            addView(content)
        }
        screenFrame = FrameLayout(this)
        val body: View = if (refreshes) PullRefresh.wrap(screenScroll) { reload(it) } else screenScroll
        screenFrame.addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(screenFrame)
        SystemBars.pad(screenScroll, top = true, bottom = true)
    }

    /**
     * Empties the page and puts its top back: the [back] row (which closes the screen), the
     * [parent] place when not blank, and the [title]. True on the first drawing only.
     */
    fun header(back: String, parent: String, title: String): Boolean {
        content.removeAllViews()
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.back(back) { finish() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The bell is one view per screen: taken off the row of the previous drawing first.
            addView(bell("reglages").also { (it.parent as? ViewGroup)?.removeView(it) })
        })
        if (parent.isNotBlank()) content.addView(ui.eyebrow(parent).apply { setPadding(0, ui.dp(Space.M), 0, 0) })
        content.addView(ui.hero(title))
        val first = !drawn
        drawn = true
        return first
    }

    /** The line under the title that says what the screen is for. */
    fun intro(text: String) {
        content.addView(ui.subtitle(text))
    }

    /** A paragraph that explains. */
    fun explain(text: String) {
        content.addView(ui.body(text, size = 14f, top = Space.S))
    }

    /** A section heading. */
    fun section(text: String) {
        content.addView(ui.heading(text))
    }

    /** What shows while the screen waits for [text]: the words over a running line. */
    fun waiting(text: String): View = ui.column().apply {
        setPadding(0, ui.dp(Space.XL), 0, ui.dp(Space.XL))
        addView(ui.body(text, size = 14f, center = true))
        addView(RunningLine(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(2))
            .apply { topMargin = ui.dp(Space.M) })
    }

    fun toast(msg: String) = toast(this, msg)

    fun done(msg: String) = Notice.done(this, msg)

    /** [view] across the page, [top] dp under what precedes it. */
    fun fullWidth(view: View, top: Int = Space.L): View = view.apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = ui.dp(top) }
    }

    /** Scrolls the page to [view]. */
    fun focusOn(view: View) {
        view.post {
            var y = view.top
            var parent = view.parent as? View
            while (parent != null && parent !== content) { y += parent.top; parent = parent.parent as? View }
            screenScroll.smoothScrollTo(0, (y - ui.dp(Space.L)).coerceAtLeast(0))
        }
    }

    /** A switch set to [checked]; [onChange] gets each change the user makes. */
    fun switch(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit): CompoundButton =
        SwitchCompat(this).apply {
            isChecked = checked
            isEnabled = enabled
            setOnCheckedChangeListener { button, on -> if (button.tag != Pending.REVERTING) onChange(on) }
        }

    /**
     * A settings row: [title] and its [detail], a [note] under them, [line] as small chips, a
     * [leading] view before them and a control at the end ([control], [right], [optionControl],
     * [onToggle] or the [mark]), with a chevron when [chevron]. Tappable with [onClick]. Child 0
     * of child 0 of the row is the title.
     */
    fun setting(
        title: String, detail: String? = null, note: String? = null, control: View? = null,
        chevron: Boolean = false, tappable: Boolean = chevron, description: String? = detail,
        action: Boolean = false, rowAction: Boolean = action, mark: View? = null, leading: View? = null,
        indented: Boolean = false, line: List<String>? = null, optionControl: View? = null, right: View? = null,
        onToggle: View? = null, onClick: (() -> Unit)? = null,
    ): ViewGroup {
        val row = RelativeLayout(this).apply {
            minimumHeight = ui.dp(Space.TARGET)
            val side = if (indented) ui.dp(Space.M) else 0
            setPaddingRelative(side, ui.dp(Space.M), side, ui.dp(Space.M))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val texts = ui.column().apply { id = View.generateViewId() }
        texts.addView(TextView(this).apply {
            text = title
            textSize = 16f
            typeface = ui.sans
            setTextColor(ui.color(if (rowAction) R.color.brand_primary else R.color.text_primary))
        })
        listOfNotNull(description, note).forEach { texts.addView(ui.body(it, size = 13f, top = 2)) }
        if (!line.isNullOrEmpty()) texts.addView(ui.pills(line.map { ui.pill(it, Ui.Tone.MUTED, small = true) })
            .apply { setPadding(0, ui.dp(Space.XS), 0, 0) })
        row.addView(texts)
        val lead = leading?.also { it.id = View.generateViewId() }
        lead?.let {
            row.addView(it, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { addRule(RelativeLayout.ALIGN_PARENT_START); addRule(RelativeLayout.CENTER_VERTICAL); marginEnd = ui.dp(Space.M) })
        }
        val ends = listOfNotNull(control, right, optionControl, onToggle, mark)
        val end = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            ends.forEach { v -> (v.parent as? ViewGroup)?.removeView(v); addView(v) }
            if (chevron) addView(ui.body("›", size = 20f).apply { setPadding(ui.dp(Space.S), 0, 0, 0) }
                .also { it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
        }
        row.addView(end, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { addRule(RelativeLayout.ALIGN_PARENT_END); addRule(RelativeLayout.CENTER_VERTICAL); marginStart = ui.dp(Space.S) })
        texts.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (lead != null) addRule(RelativeLayout.END_OF, lead.id) else addRule(RelativeLayout.ALIGN_PARENT_START)
            addRule(RelativeLayout.START_OF, end.id)
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        if (onClick != null) ui.tappable(row, onClick)
        return row
    }

    /** A bottom sheet with [title] and [subtitle]; [build] fills its column and gets the dialog. */
    fun sheet(title: String, subtitle: String? = null, build: LinearLayout.(BottomSheetDialog) -> Unit): BottomSheetDialog {
        val dialog = BottomSheetDialog(this)
        val column = sheetColumn(title, subtitle)
        column.build(dialog)
        dialog.setContentView(NestedScrollView(this).apply { addView(column) })
        dialog.show()
        return dialog
    }

    /** [sheet] for callers that take the column as a parameter. */
    @JvmName("sheetWithColumn")
    fun sheet(title: String, subtitle: String? = null, build: (ViewGroup, BottomSheetDialog) -> Unit): BottomSheetDialog =
        sheet(title, subtitle) { d: BottomSheetDialog -> build(this, d) }

    /**
     * A sheet with a form: [build] fills the column and puts its buttons in the footer, which
     * stays under the form.
     */
    fun formSheet(
        title: String, subtitle: String? = null,
        build: LinearLayout.(BottomSheetDialog, (View) -> Unit) -> Unit,
    ): BottomSheetDialog {
        val dialog = BottomSheetDialog(this)
        val column = sheetColumn(title, subtitle)
        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(Space.SHEET), ui.dp(Space.S), ui.dp(Space.SHEET), ui.dp(Space.SHEET_BOTTOM))
        }
        column.build(dialog) { v -> (v.parent as? ViewGroup)?.removeView(v); footer.addView(fullWidth(v, Space.S)) }
        dialog.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(NestedScrollView(context).apply { addView(column) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(footer)
        })
        dialog.show()
        return dialog
    }

    private fun sheetColumn(title: String, subtitle: String?): LinearLayout = ui.column().apply {
        setPadding(ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET_BOTTOM))
        setBackgroundColor(ui.color(R.color.app_background))
        addView(ui.title(title, 19f))
        if (!subtitle.isNullOrBlank()) addView(ui.body(subtitle, size = 14f, top = Space.XS))
    }

    /**
     * Shows that a kept copy of the page is being refreshed (a running line over the page) when
     * [hasCopy] and the pull is not already saying so ([callerDriven]). Call the result when the
     * answer is in.
     */
    fun copyRefreshing(hasCopy: Boolean, callerDriven: Boolean): () -> Unit {
        if (!hasCopy || callerDriven) return {}
        val line = RunningLine(this)
        screenFrame.addView(line, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(2), Gravity.TOP))
        return { screenFrame.removeView(line) }
    }

    /**
     * Sends [request] off the main thread (once at a time per [key]) and hands its result to
     * [then] on the main thread, unless the screen has closed meanwhile.
     */
    fun <T> call(
        request: (ReglagesApi) -> ReglagesApi.Result<T>, tag: String? = null, key: String? = tag,
        then: (ReglagesApi.Result<T>) -> Unit,
    ) {
        val api = ReglagesApi(settings)
        Pending.send(key, call = { request(api) }) { result ->
            if (!isFinishing && !isDestroyed) then(result)
        }
    }

    /** The same, with [view] marked busy under [label] while the request runs. */
    fun <T> call(
        request: (ReglagesApi) -> ReglagesApi.Result<T>, view: View?, label: String?, key: String?,
        then: (ReglagesApi.Result<T>) -> Unit,
    ) {
        val api = ReglagesApi(settings)
        Pending.send(key, view, label, call = { request(api) }) { result ->
            if (!isFinishing && !isDestroyed) then(result)
        }
    }

    /** A passing word for the user, neither done nor failed. */
    fun info(text: String) = toast(text)

    /** The pill naming who enforces a rule (the server, the app, the Conclave). */
    fun enforcedBy(who: String): View = ui.pill(who, Ui.Tone.MUTED, small = true)

    /** [label] after a dot in [color]. */
    fun dotted(label: String, color: Int): CharSequence = SpannableStringBuilder("\u25CF  ").apply {
        setSpan(ForegroundColorSpan(color), 0, 1, 0)
        append(label)
    }

    companion object {
        fun toast(ctx: Context, text: String) = Notice.toast(ctx, text)
    }
}
