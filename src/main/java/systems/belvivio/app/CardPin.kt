/*
 * A card's pin from its menu: a Conclave recording is kept at the server (ServerApi.setKeep, one
 * send at a time under CardActions.pinKey), a local or sealed card is a favourite on this phone
 * (Vault.setFavorite). ListFilter.pinned reads both, so the pins chip lists it.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.CardActions
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.ListFilter
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.vault.Vault

/** Whether [e] is pinned, as the pins chip reads it. */
fun MainActivity.isPinned(e: Entry): Boolean = ListFilter.pinned(e, Vault.favorites(this))

/** Pins or unpins [e]; [done] redraws (a local pin) or reads the list again (a server one). */
fun MainActivity.pin(e: Entry, on: Boolean, redraw: () -> Unit, reload: () -> Unit) {
    val id = e.serverId
    if (id == null || e.sealedCause != null) {
        Vault.setFavorite(this, e.key, on)
        redraw()
        return
    }
    val api = ServerApi(settings.baseUrl, settings.deviceToken)
    Pending.send(opId = CardActions.pinKey(id), attempt = { runCatching { api.setKeep(id, on) }.getOrElse { it.message ?: it.toString() } }) { error ->
        if (error != null) Notice.failed(this, CardActions.pinFailed(on, error)) else reload()
    }
}
