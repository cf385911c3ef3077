/*
 * Handles incoming FCM messages, acting only on those PushRules classifies as SYNC: it polls
 * through ConclaveSync first and then fetches read requests, whose failure is only logged. Token
 * refreshes go to ConclavePush, which decides whether to register them.
 */
package systems.belvivio.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import systems.belvivio.app.AppLog
import systems.belvivio.app.membres.ReadRequestsSync
import systems.belvivio.app.sync.ConclaveSync

// Le service FCM : un message SYNC déclenche une synchronisation immédiate.
class ConclaveMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (PushRules.action(message.data) != PushRules.Action.SYNC) return

        // Dans la même passe, on va aussi chercher les demandes de lecture ;
        // un échec est seulement journalisé.
        ConclaveSync.pollNow(applicationContext)
        // Because of runCatching, a read-requests failure cannot escape this callback after the
        // poll has already run.
        runCatching { ReadRequestsSync.run(applicationContext) }
            .onFailure { AppLog.append("Demandes de lecture au réveil : ${it.message}") }
    }

    // Firebase change un jeton de temps à autre : on le confie à ConclavePush.
    override fun onNewToken(token: String) {
        ConclavePush.onNewToken(applicationContext, token)
    }
}
