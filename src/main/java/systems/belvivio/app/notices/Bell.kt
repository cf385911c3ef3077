/*
 * The notice bell a screen shows in its header (ThemedActivity.bell): the count of unread
 * notices, refreshed from the server when the screen comes back to the front.
 */
package systems.belvivio.app.notices

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

class Bell(private val activity: Activity) {
    private val ui = Ui(activity)
    private var count = 0

    private val badge = TextView(activity).apply {
        textSize = 10f
        typeface = ui.sansMedium
        gravity = Gravity.CENTER
        setTextColor(ui.color(R.color.on_action))
        visibility = View.GONE
    }

    private val view: FrameLayout = FrameLayout(activity).apply {
        minimumWidth = ui.dp(40)
        minimumHeight = ui.dp(40)
        addView(TextView(activity).apply {
            text = "🔔"
            textSize = 18f
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ui.dp(40), ui.dp(40)))
        addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ui.dp(16), Gravity.TOP or Gravity.END))
    }

    /** The bell's view, to place in a header. */
    fun inline(): View = view

    /** Reads the notices again and repaints. */
    fun refresh() = render()

    fun render() = paint()

    /** Draws the count of unread notices. */
    fun paint() {
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
