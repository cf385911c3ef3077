/*
 * Turns a changelog JSON body into a Page of releases, keeps what an Android phone should see, and
 * builds the date headings, kind groups and entry summary shown for them. parse yields releases
 * sorted newest first plus the advertised Android version, or null on any failure. forThisPhone
 * then drops foreign-platform items and any release left empty. parts and groups order a release's
 * items by kind, and unread compares the newest release date with the last one seen.
 */
package systems.belvivio.app.compte

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Presentation logic for the "Nouveaut\u00e9s" changelog: parsing the
 * changelog JSON and choosing what a phone should show.
 */
object WhatsNew {
    data class Item(val kind: String, val text: String, val platforms: List<String>)
    data class Release(
        val date: String,
        val title: String,
        val versions: String,
        val items: List<Item>,
        val versionMap: Map<String, String> = emptyMap(),
    )
    data class Page(val releases: List<Release>, val latestVersion: String?)
    data class Parts(val core: List<Item>, val platform: List<Item>)

    const val RELAY_FILE = "nouveautes.json"
    const val PLATFORM = "android"
    const val PATH = "/api/conclave/changelog"
    const val FIRST = 3
    val TITLE: String get() = L.t(R.string.whats_new_nouveautes_version)
    val NEW: String get() = L.t(R.string.main_activity_nouveau)
    val EMPTY: String get() = L.t(R.string.whats_new_rien_afficher_pour_instant)
    val UPDATE_AVAILABLE: String get() = L.t(R.string.update_available_quiet)

    /**
     * The list order sets both the sort order in parts and the group order in groups; labels are
     * looked up again on every read.
     */
    private val KINDS get() = listOf(
        "nouveau" to L.t(R.string.main_activity_nouveau),
        "ameliore" to L.t(R.string.whats_new_ameliore),
        "corrige" to L.t(R.string.whats_new_corrige),
    )
    /**
     * Indexed by month number minus one in day, so index 0 is January.
     */
    private val MONTHS get() = listOf(
        "janvier",
        L.t(R.string.whats_new_fevrier),
        "mars",
        "avril",
        "mai",
        "juin",
        "juillet",
        L.t(R.string.whats_new_aout),
        "septembre",
        "octobre",
        "novembre",
        L.t(R.string.whats_new_decembre),
    )

    /**
     * The set comparison also treats duplicates such as ["conclave","conclave"] as core, while
     * ["conclave","android"] is not core.
     */
    fun isCore(item: Item): Boolean =
        item.platforms.isEmpty() || item.platforms.toSet() == setOf("conclave")

    /** A row without platforms (or only "conclave") is core; other rows are
     * listed only when they name Android. Items are ordered by kind.
     */
    fun parts(release: Release): Parts {
        // Kinds not in KINDS get KINDS.size and sort last; sortedBy is stable, so items keep their
        // input order within a kind.
        val order = KINDS.mapIndexed { index, (kind) -> kind to index }.toMap()
        val sorted = release.items.sortedBy { order[it.kind] ?: KINDS.size }
        return Parts(
            sorted.filter(::isCore),
            sorted.filter { !isCore(it) && PLATFORM in it.platforms },
        )
    }

    /** Items grouped by kind in [KINDS] order, with translated labels; empty groups are left out. */
    fun groups(items: List<Item>): List<Pair<String, List<Item>>> =
        KINDS.map { (kind, label) -> label to items.filter { it.kind == kind } }
            .filter { it.second.isNotEmpty() }

    fun groups(release: Release): List<Pair<String, List<Item>>> = groups(release.items)

    /** Date lisible puis, si connue, version Android. */
    fun heading(release: Release): String {
        val date = day(release.date)
        val android = release.versionMap[PLATFORM]
        // day never returns null, so the date always appears; the version part is added only when
        // versionMap has an "android" entry.
        return listOfNotNull(date, android?.let { L.t(R.string.whats_new_version_2, it) }).joinToString(" · ")
    }

    /** En-tête technique : version, versionCode, commit, contexte. */
    fun details(
        version: String,
        code: Int,
        commit: String,
        day: String,
        android: String,
        model: String,
    ): String = "Conclave Android $version · versionCode $code · commit $commit · build $day · Android $android · $model"

