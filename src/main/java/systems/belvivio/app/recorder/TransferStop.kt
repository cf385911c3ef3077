/*
 * Tracks at most one active transfer run by id, along with a stop request tied to that run, so a
 * stale stop never affects a later run. begin hands out a fresh id only when no run is active.
 * request and requested act on the current run, and end clears both.
 */
package systems.belvivio.app.recorder

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Garde atomique propre à un transfert : l'arrêt utilisateur ne doit pas
 * empêcher le même processus de lancer le lot suivant.
 */
class TransferStop {
    private val current = AtomicLong(0)
    private val counter = AtomicLong(0)
    private val asked = AtomicReference<Pair<Long, String>?>(null)

    /**
     * Returns null if a run is already active, though the counter still advances.
     */
    fun begin(): Long? = counter.incrementAndGet().takeIf { current.compareAndSet(0, it) }
    fun end(run: Long) {
        asked.updateAndGet { if (it?.first == run) null else it }
        current.compareAndSet(run, 0)
    }

    fun request(reason: String, run: Long? = null): Boolean {
        val active = current.get().takeIf { it != 0L } ?: return false
        if (run != null && run != active) return false
        asked.set(active to reason)
        return true
    }

    fun requested(): String? {
        val active = current.get()
        return asked.get()?.takeIf { active != 0L && it.first == active }?.second
    }

    val running: Boolean
        get() = current.get() != 0L

    /** Tire chaque élément tant qu'aucun arrêt n'est demandé ; renvoie ceux qui restent. */
    inline fun <T> each(items: List<T>, pull: (T) -> Unit): List<T> {
        for (index in items.indices) {
            if (requested() != null) return items.subList(index, items.size)
            pull(items[index])
        }
        return emptyList()
    }
}
