/*
 * Holds process-wide caches for recordings: case tags, theme lists, key bytes, stored rows and
 * author rows. merge rewrites a listing body from these caches. It marks sealed rows, keeps author
 * rows, and fills each row's projects array. The interceptor then adds the cached case tag to
 * outgoing recording requests. clear zeroes the key bytes before dropping them.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor

object CaseTags {
    private val tags = ConcurrentHashMap<String, String>()
    private val themes = ConcurrentHashMap<String, List<String>>()
    private val xKeys = ConcurrentHashMap<String, ByteArray>()
    private val pqSeeds = ConcurrentHashMap<String, ByteArray>()
    private val rows = ConcurrentHashMap<String, JsonObject>()
    private val authorRows = ConcurrentHashMap<String, JsonObject>()
    private val sealed = ConcurrentHashMap.newKeySet<String>()
    @Volatile var sealedTagger: ((String, List<String>, List<String>) -> String?)? = null

    fun markSealed(recording: String) {
        sealed.add(recording)
    }

    fun isSealed(recording: String): Boolean = recording in sealed

    fun tag(recording: String): String? = tags[recording]

    fun putTags(map: Map<String, String>) {
        tags.putAll(map)
    }

    fun themesOf(recording: String): List<String> = themes[recording] ?: emptyList()

    fun putThemes(
        recording: String,
        list: List<String>,
    ) {
        // Duplicates are removed and first-seen order is kept, so [a, b, a] is stored as [a, b].
        themes[recording] = list.distinct()
    }

    /**
     * Stores copies of the key bytes, so a caller that wipes its Keys afterwards leaves the held
     * bytes intact. The x25519 key is indexed by kid and the seed by pqKid.
     */
    fun holdRecordingKey(k: ThemeKeys.Keys) {
        xKeys[k.kid] = k.x25519.copyOf()
        pqSeeds[k.pqKid] = k.pqSeed.copyOf()
    }

    /**
     * Returns a fresh copy each time, so the caller may zero it without damaging the cache.
     */
    fun recordingKey(kid: String): ByteArray? = xKeys[kid]?.copyOf()

    fun pqSeed(kid: String): ByteArray? = pqSeeds[kid]?.copyOf()

    fun putRows(list: List<JsonObject>) {
        // Rows without a primitive id are skipped, and a later row with the same id replaces the
        // earlier one.
        for (row in list) row.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.let { rows[it] = row }
    }

    fun authorRows(): List<JsonObject> = authorRows.values.toList()

    fun clear() {
        tags.clear()
        themes.clear()
        rows.clear()
        authorRows.clear()
        // Key bytes are overwritten with zeros before the maps drop them.
        xKeys.values.forEach { it.fill(0) }
        xKeys.clear()
        pqSeeds.values.forEach { it.fill(0) }
        pqSeeds.clear()
    }

    fun merge(
        body: String,
        firstPage: Boolean,
    ): String =
        try {
            // A parse failure or any other error lands in the catch below, which returns the body
            // unchanged.
            val el = JsonParser.parseString(body)
            val arr: JsonArray? =
                when {
                    el.isJsonArray -> el.asJsonArray
                    // For an object, the first of recordings, items or data that holds an array is
                    // used, as in {"items":[...]}.
                    el.isJsonObject ->
                        listOf("recordings", "items", "data")
                            .firstNotNullOfOrNull { k ->
                                el.asJsonObject.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
                            }
                    else -> null
                }
            if (arr == null) {
                body
            } else {
                val seen = HashSet<String>()
                for (e in arr) {
                    if (!e.isJsonObject) continue
                    val o = e.asJsonObject
                    val id = o.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                    seen.add(id)
                    if (sealedRow(o)) sealed.add(id)
                    noteAuthorRow(id, o)
                    showThemes(id, o)
                }
                // On the first page, stored rows missing from the response are appended.
                if (firstPage) {
                    for ((id, stored) in rows) {
                        // Stored rows are deep-copied, so adding projects does not alter the
                        // cache.
                        if (id !in seen) arr.add(showThemes(id, stored.deepCopy()))
                    }
                }
                // Rows were changed in place inside el, so serializing el carries every edit,
                // including the nested array of the object form.
                el.toString()
            }
        } catch (_: Throwable) {
            body
        }

    // Keeps a copy of rows that carry a proposal or legacy themes; drops the rest.
    private fun noteAuthorRow(
        id: String,
        r: JsonObject,
    ) {
        // A row is live if proposal is boolean true or if either legacy list is non-empty.
        val live =
            r.get("proposal")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true ||
                ThemeAccess.legacyOf(r, "legacy_projects").isNotEmpty() ||
                ThemeAccess.legacyOf(r, "legacy_projects_member").isNotEmpty()
        if (live) authorRows[id] = r.deepCopy() else authorRows.remove(id)
    }

    private fun sealedRow(r: JsonObject): Boolean =
        r.has("cases") || r.has("rkey") || r.has("legacy_projects") ||
            r.has("proposal") || r.has("legacy_projects_member")

    private fun showThemes(
        id: String,
        r: JsonObject,
    ): JsonObject {
        val sealedRow = sealedRow(r)
        val stored = themes[id]
        // A row with no stored themes and none of the sealed fields is returned untouched.
        if (stored == null && !sealedRow) return r
        val host = ThemeAccess.legacyOf(r, "legacy_projects")
        val guest = ThemeAccess.legacyOf(r, "legacy_projects_member")
        // When cases is present, the row's own projects are ignored.
        val costume = if (r.has("cases")) emptyList() else ThemeAccess.legacyOf(r, "projects")
        // With stored [a], host [b, a] and costume [c], the result is [a, b, c].
        val names = (stored.orEmpty() + host + guest + costume).distinct()
        r.add("projects", JsonArray().apply { names.forEach { add(it) } })
        return r
    }

    /**
     * For /api/member/recordings/abc123/audio this captures abc123.
     */
    private val PATH = Regex("""^/api/[a-z]+/recordings/([A-Za-z0-9_.-]+)(/.*)?$""")

    val interceptor: Interceptor =
        Interceptor { chain ->
            val req = chain.request()
            // The literal segment by-case is not treated as a recording id.
            val id = PATH.find(req.url.encodedPath)?.groupValues?.get(1)?.takeIf { it != "by-case" }
            val c = id?.let(tags::get)
            // A header the caller already set is never replaced.
            if (c != null && req.header("X-Conclave-Case") == null) {
                chain.proceed(req.newBuilder().header("X-Conclave-Case", c).build())
            } else {
                chain.proceed(req)
            }
        }
}
