/*
 * Reads pending write batches through a fresh WriteRequestsSync and returns either the targeted
 * batch or the next one. Any throw is logged and gives null.
 */
package systems.belvivio.app

import kotlin.jvm.internal.Ref
import systems.belvivio.app.membres.WriteRequests
import systems.belvivio.app.membres.WriteRequestsSync

/**
 * Cherche les écritures en attente. Avec [target], renvoie ce lot précis et
 * marque [gone] s'il a disparu ; sinon, renvoie le prochain lot à montrer.
 */
internal fun MainActivity.findWriteBatch(
    target: String?,
    gone: Ref.BooleanRef
): WriteRequests.Batch? = try {
    val sync = WriteRequestsSync(applicationContext)
    val pending = sync.fetch()
    when {
        pending == null -> null
        // gone is set only when a non-null list lacks the target; a null fetch returns null and
        // leaves it untouched.
        target != null -> pending.firstOrNull { it.id == target }
            .also { if (it == null) gone.element = true }

        else -> WriteRequests.next(
            pending, WriteRequests.Shown.all()
        )
    }
} catch (e: Throwable) { AppLog.append("Écritures d’un assistant : ${e.message}"); null }
