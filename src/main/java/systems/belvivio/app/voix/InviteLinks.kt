/*
 * Keeps invitation links in a persisted store as one JSON list. all() parses the list and drops
 * entries with a blank id or link. keep and forget read it, filter it and write the whole list
 * back.
 */
package systems.belvivio.app.voix

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import systems.belvivio.app.PersistedChanges

// Locally kept invitation links, stored as a JSON list.
class InviteLinks(private val store: PersistedChanges.Store) {

    /** A kept invitation link. */
    data class Kept(
        val id: String,
        val name: String?,
        val email: String?,
        val link: String,
        val createdAt: Long,
        val expiresAt: Long
    )

    /**
     * A missing stored value parses as "[]", and any parse failure also yields an empty list.
     */
    fun all(): List<Kept> = try {
        gson.fromJson<List<Kept>>(store.read() ?: "[]", object : TypeToken<List<Kept>>() {}.type) ?: emptyList()
    } catch (t: Throwable) {
        // Unreadable stored value: treat as nothing kept.
        emptyList()
    }.filter { it.id.isNotBlank() && it.link.isNotBlank() }

    fun get(id: String): Kept? = all().firstOrNull { it.id == id }

    /**
     * An already-expired link is never stored. A kept link replaces any entry with the same id and
     * goes at the end, and expired entries are pruned on the same write.
     */
    fun keep(k: Kept, now: Long) {
        if (!reshareable(k, now)) return
        save(all().filter { it.id != k.id && reshareable(it, now) } + k)
    }

    fun forget(id: String) = save(all().filter { it.id != id })

    // An empty list clears the stored value.
    private fun save(list: List<Kept>) {
        store.write(if (list.isEmpty()) null else gson.toJson(list))
    }

    /**
     * reshareable uses a strict >, so a link whose expiresAt equals now already counts as expired.
     */
    companion object {
        private val gson = Gson()

        /**
         * Whether this link may still be handed to someone: non-blank and not
         * past `expiresAt`.
         */
        fun reshareable(k: Kept?, now: Long): Boolean =
            k != null && k.link.isNotBlank() && k.expiresAt > now
    }
}
