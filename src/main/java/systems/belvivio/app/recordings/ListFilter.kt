/*
 * Decides which recording entries the list shows and what it reports when none show, and keeps the
 * user's chosen facets across sessions. `matches` chains the Facets check, the pinned facet, the
 * locked/confidential split and the Kind. `searchable` applies that, plus the archive split, to a
 * whole list. `themeOrder` ranks themes by how many entries carry them, and `foldThemes` splits
 * that ranking into shown and folded groups. `facets` and `choose` read and write one private
 * SharedPreferences file, so what `choose` saves comes back from `facets` later.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The recordings list's search and filtering, kept free of any UI.
 */
object ListFilter {

    /** What the list has to say about what it holds, for drawing an empty state. */
    enum class Empty {
        /** Something is listed. */
        NONE,
        /** Nothing yet, and the list hasn't settled. */
        WAITING,
        /** Nothing, and the list has settled. */
        EMPTY,
    }

    /**
     * Whether the user counts as a newcomer: none of the listed entries is their own.
     */
    fun newcomer(entries: List<Entry>): Boolean = entries.none {
        // `none` is true on an empty list, so a user with no entries at all counts as a newcomer.
        it.mine
    }

    /**
     * Any match wins over the settled flag. For example, matching 0 and settled false gives
     * WAITING, while matching 3 gives NONE whatever settled is; zero or negative counts fall
     * through to the flag.
     */
    fun empty(matching: Int, settled: Boolean): Empty = when {
        matching > 0 -> Empty.NONE
        !settled -> Empty.WAITING
        else -> Empty.EMPTY
    }

    // ----- presences -----

    /** One of the presences the filter can narrow to. `ALL` is no filter. */
    enum class Kind { ALL, PINNED, SHARED, CONFIDENTIAL }

    /** Whether [e] belongs in [kind], given the [favorites] and the chosen [facets]. A locked
     *  entry belongs only in `CONFIDENTIAL`, and only locked ones do. */
    fun matches(
        e: Entry,
        kind: Kind,
        favorites: Set<String>,
        facets: Facets = Facets(),
    ): Boolean {
        // A narrowing facet cuts first.
        if (!facets.matches(e)) return false
        // The pinned facet narrows on top of any kind, so with kind SHARED and that facet on, only
        // shared entries that are also pinned pass.
        if (facets.pinned && !pinned(e, favorites)) return false
        // Locked entries pass only under CONFIDENTIAL, and unlocked ones never pass there. This
        // means ALL never includes a locked entry.
        if (e.locked != (kind == Kind.CONFIDENTIAL)) return false
        return when (kind) {
            // For these two kinds the lock check above has already decided.
            Kind.ALL, Kind.CONFIDENTIAL -> true
            Kind.PINNED -> pinned(e, favorites)
            Kind.SHARED -> sharedSection(e) != null
        }
    }

    /** Pinned = starred locally, or kept on the conclave. A sealed recording is never pinned. */
    fun pinned(e: Entry, favorites: Set<String>): Boolean =
        e.sealedCause == null && (e.key in favorites || e.kept)

    // ----- sections -----

    /** Which part of the Shared list an entry belongs to. */
    enum class Shared { WITH_ME, BY_ME }

    /** The part of the Shared presence [e] shows under, or null when it shows in none. Only
     *  server entries count; one of mine counts while it is shared on the conclave or with
     *  someone. */
    fun sharedSection(e: Entry): Shared? {
        // Entries not on the server never show under Shared, whether or not they are mine.
        if (e.place != Place.SERVER) return null
        return when {
            // For example, an entry of mine with sharedConclave false and sharedWith 0 gives null.
            // Someone else's server entry is WITH_ME whatever its share fields hold.
            e.mine -> if (e.sharedConclave || e.sharedWith > 0) Shared.BY_ME else null
            else -> Shared.WITH_ME
        }
    }

