/*
 * The home card's state lines beside its title: a phone recording that waits for the connection
 * (CardWaits, from the connection light), and the pill of sensitive passages left to review
 * (SensitivePassages.cardPill, where one of the card's themes is shared on the Conclave).
 */
package systems.belvivio.app

import android.view.View
import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recordings.CardLineView
import systems.belvivio.app.recordings.CardWaits
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.Place
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.tunnel.ConnectionStatus

/** Whether [e], still on this phone, waits for the connection rather than for its turn. */
fun MainActivity.waitsForConnection(e: Entry): Boolean {
    val failing = ReachBanner.cause(this) != null
    val light = ConnectionStatus.light(!failing, NetworkWatch.isOnline(this), Reach.connecting(), failing, ConclaveMaintenance.active())
    return CardWaits.waitsForConnection(e.place == Place.PHONE, false, e.progress != null, CardWaits.cutOff(light))
}

/** The review pill of [e], or null when nothing is left to review or no theme of it is shared. */
fun MainActivity.reviewPill(e: Entry): View? {
    val shared = TagsStore.cached(this)?.tags.orEmpty().any { it.id in e.projects && it.scope == "conclave" }
    val text = SensitivePassages.cardPill(e.toReview, shared) ?: return null
    return CardLineView.reviewChip(this, ui, text, ui.color(R.color.status_warn))
}
