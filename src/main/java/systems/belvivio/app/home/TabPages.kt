/*
 * The pages of the main screen's tabs: each page draws its content column, under the tab's
 * key, when MainActivity shows it.
 */
package systems.belvivio.app.home

import android.content.Intent
import android.widget.LinearLayout
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/** One tab's page: [build] fills [content]; [key] names the tab. */
abstract class TabPage(val activity: MainActivity, val key: String) {
    val ui = Ui(activity)
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /** Draws the page into [content]. */
    abstract fun build()

    /** Adds to [parent] a row with a chevron, after a divider unless it is the first. */
    fun row(parent: LinearLayout, title: CharSequence, detail: CharSequence?, onClick: () -> Unit) {
        if (parent.childCount > 0) parent.addView(ui.divider())
        parent.addView(ui.row(title, detail, chevron = true, onClick = onClick))
    }

    /** Opens [cls] with the extras [build] puts, sliding in from the right. */
    fun open(cls: Class<*>, build: Intent.() -> Unit = {}) {
        activity.startActivity(Intent(activity, cls).apply(build))
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
