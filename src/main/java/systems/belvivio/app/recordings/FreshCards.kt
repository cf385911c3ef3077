/*
 * Tracks which cards are new across visits and stores that state as JSON in shared preferences.
 * update decodes the stored state, runs see, writes it back through encode only when it changed,
 * and returns the fresh ids. see always passes through begin first, so a card stays new for the
 * whole visit in which it appeared.
 */
package systems.belvivio.app.recordings

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Suivi des cartes « nouvelles » d'une visite à l'autre. Les cartes apparues
 * pendant la visite en cours ne sont marquées vues qu'au début de la visite suivante.
 */
object FreshCards {
    /**
     * Upper bound on the seen history; the oldest ids are dropped first.
     */
    const val KEEP = 2000
    private const val PREFS = "fresh_cards"
    private const val KEY = "state"

    data class Card(val id: String, val unread: Boolean)

    /**
     * [visit] : identifiant de la visite courante. Une nouvelle visite marque
     * vues les cartes de la précédente ([here] passe dans [seen]).
     */
    data class State(
        val visit: Long = 0L,
        val seen: List<String> = emptyList(),       // FIFO borné à KEEP
        val here: Set<String> = emptySet(),         // apparues pendant cette visite
        val fresh: Set<String> = emptySet(),
    )

    fun begin(s: State, visit: Long): State {
        if (s.visit == visit) return s
        val seenSet = s.seen.toHashSet()
        /**
         * Appends the previous visit's ids that are not already seen, then keeps only the newest
         * KEEP. For example, seen [a,b] with here {b,c} gives [a,b,c]. The returned State also
         * starts with empty here and fresh.
         */
        val seen = (s.seen + s.here.filter { it !in seenSet }).takeLast(KEEP)
        return State(visit = visit, seen = seen)
    }

    fun see(s0: State, visit: Long, cards: List<Card>): State {
        val s = begin(s0, visit)
        val seenSet = s.seen.toHashSet()
        // Nouveau = ni vu lors d'une visite précédente, ni déjà présent dans cette visite
        val created = cards.filter { it.id !in seenSet && it.id !in s.here }
        val readIds = cards.filter { !it.unread }.map { it.id }.toSet()
        val fresh0 = s.fresh + created.filter { it.unread }.map { it.id }
        // A card is fresh only if it was first met unread in this visit. Once any call reports it
        // read, it leaves fresh, and because it is already in here it never returns during this
        // visit.
        val fresh = fresh0 - readIds
        val here = s.here + created.map { it.id }
        return if (fresh == s.fresh && here == s.here) s else s.copy(here = here, fresh = fresh)
    }

    fun encode(s: State): String {
        val obj = JsonObject().apply {
            addProperty("visit", s.visit)
            add("seen", JsonArray().apply { s.seen.forEach { add(it) } })
            add("here", JsonArray().apply { s.here.forEach { add(it) } })
            add("fresh", JsonArray().apply { s.fresh.forEach { add(it) } })
        }
        return obj.toString()
    }

    fun decode(text: String?): State {
        if (text == null) return State()
        // Malformed JSON or values of the wrong type yield an empty State. Missing keys give 0 or
        // empty collections.
        return runCatching {
            val obj = JsonParser.parseString(text).asJsonObject
            State(
                visit = obj.get("visit")?.asLong ?: 0L,
                seen = obj.decodeList("seen"),
                here = obj.decodeList("here").toSet(),
                fresh = obj.decodeList("fresh").toSet(),
            )
        }.getOrDefault(State())
    }

    private fun JsonObject.decodeList(key: String): List<String> =
        getAsJsonArray(key)?.map { it.asString } ?: emptyList()

    /** Met à jour l'état persistant avec [cards] ; retourne l'ensemble des ids "nouveaux". */
    fun update(ctx: Context, visit: Long, cards: List<Card>): Set<String> {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = decode(prefs.getString(KEY, null))
        val new = see(old, visit, cards)
        // Skips the write when see produced an equal state.
        if (new != old) prefs.edit().putString(KEY, encode(new)).apply()
        return new.fresh
    }
}
