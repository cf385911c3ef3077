/*
 * The "Recording out of reach" panel over the screen when load fails with nothing to show: its
 * title by cause (FicheReach.title), a retry, and auto-retries while FicheReach.gaveUp allows them.
 */
package systems.belvivio.app.recorder

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.ReachBanner

private const val REACH_TAG = "fiche-reach"
private const val RETRY_MS = 10_000L

/** Puts the panel up (in place of an earlier one); a retry takes it down and loads [mode] again. */
internal fun TranscriptActivity.outOfReach(mode: String) {
    val content = findViewById<ViewGroup>(android.R.id.content)
    content.findViewWithTag<View>(REACH_TAG)?.let(content::removeView)
    val cause = ReachBanner.cause(this) ?: Reach.Cause.NOT_ANSWERING
    val panel = LinearLayout(this).apply {
        tag = REACH_TAG; orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; isClickable = true
        setBackgroundColor(ui.color(R.color.app_background))
    }
    val retry = { if (panel.parent != null) { content.removeView(panel); load(mode, true) } }
    panel.addView(ui.title(FicheReach.title(cause)).apply { gravity = Gravity.CENTER })
    panel.addView(ui.primary(L.t(R.string.main_activity_reessayer)) { retry() })
    content.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    if (!FicheReach.gaveUp(cause)) panel.postDelayed({ retry() }, RETRY_MS)
}
