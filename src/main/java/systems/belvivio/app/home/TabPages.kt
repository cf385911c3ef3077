/*
 * The pages of the main screen's tabs: each page draws its content column, under the tab's
 * key, when MainActivity shows it.
 */
package systems.belvivio.app.home

import android.widget.LinearLayout
import systems.belvivio.app.MainActivity
import systems.belvivio.app.ui.Ui

/** One tab's page: [build] fills [content]; [key] names the tab. */
abstract class TabPage(val activity: MainActivity, val key: String) {
    val ui = Ui(activity)
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /** Draws the page into [content]. */
    abstract fun build()
}
