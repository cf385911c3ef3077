/*
 * Creates a pairing on the IO dispatcher and closes the wait dialog. It then either toasts the
 * error or shares the pairing and starts waiting for the computer.
 */
package systems.belvivio.app.membres

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Crée l'appairage, ferme l'attente, puis partage le lien et guette l'ordinateur ; sans réponse
 * lisible, signale l'erreur.
 */
internal suspend fun runSendLink(activity: AssistantsActivity, wait: AlertDialog) {
    val r = withContext(Dispatchers.IO) { createPairing(activity) }
    wait.dismiss()
    val pairing = r.value
    if (pairing == null) {
        activity.toast(r.error ?: L.t(R.string.membres_api_reponse_serveur_illisible))
        return
    }
    // Skips sharing when the activity is already finishing after the network call.
    if (activity.isFinishing) return
    activity.share(pairing)
    activity.waitForComputer(pairing)
}
