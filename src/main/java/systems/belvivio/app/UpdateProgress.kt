/*
 * Builds the content of an update dialog as a vertical column: an animated seal on top, then a box
 * holding two blocks, the release notes and a status block made of a line, a bar and a percentage.
 * The state field drives everything. show() records the new state and crossfades between notes and
 * status only when the change crosses OFFER, then calls render(). render() applies the Look that
 * words() derives for that state to the line's text and colour, the bar and the seal's motion.
 * progress() feeds download fractions and ignores them outside DOWNLOADING.
 */
package systems.belvivio.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import systems.belvivio.app.ui.SealMotion
import systems.belvivio.app.ui.SheenBar
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui

// One update dialog. State changes happen in place: the offer's notes give way to the download
// status inside the same view. The seal is present from the offer (held still) and moves while
// work runs.
class UpdateProgress(
    context: Context,
    private val ui: Ui,
    notes: CharSequence? = null,
) : LinearLayout(context) {
    /**
     * Read by render on each call and passed to words, but setting it does not redraw, so set it
     * before the show() whose line should carry the version.
     */
    var version: String? = null

    /**
     * OFFER is the only state that shows the notes; every other state shows the status block, and
     * FAILED and INSTALL_FAILED draw the line in the cardinal colour.
     */
    enum class State { OFFER, DOWNLOADING, VERIFYING, READY, ALLOW, INSTALLING, FAILED, INSTALL_FAILED }

    // State owns the *layout*, not just the words: it decides whether the notes or the status
    // block is showing.
    var state: State
        /**
         * After init only show() assigns it, so progress() and render() always see the state last
         * passed to show().
         */
        private set

    private val seal = SealMotion(context).apply {
        // Locked from the first frame; render starts it while work runs.
        lock()
        layoutParams = LayoutParams(ui.dp(48), ui.dp(48))
    }

    // Height-capped scroll for long notes.
    private val notesView: View = Notes(context, ui.dp(NOTES_MAX_DP)).apply {
        // Scrollbars matter because NOTES_MAX_DP caps the height, so notes taller than the cap
        // scroll inside it.
        isVerticalScrollBarEnabled = true
        // A null notes argument gives an empty body; notes() later replaces this child's text.
        addView(ui.body(notes ?: "", size = 15f))
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL)
    }

    /**
     * onMeasure swaps the height spec for AT_MOST max, so short notes wrap their content and long
     * ones stop at the cap. With a cap of 240 dp, notes 400 dp tall measure at 240 dp and scroll.
     */
    private class Notes(context: Context, private val max: Int) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            )
        }
    }

    /**
     * render switches this line between words while work runs and still otherwise, and recolours
     * it on every render.
     */
    private val line: StatusShimmer = StatusShimmer(context).apply {
        textSize = 15f
        gravity = Gravity.CENTER
        setTextColor(ui.color(R.color.text_primary))
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * The cast reads the params the bar carries from construction, so SheenBar must already hold
     * LinearLayout params there or the cast throws.
     */
    private val bar: SheenBar = SheenBar(context).apply {
        (layoutParams as LayoutParams).topMargin = ui.dp(16)
    }
    /**
     * Written by bar.set through progress(); render hides it in every state but DOWNLOADING.
     */
    private val percent: TextView = ui.body("", size = 12f).apply {
        gravity = Gravity.END
        // Reserve the slot from the start so the layout doesn't jump when the first
        // percentage arrives.
        text = " "
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(4) }
    }

    /// The status block: the line, the bar and the percentage.
    private val status: LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        addView(line)
        addView(bar)
        addView(percent)
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL)
    }

    /// The notes and the status occupy the same box: the dialog opens on the notes, and once a
    /// download starts the box glides to the words.
    private val stack = GlidingBox(context).apply {
        // Both blocks stay attached for the dialog's whole life; only their visibility and alpha
        // change after this.
        addView(notesView)
        addView(status)
        // Open on the notes when there are any, the words when there aren't.
        lead = if (notes != null) notesView else status
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = ui.dp(16)
        }
    }

    init {
        // With notes the dialog opens on the offer; without them it opens directly in DOWNLOADING
        // on the status block.
        state = if (notes != null) State.OFFER else State.DOWNLOADING
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, ui.dp(8), 0, ui.dp(8))
        addView(seal)
        addView(stack)
        // Visibility is set directly, not crossfaded, because nothing is on screen yet; INVISIBLE
        // keeps the hidden block laid out inside the box.
        notesView.visibility = if (state == State.OFFER) View.VISIBLE else View.INVISIBLE
        status.visibility = if (state != State.OFFER) View.VISIBLE else View.INVISIBLE
        // One render up front makes the line, bar and seal match the starting state; for OFFER it
        // only keeps the seal locked.
        render(state, null)
    }

    /**
     * Changes only the text of the notes' first child, and does nothing if that child is not a
     * TextView. It does not bring the notes block into view.
     */
    fun notes(text: CharSequence) {
        ((notesView as ViewGroup).getChildAt(0) as? TextView)?.text = text
    }

    /**
     * A null fraction hides the percentage while keeping its reserved space. Calls outside
     * DOWNLOADING return at once, so progress that arrives after VERIFYING has begun cannot move
     * the bar.
     */
    fun progress(fraction: Float?) {
        if (state != State.DOWNLOADING) return
        bar.set(fraction, KEY, percent)
        percent.visibility = if (fraction != null) View.VISIBLE else View.INVISIBLE
    }

    /**
     * error is read only by FAILED and INSTALL_FAILED; every other state ignores it.
     */
    fun show(next: State, error: String? = null) {
        val previous = state
        // Only crossing into or out of the offer swaps the visible block.
        state = next
        // True when exactly one side is OFFER, e.g. OFFER to DOWNLOADING or FAILED to OFFER;
        // DOWNLOADING to VERIFYING leaves the blocks alone and only rerenders.
        if ((previous == State.OFFER) != (next == State.OFFER)) {
            stack.lead = if (next == State.OFFER) notesView else status
            crossfade(
                if (next == State.OFFER) status else notesView,
                if (next == State.OFFER) notesView else status
            )
        }
        // Runs even when next equals previous, so repeating a state with a new error or version
        // redraws its line.
        render(next, error)
    }

    private fun render(next: State, error: String?) {
        // OFFER returns right after this lookup, leaving the hidden status block exactly as it
        // was.
        val look = words(next, error, version)
        if (next == State.OFFER) {
            seal.lock()
            return
        }
        if (look.running) {
            line.words(look.line)
        } else {
            line.still(look.line)
        }
        line.setTextColor(
            ui.color(if (next == State.FAILED || next == State.INSTALL_FAILED) R.color.cardinal else R.color.text_primary)
        )
        bar.visibility = if (look.bar) View.VISIBLE else View.INVISIBLE
        // While DOWNLOADING, the percentage's visibility is left to progress().
        if (!look.bar || next != State.DOWNLOADING) percent.visibility = View.INVISIBLE
        bar.running = look.running
        // Outside the download, fill the bar to full.
        if (next != State.DOWNLOADING && look.bar) bar.follow(1f)
        // SheenBar.forget(KEY) runs only at READY and the two failure states, never during
        // VERIFYING, ALLOW or INSTALLING.
        if (next == State.FAILED || next == State.INSTALL_FAILED || next == State.READY) {
            SheenBar.forget(KEY)
        }
        if (look.running) {
            // load is called only when the seal is not already LOADING, so repeated renders while
            // work runs do not call it again.
            if (seal.mode != SealMotion.Mode.LOADING) seal.load()
        } else {
            seal.lock()
        }
    }

    // The two blocks cross through one another.
    private fun crossfade(out: View, into: View) {
        // Cancelling first keeps a stale end action from an earlier crossfade from hiding the
        // block that is now fading in, e.g. after a quick switch to the status and back to the
        // offer.
        out.animate().cancel()
        into.animate().cancel()
        into.alpha = 0f
        into.visibility = View.VISIBLE
        into.animate().alpha(1f).setDuration(200).start()
        out.animate().alpha(0f).setDuration(200).withEndAction {
            // The outgoing block is hidden and then reset to full alpha, so a later crossfade or
            // direct visibility change shows it opaque.
            out.visibility = View.INVISIBLE
            out.alpha = 1f
        }.start()
    }

    /// Everything the dialog says about a state, as data.
    ///
    /// `line` is the line the gleam moves over. `update` and `later` are set only for the offer.
    data class Look(
        val line: String,
        /// The gleam runs: work is happening.
        val running: Boolean,
        /// The fetch bar is shown.
        val bar: Boolean,
        /// A retry belongs to this step.
        val retry: Boolean,
        /// The step leads to an install.
        val install: Boolean,
        /// A close action belongs to this step.
        val close: Boolean,
        val title: String = "",
        val update: Boolean = false,
        val later: Boolean = false,
    )

    /**
     * words() reads no dialog fields; the state, the error and the version all come in as
     * arguments.
     */
    companion object {
        /// Height cap of the notes, in dp; taller notes scroll inside the dialog.
        const val NOTES_MAX_DP = 240

        /// Progress key of the update's bar.
        const val KEY = "app-update"

        /**
         * States that carry a version fall back to a version-free string when version is null. The
         * failure states use error unless it is null or blank, so an error of only spaces yields
         * the generic failure text.
         */
        fun words(state: State, error: String? = null, version: String? = null): Look = when (state) {
            State.OFFER -> Look(
                line = "",
                running = false,
                bar = false,
                retry = false,
                install = false,
                close = false,
                update = true,
                later = true,
            )
            // DOWNLOADING, VERIFYING and INSTALLING are the only running states, so render
            // animates the line, runs the bar and loads the seal for these three alone.
            State.DOWNLOADING -> Look(
                version?.let { v -> L.t(R.string.update_downloading_version, v) } ?: L.t(R.string.update_downloading),
                running = true,
                bar = true,
                retry = false,
                install = false,
                close = false,
                title = L.t(R.string.update_step_downloading),
            )
            State.VERIFYING -> Look(
                version?.let { v -> L.t(R.string.update_verifying_version, v) } ?: L.t(R.string.update_verifying),
                running = true,
                bar = true,
                retry = false,
                install = false,
                close = false,
                title = L.t(R.string.update_step_verifying),
            )
            // READY and ALLOW keep a still bar, which render fills to 1, and offer both install
            // and close.
            State.READY -> Look(
                version?.let { v -> L.t(R.string.update_ready_version, v) } ?: L.t(R.string.update_ready),
                running = false,
                bar = true,
                retry = false,
                install = true,
                close = true,
                title = L.t(R.string.update_step_ready),
            )
            State.ALLOW -> Look(
                L.t(R.string.update_allow_install),
                running = false,
                bar = true,
                retry = false,
                install = true,
                close = true,
                title = L.t(R.string.update_step_allow),
            )
            State.INSTALLING -> Look(
                version?.let { v -> L.t(R.string.update_installing_version, v) } ?: L.t(R.string.update_installing),
                running = true,
                bar = true,
                retry = false,
                install = true,
                close = true,
                title = L.t(R.string.update_step_installing),
            )
            // The failure states hide the bar and offer retry and close instead of install.
            State.FAILED -> Look(
                error?.takeIf { it.isNotBlank() } ?: L.t(R.string.update_failed),
                running = false,
                bar = false,
                retry = true,
                install = false,
                close = true,
                title = L.t(R.string.update_step_failed),
            )
            // When no usable error is given, a null version is passed as an empty string, so the
            // format argument is always supplied.
            State.INSTALL_FAILED -> Look(
                error?.takeIf { it.isNotBlank() } ?: L.t(R.string.update_install_failed, version ?: ""),
                running = false,
                bar = false,
                retry = true,
                install = false,
                close = true,
                title = L.t(R.string.update_step_install_failed),
            )
        }
    }
}
