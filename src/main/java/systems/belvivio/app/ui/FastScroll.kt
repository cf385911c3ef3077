/*
 * The fast scroller's marks on list rows: the section letter a row belongs to.
 */
package systems.belvivio.app.ui

import android.view.View
import systems.belvivio.app.R

object FastScroll {
    /** Marks [row] as the start of the section [letter] (none when null). */
    fun label(row: View, letter: String?) = row.setTag(R.id.fastScrollSection, letter)
}
