/*
 * Keeps the card being read where it stood while the list is drawn again (a reload, an archive, a
 * filter): the first card in view is noted before the cards go, and once the window is drawn again
 * it (or its nearest survivor, ListReconcile.anchor) is scrolled back by KeepOnScreenListener.
 */
package systems.belvivio.app

import android.view.View
import androidx.core.widget.NestedScrollView
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.ListReconcile

class ListPlace(private val activity: MainActivity) {
    private var before: List<String> = emptyList()
    private var top: String? = null
    private var offset = 0

    /** The server's search answers by query, so a repeated search is not asked again. */
    val answers = ListReconcile.ServerAnswers<ServerApi.SearchResult>()

    /** Before the cards are removed: the first card in view, and how far below the top it stands. */
    fun note(scroll: NestedScrollView, cards: List<Pair<Entry, View>>) {
        // A redraw that comes before the last one was kept keeps the first place noted.
        if (top != null || scroll.scrollY <= 0) return
        val (e, v) = cards.firstOrNull { (_, v) -> v.isLaidOut && activity.yInList(v) + v.height > scroll.scrollY } ?: return
        before = cards.map { it.first.key }
        top = e.key
        offset = activity.yInList(v) - scroll.scrollY
    }

    /** The window is drawn again: the noted card goes back to where it stood. */
    fun keep(scroll: NestedScrollView, cards: List<Pair<Entry, View>>) {
        val was = top ?: return
        top = null
        val key = ListReconcile.anchor(before, cards.map { it.first.key }, was) ?: return
        scroll.viewTreeObserver.addOnPreDrawListener(KeepOnScreenListener(scroll, { k -> cards.firstOrNull { it.first.key == k }?.second }, key, activity, offset))
    }
}