    /**
     * These are getters, so each read resolves the string through `L.t` again instead of keeping
     * the first result.
     */
    val SHARED_NONE: String get() = L.t(R.string.list_filter_aucun_partage)
    val SHARED_EMPTY: String get() = L.t(R.string.list_filter_partages_faits_recus)
    val CONFIDENTIAL_NONE: String get() = L.t(R.string.main_activity_coffre_fort_vide)
    val CONFIDENTIAL_EMPTY: String get() = L.t(R.string.list_filter_enregistrement_mis_coffre_fort_est)

    // ----- shelf -----

    /** Whether this account may see [e]: never when its seal says so, otherwise when it is mine
     *  or the key is on the conclave. */
    fun visible(e: Entry, keyOnConclave: Boolean): Boolean =
        !SealedTitles.never(e.sealedCause) && (e.mine || keyOnConclave)

    // ----- search -----

    /** The entries a search runs over: those in or out of the archive, as [showArchived] asks,
     *  that also match [kind] and [facets]. */
    fun searchable(
        entries: List<Entry>,
        kind: Kind,
        favorites: Set<String>,
        facets: Facets,
        archived: Set<String> = emptySet(),
        showArchived: Boolean = false,
    ): List<Entry> = entries
        .filter { (it.key in archived) == showArchived && matches(it, kind, favorites, facets) }

    // ----- facets -----

    /** The origin category of an entry; an entry not from the server without an origin counts
     *  as a card. */
    fun origin(e: Entry): String? = Origin.category(
        e.origin ?: if (e.place != Place.SERVER) Origin(kind = "card") else null,
    )

    /** The origin facet's candidates, in [Origin.CATEGORIES]' order: whatever is here, plus
     *  whatever is already chosen. */
    fun origins(entries: List<Entry>, chosen: Set<String>): List<String> {
        // Chosen categories join the present ones so a ticked origin stays on offer after its
        // entries vanish. Anything outside CATEGORIES is dropped, chosen or not.
        val present = entries.mapNotNull { origin(it) }.toSet() + chosen
        return Origin.CATEGORIES.filter { it in present }
    }

