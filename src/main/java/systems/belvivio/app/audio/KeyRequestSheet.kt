/*
 * Shows a bottom sheet of the key requests waiting for one recording and keeps it in step with
 * KeyRequestPanel. forRecording builds the dialog and a vertical body, and every redraw goes
 * through render, which clears the body and rebuilds it from KeyReleaseSync.waiting. A local live
 * flag is shared by the panel callback and the first refresh's completion. It starts true, so the
 * sheet cannot close itself before loading ends.
 */
package systems.belvivio.app.audio

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui

/**
 * Bottom sheet listing the pending key requests for a single recording.
 */
object KeyRequestSheet {

    /** Opens the sheet for `recording`. The RunningLine sweep shows until the first refresh finishes. `after` runs when the sheet is dismissed. */
    fun forRecording(activity: FragmentActivity, recording: String, after: () -> Unit) {
        val ui = Ui(activity)
        val dialog = BottomSheetDialog(activity)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(16), ui.dp(24), ui.dp(28))
        }
        // Captured by both lambdas below; while it is true, the panel callback never dismisses,
        // even when no rows are left.
        var live = true
        // lateinit lets the panel's own callback pass the panel to render.
        lateinit var panel: KeyRequestPanel

        // Re-renders the sheet, and closes it once no request for this recording is left and loading has finished.
        panel = KeyRequestPanel(activity) {
            render(body, activity, ui, recording, live, panel)
            val gone = KeyReleaseSync.waiting(activity).none { it.recording == recording }
            if (gone && !live) dialog.dismiss()
        }
        // The first render runs with live still true, so the sweep is visible from the moment the
        // sheet opens.
        render(body, activity, ui, recording, live, panel)

        dialog.setContentView(body)
        // after runs on every dismissal, including the automatic one from the panel callback.
        dialog.setOnDismissListener { after() }
        dialog.show()

        // Once the first refresh is done, hide the sweep and redraw if the sheet is still open.
        panel.refresh {
            live = false
            // The isShowing check skips redrawing a body whose dialog has already been dismissed.
            if (dialog.isShowing) render(body, activity, ui, recording, live, panel)
        }
    }

    /** Redraws the sheet body from the requests currently waiting for this recording. */
    private fun render(body: LinearLayout, activity: FragmentActivity, ui: Ui, recording: String, live: Boolean, panel: KeyRequestPanel) {
        body.removeAllViews()
        val rows = KeyReleaseSync.waiting(activity).filter { it.recording == recording }
        body.addView(ui.eyebrow(KeyRelease.SETTING))

        // Takes the title from the first waiting request if there is one, otherwise from titleOf,
        // falling back to a string resource when its text is null.
        val title: View = rows.firstOrNull()
            ?.let { panel.titleView(it, size = 18f, lines = 2) }
            ?: ui.title(KeyReleaseSync.titleOf(activity, recording).text ?: L.t(R.string.coffre_files_section_sans_titre), size = 18f).apply {
                maxLines = 2
            }
        body.addView(title.apply { setPadding(0, ui.dp(4), 0, 0) })

        // INVISIBLE rather than GONE keeps the 2dp line's space, so the rows do not shift when
        // loading ends.
        val sweep = RunningLine(activity).apply { visibility = if (live) View.VISIBLE else View.INVISIBLE }
        body.addView(sweep, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(2)
        ).apply { topMargin = ui.dp(4) })

        // Nothing is waiting for this recording and loading has finished.
        if (rows.isEmpty() && !live) {
            body.addView(ui.body(KeyRelease.waitingLine(0), false, 14f).apply {
                setPadding(0, ui.dp(12), 0, 0)
            })
        }
        // showTitle is false because the title is already drawn above.
        rows.forEach { body.addView(panel.row(it, showTitle = false)) }
    }
}
