/*
 * Fetches an assistant's ouvre reading on the IO dispatcher, then writes a localized label
 * followed by the result into the given view.
 */
package systems.belvivio.app.membres

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R

/** La ligne « ouvré » d'une réalité, une fois la lecture côté serveur revenue.
 *  Une lecture en échec dit sa cause courte, ou « indisponible », plutôt que de
 *  rester muette. */
private suspend fun AssistantsActivity.loadOuvreText(ouvre: TextView, a: Assistants.Assistant) {
    val read = withContext(Dispatchers.IO) { api.ouvre(a.id) }
    // The fallback order is the formatted value, then the read's error text, then the literal
    // "indisponible", so a failed read still shows a cause.
    ouvre.text = L.t(R.string.assistants_activity_ouvre_aujourdhui_2) +
        (read.value?.let { MembresApi.Json.ouvreTexte(it) } ?: read.error ?: "indisponible")
}
