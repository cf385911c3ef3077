/*
 * Reads paged recording responses and drives the fetch loop across them. `parse` turns a body into
 * a `Page`. `end` classifies whether more may follow, and `after` builds the next query from a
 * cursor or an offset. `all` repeats fetch, parse, dedupe and `after` until the chain ends, a page
 * brings nothing new, or the page cap is hit. `merge` and `searchCut` work on results afterwards,
 * and nothing keeps state between calls.
 */
package systems.belvivio.app.recordings

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder

/**
 * Pure paging: how one page is read, and how further pages come to be fetched.
 */
object Pages {
    /** First page. */
    const val FIRST = 40

    /** Default page size for [all]. */
    const val PAGE = 200

    /** Cap on how many pages one sweep will read before settling for what it has. */
    private const val MAX_PAGES = 200

    const val SEARCH_LIMIT = 1000

    /** Result count at which [searchCut] assumes a search was cut when the body does not say. */
    const val OLD_SEARCH_LIMIT = 100

    const val OLDER = 100

    /** One parsed page: its rows and the paging signals the server sent. */
    data class Page(
        val rows: List<JsonObject>,
        val next: String? = null,
        val more: Boolean? = null,
        val total: Int? = null,
        val mine: Int? = null,
        val now: String? = null,
    )

    /** A non-negative integer, or null when absent, not a number or not readable as an int. */
    private fun int(e: JsonElement?): Int? = if (e == null || !e.isJsonPrimitive || !e.asJsonPrimitive.isNumber) null else runCatching { e.asInt }.getOrNull()?.takeIf { it >= 0 }

    /** The rows and paging signals from one response body. Throws when no recordings array is found. */
    fun parse(body: String): Page {
        val root = JsonParser.parseString(body)
        // A bare top-level array carries no paging signals, so `end` can only judge it by page
        // length.
        if (root.isJsonArray) return Page(root.asJsonArray.mapNotNull(::row))
        val obj = root.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("missing recordings array")
        // Keys are tried in order and the first one holding an array wins, e.g. a non-array
        // "recordings" beside an array "items" gives the items.
        val rows = listOf("recordings", "items", "data").firstNotNullOfOrNull { obj.get(it)?.takeIf(JsonElement::isJsonArray)?.asJsonArray }
            ?: throw IllegalArgumentException("missing recordings array")
        return Page(
            rows = rows.mapNotNull(::row),
            next = obj.get("next")?.takeIf(JsonElement::isJsonPrimitive)?.asString?.ifBlank { null },
            more = obj.get("more")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean,
            total = int(obj.get("total")),
            mine = obj.get("totals")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { int(it.get("mine")) },
            now = obj.get("now")?.takeIf(JsonElement::isJsonPrimitive)?.asString?.ifBlank { null },
        )
    }

    /** Only objects count as rows. */
    private fun row(e: JsonElement): JsonObject? = e.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /** Query for the first page. */
    fun first(limit: Int): String = "limit=$limit"

    /**
     * UNKNOWN means a full page with no signal; `after` stops on it like LAST, but `all` does not
     * report the result as whole.
     */
    enum class End { MORE, LAST, UNKNOWN }

    /** Whether the chain may continue. `more:true` continues even without `next` unless the page
     *  is empty; with no signal at all, only a short page marks the end. */
    fun end(page: Page, limit: Int): End = when {
        page.next != null -> End.MORE
        page.more == true -> if (page.rows.isEmpty()) End.LAST else End.MORE
        // A `total` alone ends the chain even when the page is full.
        page.more == false || page.total != null -> End.LAST
        else -> if (page.rows.size < limit) End.LAST else End.UNKNOWN
    }

    /**
     * `read` counts every row fetched so far, duplicates included, and becomes the offset.
     * Example: two pages of 200 with `more:true` and no `next` give "limit=200&offset=400".
     */
    fun after(page: Page, read: Int, limit: Int): String? = when (end(page, limit)) {
        End.MORE -> {
            // Prefer the cursor the server handed back; fall back to an offset otherwise.
            page.next?.let { "limit=$limit&before=${URLEncoder.encode(it, "UTF-8")}" }
                ?: "limit=$limit&offset=$read"
        }
        End.LAST, End.UNKNOWN -> null
    }

    /** `whole` is true only when the last page read marked the end of the chain; `mine` is the
     *  last value the server declared. */
    data class All(val rows: List<JsonObject>, val whole: Boolean, val mine: Int? = null)

    /** Read every page the chain will give, up to [MAX_PAGES]. Rows are deduplicated by id, and a
     *  page that adds no new row stops the sweep. */
    fun all(limit: Int = PAGE, fetch: (String) -> String): All {
        val rows = ArrayList<JsonObject>()
        val seen = HashSet<String>()
        var query: String? = first(limit)
        var end = End.UNKNOWN
        var read = 0
        var mine: Int? = null
        var pages = 0
        /**
         * The postfix increment checks the count before bumping it, so at most MAX_PAGES fetches
         * happen.
         */
        while (query != null && pages++ < MAX_PAGES) {
            val page = parse(fetch(query))
            // Keeps the last value a page declared; pages without it leave the earlier value.
            page.mine?.let { mine = it }
            read += page.rows.size
            var fresh = 0
            for (row in page.rows) {
                val id = id(row)
                // Rows without an id are always kept but never count as fresh, so a MORE page
                // holding only such rows still stops the sweep.
                if (id == null) rows.add(row) else if (seen.add(id)) {
                    rows.add(row)
                    fresh++
                }
            }
            end = end(page, limit)
            // Stops a server that keeps repeating the same rows; the result is then reported as
            // not whole.
            if (end == End.MORE && fresh == 0) {
                end = End.UNKNOWN
                break
            }
            query = after(page, read, limit)
        }
        /**
         * Running out of pages leaves `end` at MORE, so a capped sweep is not whole.
         */
        return All(rows, end == End.LAST, mine)
    }

    /**
     * The first non-blank primitive among the keys wins; numeric ids are read as strings.
     */
    private fun id(row: JsonObject): String? = listOf("id", "recording_id", "uuid").firstNotNullOfOrNull { key ->
        row.get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.takeIf(String::isNotBlank)
    }

    /**
     * Merge a fresh answer into what is already shown. Unless the fresh answer is whole, old rows
     * after the last one it also contains are kept behind it, minus any it already holds.
     */
    fun <T> merge(
        old: List<T>,
        verified: List<T>,
        whole: Boolean,
        id: (T) -> String,
    ): List<T> {
        if (whole || old.isEmpty()) return verified
        val fresh = verified.mapTo(HashSet()) { id(it) }
        // Example: old [a,b,c,d], verified [x,b]. The last old row also in verified is b at index
        // 1, so c and d are kept, giving [x,b,c,d]. With no overlap, `last` is -1 and every old
        // row not in verified is kept.
        val last = old.indexOfLast { id(it) in fresh }
        return verified + old.drop(last + 1).filter { id(it) !in fresh }
    }

    /**
     * Whether a search was cut off: the body's `more` flag when it carries one, otherwise whether
     * the result count reached [OLD_SEARCH_LIMIT].
     */
    fun searchCut(body: JsonObject, results: Int): Boolean =
        body.get("more")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
            ?: (results >= OLD_SEARCH_LIMIT)
}