    /**
     * The theme facet as the bar draws it: the themes carried by the most entries first, then
     * by folded label, then by name. Chosen themes are kept even when no entry carries them;
     * [hidden] themes are left out.
     */
    fun themeOrder(
        entries: List<Entry>,
        chosen: Set<String>,
        label: (String) -> String,
        hidden: (String) -> Boolean = { false },
    ): List<String> {
        // Counts entries per theme, not occurrences. For example, projects [a, a, b] and [a] give
        // a=2, b=1, because `distinct` collapses repeats within one entry.
        val counts = HashMap<String, Int>()
        for (entry in entries) {
            for (theme in entry.projects.distinct()) {
                if (!hidden(theme)) counts[theme] = (counts[theme] ?: 0) + 1
            }
        }
        for (theme in chosen) {
            // `putIfAbsent` keeps a real count and gives a chosen theme that no entry carries a 0,
            // so it sorts after every carried theme. Hidden themes are left out even when chosen.
            if (!hidden(theme)) counts.putIfAbsent(theme, 0)
        }
        // Ties on count fall to the folded label, then to the raw key, so equal labels still get a
        // fixed order.
        return counts.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { Search.fold(label(it.key)) }
                    .thenBy { it.key },
            )
            .map { it.key }
    }

    /** [themeOrder] as the drawer shows it: the first [shown] up front plus any chosen ones
     *  beyond them; the rest sit behind a disclosure. */
    fun foldThemes(ordered: List<String>, chosen: Set<String>, shown: Int = SHOWN_THEMES): ThemeGroups {
        // For example, with ten ordered themes, shown 8 and the tenth chosen, `shown` gets nine
        // themes and `folded` gets the ninth. Chosen themes past the cut keep their ranked order
        // after the first eight.
        val pinned = ordered.take(shown)
        val rest = ordered.drop(shown)
        return ThemeGroups(
            shown = pinned + rest.filter { it in chosen },
            folded = rest.filterNot { it in chosen },
        )
    }

    data class ThemeGroups(val shown: List<String>, val folded: List<String>)

    /** What the list is narrowed to. Empty everywhere is no narrowing. */
    data class Facets(
        val themes: Set<String> = emptySet(),
        val origins: Set<String> = emptySet(),
        val devices: Set<String> = emptySet(),
        val unread: Boolean = false,
        val pinned: Boolean = false,
    ) {
        val active: Boolean
            get() = themes.isNotEmpty() || origins.isNotEmpty() || devices.isNotEmpty() ||
                unread || pinned

        /** Whether [e] passes the theme, origin/device and unread facets. */
        fun matches(e: Entry): Boolean {
            // Themes match as any-of: one chosen theme among the entry's projects is enough.
            if (themes.isNotEmpty() && themes.none { it in e.projects }) return false
            // Origins and devices form one pooled filter. An entry passes when either its origin
            // category or its device key is ticked, so ticking only a device still lets through
            // every entry of a ticked origin.
            if (origins.isNotEmpty() || devices.isNotEmpty()) {
                val origin = ListFilter.origin(e)
                val hit = origin in origins ||
                    DeviceChips.key(e)?.let { it in devices } == true
                if (!hit) return false
            }
            // The pinned flag is not checked here; `ListFilter.matches` applies it against the
            // favorites.
            if (unread && !e.unread) return false
            return true
        }

        /** Toggle a presence in a facet set: a category lives in [origins], a name in [devices]. */
        fun toggleDevice(id: String, on: Boolean): Facets =
            if (id in Origin.CATEGORIES) copy(origins = if (on) origins + id else origins - id)
            else copy(devices = if (on) devices + id else devices - id)

        /** Whether a presence is ticked, in either set. */
        fun hasDevice(id: String): Boolean = id in origins || id in devices

        /** Toggle one theme's membership in the set. Returns a new set. */
        fun toggleTheme(id: String, on: Boolean): Facets =
            copy(themes = if (on) themes + id else themes - id)
    }

    /** How many themes the bar shows before folding the rest; see [foldThemes]. */
    const val SHOWN_THEMES = 8

    /**
     * Keys within the PREFS file. KEY_CONFIDENTIAL is only ever removed, never written.
     */
    private const val KEY_CONFIDENTIAL = "facet_confidential"
    private const val KEY_DEVICES = "facet_devices"
    private const val KEY_ORIGINS = "facet_origins"
    private const val KEY_PINNED = "facet_pinned"
    private const val KEY_THEMES = "facet_themes"
    private const val KEY_UNREAD = "facet_unread"

    /** A legacy key, removed whenever the facets are read. */
    private const val OLD_THEMES = "themes"

    private const val PREFS = "list_filter"

    /**
     * Goes through the application context, so every Context passed in reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reading has a side effect: the legacy key is removed with an asynchronous `apply`. Each
     * stored set is copied with `toSet`, because the set SharedPreferences returns must not be
     * kept or modified.
     */
    fun facets(context: Context): Facets = prefs(context).apply {
        if (contains(OLD_THEMES)) edit().remove(OLD_THEMES).apply()
    }.let {
        Facets(
            themes = it.getStringSet(KEY_THEMES, emptySet()).orEmpty().toSet(),
            origins = it.getStringSet(KEY_ORIGINS, emptySet()).orEmpty().toSet(),
            devices = it.getStringSet(KEY_DEVICES, emptySet()).orEmpty().toSet(),
            unread = it.getBoolean(KEY_UNREAD, false),
            pinned = it.getBoolean(KEY_PINNED, false),
        )
    }

    /**
     * Saves every facet each time, as fresh HashSet copies, so an empty set overwrites an earlier
     * choice instead of leaving it. `apply` updates memory at once and writes to disk later. The
     * Kind is not stored.
     */
    fun choose(context: Context, facets: Facets) {
        prefs(context).edit()
            .putStringSet(KEY_THEMES, HashSet(facets.themes))
            .putStringSet(KEY_ORIGINS, HashSet(facets.origins))
            .putStringSet(KEY_DEVICES, HashSet(facets.devices))
            .putBoolean(KEY_UNREAD, facets.unread)
            .putBoolean(KEY_PINNED, facets.pinned)
            // No longer written; cleared on every save.
            .remove(KEY_CONFIDENTIAL)
            .apply()
    }
}
