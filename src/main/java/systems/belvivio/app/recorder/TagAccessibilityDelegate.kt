/*
 * Adds one custom screen-reader action with a localized label to a tag pill; triggering it shows
 * the theme-mark explanation for the pill, using the activity's ui.
 */
package systems.belvivio.app.recorder

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.ThemeMarks

/** Adds an accessibility action that explains the tag's mark, so a screen reader can reach the explanation. */
class TagAccessibilityDelegate(
    private val pill: TextView,
    private val activity: TranscriptActivity,
    private val info: Tag,
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, node: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, node)
        // This action id must equal the one checked in performAccessibilityAction, or the action
        // is announced but never handled.
        node.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                2131496193,
                L.t(R.string.theme_mark_what),
            ),
        )
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == 2131496193) {
            ThemeMarks.explain(pill, activity.ui, info)
            return true
        }
        // Every other action, including the standard ones, gets the default handling.
        return super.performAccessibilityAction(host, action, args)
    }
}