    /** "2026-07-10" -> "10 juillet 2026" (the displayed date). */
    fun day(iso: String): String {
        // The regex is anchored only at the start, so "2026-07-10T08:00" still matches; text with
        // no match is returned unchanged.
        val (year, month, dayOfMonth) = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso)?.destructured ?: return iso
        // A month outside 01–12, for example "13", also returns the input unchanged.
        val name = MONTHS.getOrNull(month.toInt() - 1) ?: return iso
        val number = dayOfMonth.toInt()
        // "2026-07-01" becomes "1er juillet 2026"; toInt drops the leading zero.
        val suffix = if (number == 1) "er" else ""
        return "$number$suffix $name $year"
    }

    /**
     * Any exception, including a null or blank body or a root that is not an object, makes the
     * whole result null.
     */
    fun parse(body: String?): Page? = runCatching {
        val root = JsonParser.parseString(body ?: "").asJsonObject

        // Numbers and booleans come back as their string form; JSON null is not a primitive, so it
        // reads as null.
        fun text(value: JsonObject, key: String): String? =
            value.get(key)?.takeIf { it.isJsonPrimitive }?.asString

        // Missing or non-array values read as an empty array.
        fun array(value: JsonObject, key: String): JsonArray =
            value.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

        fun items(value: JsonArray): List<Item> =
            value.mapNotNull { element ->
                element.takeIf { it.isJsonObject }?.asJsonObject?.let { item ->
                    val itemText = text(item, "text")?.takeIf(String::isNotBlank) ?: return@let null
                    val platforms = array(item, "platforms").mapNotNull { platform ->
                        platform.takeIf { it.isJsonPrimitive }?.asString
                    }
                    Item(text(item, "kind").orEmpty(), itemText, platforms)
                }
            }
        val releases = array(root, "releases").mapNotNull { element ->
            val release = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // A release without a primitive date is skipped entirely.
            val date = text(release, "date") ?: return@mapNotNull null
            val versionsObject = release.get("versions")?.takeIf { it.isJsonObject }?.asJsonObject
            // Only version entries with a non-blank primitive value are kept, so {"android": ""}
            // yields an empty map.
            val versions = versionsObject
                ?.entrySet()
                ?.mapNotNull { (platform, version) ->
                    val visible = version.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
                    visible.takeIf(String::isNotBlank)?.let { platform to it }
                }
                ?.toMap().orEmpty()
            // Descending string order is chronological only for same-shaped ISO dates such as
            // "2026-07-10".
            Release(
                date,
                text(release, "title").orEmpty(),
                text(release, "versions_label").orEmpty(),
                items(array(release, "items")),
                versions,
            )
        }.sortedByDescending(Release::date)
        // The latest version comes from apps.android.version and stays null when any level is
        // missing.
        val apps = root.get("apps")?.takeIf { it.isJsonObject }?.asJsonObject
        val android = apps?.get(PLATFORM)?.takeIf { it.isJsonObject }?.asJsonObject
        Page(releases, android?.let { text(it, "version") })
    }.getOrNull()

    fun forThisPhone(page: Page): Page = page.copy(
        releases = page.releases.mapNotNull { release ->
            val items = release.items.filter { item ->
                isCore(item) || PLATFORM in item.platforms
            }
            release.takeIf { items.isNotEmpty() }?.copy(items = items)
        },
    )

    fun unread(page: Page?, seen: String?): Boolean {
        // Dates are compared as strings; with no page or no releases the result is false, and a
        // null seen counts as unread.
        val newest = page?.releases?.maxOfOrNull(Release::date) ?: return false
        return seen == null || newest > seen
    }

    fun entrySummary(installed: String, unread: Boolean, updateAvailable: Boolean = false): String = when {
        // An available update takes precedence over the unread marker.
        updateAvailable -> L.t(R.string.whats_new_version, UPDATE_AVAILABLE, installed)
        unread -> L.t(R.string.whats_new_version, NEW, installed)
        else -> L.t(R.string.whats_new_version_2, installed)
    }
}
