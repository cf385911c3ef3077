/*
 * Keeps the vault page's add button off its last row (ui/FabScroll): content that reaches the
 * button's band gets room below it to scroll, and the button steps aside while the page is
 * scrolled away from its top.
 */
package systems.belvivio.app

import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import systems.belvivio.app.ui.FabScroll

fun MainActivity.keepFabClear(scroll: NestedScrollView, fab: View) {
    val content = scroll.getChildAt(0) as? ViewGroup ?: return
    val bottom = ui.dp(24)
    scroll.post {
        val band = fab.height + ui.dp(32)
        val room = FabScroll.room(content.height - content.paddingBottom + bottom, scroll.height, band, band)
        content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, bottom + room)
        scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, y, _, _ ->
            fab.visibility = if (FabScroll.away(y, band)) View.GONE else View.VISIBLE
        })
    }
}
