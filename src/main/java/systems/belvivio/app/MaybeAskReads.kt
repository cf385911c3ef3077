/*
 * Fetches read requests on the IO dispatcher and lets the sync auto-answer what it can. It then
 * picks the targeted or next request and builds its prompt. Back on the caller's context it toasts
 * a vanished target and opens askRead, unless the activity is finishing, destroyed or already
 * showing one.
 */
package systems.belvivio.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.membres.ReadRequests
import systems.belvivio.app.membres.ReadRequestsSync
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.ui.Notice

/**
 * Récupère les demandes de lecture, y répond automatiquement quand c'est
 * possible, puis propose à l'utilisateur la demande visée ([target]) ou la
 * prochaine à montrer.
 */
internal suspend fun MainActivity.maybeAskReads(
    gone: Ref.BooleanRef,
    target: String?
) {
    val found = withContext(Dispatchers.IO) {
        try {
            val sync = ReadRequestsSync(applicationContext)
            // A null fetch ends the block with null without setting gone.
            val pending = sync.fetch() ?: return@withContext null
            // Picking works only on what autoAnswer returns, so a target absent from that list
            // counts as gone even if it was fetched.
            val title = sync.autoAnswer(pending)
            val picked = if (target != null) {
                title.firstOrNull { it.id == target }
                    // Demande introuvable : on le signalera.
                    .also { if (it == null) gone.element = true }
            } else ReadRequests.next(title, ReadRequests.Shown.all())
            picked?.let {
                Triple(pending, it, ReadRequests.prompt(it, sync.titles(it)))
            }
        } catch (e: Throwable) {
            AppLog.append(
                "Demandes de lecture : ${e.message}"
            ); null
        }
    }
    // Cible disparue, sur le fil principal : un Toast touche l'interface.
    if (gone.element && !isFinishing) {
        Notice.toast(this, NoticeTarget.Texts.REQUEST_GONE)
    }
    // Pas de dialogue sur une activité qui se termine, ni par-dessus un autre.
    if (found != null && !isFinishing && !isDestroyed && !readAskOpen) {
        // askRead receives the whole fetched list along with the picked request and its prompt.
        val (pending, picked, context) = found
        askRead(pending, picked, context)
    }
}
