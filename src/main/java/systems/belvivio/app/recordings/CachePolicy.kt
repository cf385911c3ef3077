/*
 * Works out which cached file names to remove. It takes item records, per-recording last-use
 * times, the pinned and gone sets, a caller-supplied clock and limits. Files of gone recordings go
 * first. The remaining recordings are ranked by most recent use, and a count cap removes whole
 * recordings beyond it. A byte cap then removes documents, and after them texts, from the least
 * recently used unprotected recordings until the total fits.
 */
package systems.belvivio.app.recordings

/**
 * Éviction du cache hors-ligne. Volontairement pure (ni fichier lu, ni horloge choisie :
 * l'instant et les tailles arrivent en données) pour que le choix « quoi jeter d'abord » soit
 * testable d'un bout à l'autre.
 *
 * Dans quel ordre on jette :
 *  - épinglé : jamais, pas même quand le stockage est bas ;
 *  - les fichiers d'un enregistrement disparu sortent tout de suite ;
 *  - au-delà du compte d'enregistrements ou de la taille, on jette ce qui a servi le moins
 *    récemment (le compte d'abord) ;
 *  - pour la taille, tous les documents avant les textes ;
 *  - ce qu'on a ouvert ces trois derniers jours est épargné, sauf quand le stockage est bas :
 *    alors il peut partir lui aussi, et le plafond d'octets baisse.
 */
object CachePolicy {

    enum class Kind { TEXT, DOCUMENT }

    data class Item(
        val recording: String,
        val name: String,
        val kind: Kind,
        val bytes: Long,
        val at: Long,
    )

    data class Limits(
        val bytes: Long = DEFAULT_BYTES,
        val recordings: Int = MAX_RECORDINGS,
        val recentMs: Long = RECENT_MS,
        val lowStorageBytes: Long = LOW_STORAGE_BYTES,
    )

    /**
     * La liste des noms à jeter. Jamais un fichier épinglé, et hors stockage bas jamais un
     * enregistrement utilisé récemment. Le vide est une réponse légitime : un cache dans les
     * clous ne bouge pas.
     */
    fun evict(
        items: List<Item>,
        lastUse: Map<String, Long> = emptyMap(),
        pinned: Set<String> = emptySet(),
        gone: Set<String> = emptySet(),
        now: Long,
        limits: Limits = Limits(),
        lowStorage: Boolean = false,
    ): List<String> {
        /**
         * A set, so a name reached by several steps is returned once, in the order it was first
         * added.
         */
        val out = mutableSetOf<String>()

        items.filter { it.recording in gone }.forEach { out.add(it.name) }
        val live = items.filter { it.recording !in gone }

        val recordings = live.groupBy { it.recording }
        /**
         * The later of the newest item timestamp and the recorded last use; a recording with no
         * lastUse entry falls back to its items alone.
         */
        fun useOf(r: String): Long = maxOf(recordings[r]!!.maxOf { it.at }, lastUse[r] ?: Long.MIN_VALUE)

        // Les comptes, d'abord : au-delà du plafond, les enregistrements les moins récemment
        // utilisés partent, hors épinglés et récents (qui comptent quand même dans le total).
        val ranked = recordings.keys.sortedWith(compareByDescending<String> { useOf(it) }.thenBy { it })
        val full = HashSet<String>()
        /**
         * Recency here reads lastUse only, never item timestamps, so a recording with no lastUse
         * entry is guarded only if pinned; pinning still protects under low storage.
         */
        fun guarded(r: String): Boolean { return r in pinned || (!lowStorage && now - (lastUse[r] ?: return false) < limits.recentMs) }
        /**
         * Guarded recordings take slots first and unguarded ones fill the rest in rank order: with
         * 200 slots, 5 guarded and 250 unguarded, the 195 most recent unguarded stay and 55 are
         * dropped whole.
         */
        ranked.filter(::guarded).size.let { n ->
            var kept = n
            ranked.filter { !guarded(it) }.forEach { r ->
                if (kept < limits.recordings) kept++ else full.add(r)
            }
        }
        full.forEach { r -> out.addAll(recordings[r].orEmpty().map { it.name }) }

        // Puis l'octet. Le plafond baisse quand le stockage est bas.
        val cap = if (lowStorage) minOf(limits.bytes, limits.lowStorageBytes) else limits.bytes
        /**
         * Counts only bytes still held after gone and over-count recordings are removed.
         */
        var size = live.filter { it.name !in out }.sumOf { it.bytes }
        if (size <= cap) return out.toList()

        /**
         * Least recently used first, skipping recordings already dropped whole and guarded ones.
         */
        val old = ranked.reversed().filter { it !in full && !guarded(it) }
        // Par genre, pas par enregistrement : tous les documents, puis les textes, chaque fois
        // du moins récemment utilisé au plus récent.
        listOf(Kind.DOCUMENT, Kind.TEXT).forEach { kind ->
            old.forEach { r ->
                if (size <= cap) return out.toList()
                // The cap is checked only between recordings, so every item of this kind in a
                // recording goes together and the total may end below the cap.
                recordings[r].orEmpty().filter { it.kind == kind }.forEach { item ->
                    out.add(item.name)
                    size -= item.bytes
                }
            }
        }
        return out.toList()
    }

    /** 300 Mo. */
    const val DEFAULT_BYTES = 300L * 1024 * 1024
    const val MAX_RECORDINGS = 200
    /** Trois jours. */
    const val RECENT_MS = 3L * 24 * 60 * 60 * 1000
    /** Sous ~1 Go libres, le stockage est bas. */
    const val LOW_FREE_BYTES = 1024L * 1024 * 1024
    /** Plafond d'octets quand le stockage est bas. */
    const val LOW_STORAGE_BYTES = 50L * 1024 * 1024

    /**
     * A negative free-space value never counts as low.
     */
    fun lowStorage(freeBytes: Long): Boolean = freeBytes in 0 until LOW_FREE_BYTES
}
