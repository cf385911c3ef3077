/*
 * Keeps pending optimistic changes as one JSON array in a pluggable store, holding no queue in
 * memory: every call loads the whole array, works on it and, for changes, writes it all back. The
 * expected flow is to add a change, unsent if it has not gone out yet, then call markSent with the
 * same key and timestamp once it has. After that, reconcile against each new server state and use
 * apply to lay the changes that are still live over it. Store exceptions and malformed JSON are
 * absorbed rather than thrown.
 */
package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * A queue of optimistic changes kept in a [Store] as a JSON array, one record per key, so a
 * change survives until the server shows it as applied, it is refused, or it expires.
 *
 * A sent change expires [ttlMs] after it was added unless [held] keeps it. Unsent changes
 * never expire.
 *
 * @param shown whether the server state already reflects a change; such changes are dropped
 *   by [reconcile].
 * @param held whether a change is kept out of the age sweep.
 * @param applier folds a live change into a state. Null means this store persists and
 *   reconciles but never applies.
 */
class PersistedChanges<S, C>(
    private val store: Store,
    private val codec: Codec<C>,
    private val shown: (S, C) -> Boolean,
    private val applier: ((S, C) -> S)? = null,
    private val ttlMs: Long = TTL_MS,
    private val held: (C) -> Boolean = { false },
) : Optimistic.Persist<S> {

    /** One persisted change: [key] identifies it, [at] is when it was added, [sent] whether it
     *  has gone to the server. */
    data class Entry<C>(val key: String, val change: C, val at: Long, val sent: Boolean = true)

    /** Where the serialized queue is read from and written to; writing null clears it. */
    interface Store {
        fun read(): String?
        fun write(text: String?)
    }

    /** How a change becomes the store's text and back. [decode] returns null for a record it
     *  cannot read; that record is skipped without aborting the load. */
    interface Codec<C> {
        fun encode(c: C): String
        fun decode(text: String): C?
    }

    /** How long a sent change is kept before it is dropped as stale: one day. */
    companion object {
        /**
         * 24 * 60 * 60 = 86,400 is computed as an Int, and the final 1000L widens the product to a
         * Long of 86,400,000.
         */
        const val TTL_MS = 24 * 60 * 60 * 1000L
    }

    // Expired changes are filtered out here but stay stored; of the operations that remove
    // entries, only reconcile drops expired ones, while add and refused remove by key alone.
    fun entries(now: Long): List<Entry<C>> = load().filter { live(it, now) }

    /**
     * Stores [change] under [key], replacing any earlier change with the same key.
     *
     * @param sent whether the change has already gone to the server.
     */
    fun add(key: String, change: C, now: Long, sent: Boolean = true) {
        // A replacement goes to the end of the list, so re-adding key "a" to the list [a, b] gives
        // [b, a], and fold then applies it last.
        save((loadOrNull() ?: return).filter { it.key != key } + Entry(key, change, now, sent))
    }

    /** The live changes not yet sent to the server, in stored order. */
    fun unsent(now: Long): List<Entry<C>> = entries(now).filter { !it.sent }

    /** Marks [key]'s change sent, matching by its timestamp so a newer change under the same
     *  key stays unsent. */
    fun markSent(key: String, at: Long) {
        // When nothing matches both key and at, the list is written back unchanged.
        save((loadOrNull() ?: return).map { if (it.key == key && it.at == at) it.copy(sent = true) else it })
    }

    /** Removes [key]'s change, whatever its timestamp. */
    fun refused(key: String) { save((loadOrNull() ?: return).filter { it.key != key }) }

    /** Drops expired changes and those the server now shows as already applied, and returns
     *  what is still in flight. */
    fun reconcile(server: S, now: Long): List<Entry<C>> {
        val all = load()
        // A change is kept only if it is live and not yet shown by the server, so one that is both
        // expired and unshown is also dropped.
        val kept = all.filter { live(it, now) && !shown(server, it.change) }
        if (kept.size != all.size) save(kept)  // a no-op sweep writes nothing
        return kept
    }

    /** [initial] with every live change folded into it, in stored order. */
    fun <T> fold(initial: T, now: Long, f: (T, C) -> T): T =
        entries(now).fold(initial) { acc, entry -> f(acc, entry.change) }

    /** Folds the live changes into [state] via the applier, or returns it unchanged without one. */
    override fun apply(state: S, now: Long): S {
        val applier = this.applier ?: return state  // a store built without one persists and does not re-apply
        return fold(state, now, applier)
    }

    // The kept list is discarded, because Persist only needs the sweep's side effect.
    override fun reconcileWith(server: S, now: Long) { reconcile(server, now) }

    /** Unsent or held changes are always live; a sent one is live while its age is within
     *  [0, ttlMs). */
    private fun live(e: Entry<C>, now: Long): Boolean {
        // Held changes skip the age check entirely, so they stay live however old they get.
        if (!e.sent || held(e.change)) return true
        val age = now - e.at
        // With at = 1,000 and the default TTL, the change is live up to now = 86,400,999 and dead
        // at 86,401,000. A now earlier than at gives a negative age, which is also not live.
        return age in 0..<ttlMs
    }

    private fun load(): List<Entry<C>> = loadOrNull() ?: emptyList()

    private fun loadOrNull(): List<Entry<C>>? {
        // An exception thrown by the store gives null, so callers that write back skip the write.
        val text = runCatching { store.read() }.getOrElse { return null }
        if (text.isNullOrBlank()) return emptyList()
        // Corrupt data: treat as nothing saved rather than throw.
        return runCatching {
            JsonParser.parseString(text).asJsonArray.mapNotNull { el ->
                val o = el.asJsonObject
                // If a record lacks key, at or data, the exception is caught by the outer
                // runCatching and the whole list loads as empty, not just that record.
                val change = codec.decode(o["data"].asString) ?: return@mapNotNull null
                Entry<C>(o["key"].asString, change, o["at"].asLong, o["sent"]?.asBoolean ?: true)
            }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<Entry<C>>) {
        val text = when {
            list.isEmpty() -> null  // an empty queue is written as null
            else -> JsonArray().apply {
                for (e in list) add(JsonObject().apply {
                    addProperty("key", e.key)
                    addProperty("at", e.at)
                    if (!e.sent) addProperty("sent", false)  // absent reads back as true
                    addProperty("data", codec.encode(e.change))
                })
            }.toString()
        }
        // An exception from the store is dropped, so the caller gets no signal that the write
        // failed.
        runCatching { store.write(text) }
    }
}
