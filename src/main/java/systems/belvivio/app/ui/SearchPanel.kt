/*
 * The shared search of the main screen: each page offers a Slot (its bar and its view), and the
 * page with the highest priority whose search is active keeps the bar in front.
 */
package systems.belvivio.app.ui

import android.view.View

object SearchPanel {
    /** A page's search: the [view] to show, its [searchBar], its [priority] and whether a query is [active]. */
    class Slot(val view: View, val searchBar: SearchBar, val priority: Int, val active: () -> Boolean)

}
