/*
 * Computes transfer batch progress and decides whether a new press continues the last batch or
 * starts a fresh one. next builds or extends a Batch. state turns its items and the live transfer
 * counters into a State. Forward keeps the shown fraction from dropping while the batch key stays
 * the same, and restarts it from zero when the key changes.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Politique pure du lot de transfert. Les éléments sont choisis une fois ;
 * une nouvelle touche ne les recompte qu'au-delà de [CONTINUE_MS], sinon elle
 * récupère seulement ce qui manque encore.
 */
object TransferBatch {
    /** Fenêtre pendant laquelle une nouvelle touche continue le même lot ; au-delà, elle recommence. */
    const val CONTINUE_MS = 600_000L

    data class Item(val sessionId: Long, val size: Long?)

    data class State(val total: Int, val done: Int, val fraction: Float?, val byBytes: Boolean) {
        val remaining: Int get() = (total - done).coerceAtLeast(0)
    }

    data class Batch(
        val items: List<Item>,
        val finished: Set<Long>,
        val token: Long,
        val at: Long,
    )

    /**
     * Progress is weighted by bytes only when every item has a positive size. Otherwise each item
     * counts as one unit, and the active item adds its partial fraction: with 1 of 4 done and the
     * current item half written, the result is (1 + 0.5) / 4 = 0.375.
     */
    fun state(items: List<Item>, finished: Set<Long>, current: Long?, currentDone: Long, currentTotal: Long): State {
        if (items.isEmpty()) return State(0, 0, null, false)
        val done = items.count { it.sessionId in finished }
        val active = items.firstOrNull { current != null && it.sessionId == current && it.sessionId !in finished }
        val sizes = items.map { it.size?.takeIf { size -> size > 0L } }
        if (sizes.any { it == null }) {
            val current = if (active == null || currentTotal <= 0L) 0.0 else (currentDone.toDouble() / currentTotal).coerceIn(0.0, 1.0)
            return State(items.size, done, ((done + current) / items.size).toFloat().coerceIn(0f, 1f), false)
        }
        val total = sizes.sumOf { it!! }
        val written = items.filter { it.sessionId in finished }.sumOf { it.size!! } +
            if (active == null) 0L else currentDone.coerceIn(0L, active.size!!)
        return State(items.size, done, (written.toDouble() / total).toFloat().coerceIn(0f, 1f), true)
    }

    /** Décide du lot d'une nouvelle pression, contigu au précédent à dix minutes près. */
    fun next(previous: Batch?, wanted: List<Item>, token: Long, now: Long): Batch {
        val keys = wanted.map { it.sessionId }.toSet()
        // A previous batch is reused only within CONTINUE_MS, only when now is not earlier than
        // its timestamp, and only when the new selection is a subset of it. Items no longer wanted
        // are then marked finished.
        if (previous != null && keys.isNotEmpty() && now - previous.at in 0..CONTINUE_MS) {
            val old = previous.items.map { it.sessionId }
            if (old.containsAll(keys)) {
                val finished = previous.finished + old.filter { it !in keys }
                return previous.copy(finished = finished, at = now)
            }
        }
        return Batch(wanted, emptySet(), token, now)
    }

    /** Empêche la progression affichée d'un même lot de reculer. */
    class Forward {
        private var key: Any? = null
        private var shown = 0f

        @Synchronized
        fun clamp(batch: Any?, fraction: Float?): Float? {
            if (batch != key) {
                key = batch
                shown = 0f
            }
            return fraction?.let {
                shown = maxOf(shown, it.coerceIn(0f, 1f))
                shown
            }
        }
    }

    /**
     * The count shown is at least 1, even when nothing remains.
     */
    fun label(state: State): String = L.t(R.string.main_activity_recuperer, state.remaining.coerceAtLeast(1))

    fun wifiNote(note: String?, transferring: Boolean, waiting: Int): String? =
        note?.takeIf { it.isNotBlank() && (transferring || waiting > 0) }
}
