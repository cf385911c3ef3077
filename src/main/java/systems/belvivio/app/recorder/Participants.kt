/*
 * Brings participant names into one cleaned form however they arrive: typed text, saved manifest
 * rows, the glossary response or the intranet's recordings list. Every path ends in normalize, so
 * limits and de-duplication match everywhere. body builds the outgoing request. The parsers never
 * throw on bad JSON. Instead they return null, an empty list or an empty map, so callers need no
 * error handling.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Participants is the recording-participants data model: a normalized list of
 * names and the request body the intranet takes (`{"participants": [...]}`).
 */
object Participants {

    /** Manifest key holding the participant list. */
    const val KEY = "participants"

    /** Manifest key flagging a save the intranet hasn't acknowledged yet. */
    const val PENDING_KEY = "participants_pending"

    /**
     * Normalize raw input: trims each name, collapses whitespace runs to one
     * space, cuts it to 80 characters, drops empties, de-duplicates
     * case-insensitively and keeps at most 40 names. Order is preserved.
     */
    fun normalize(names: Iterable<String>): List<String> {
        // Holds the lowercased form of each kept name, so "Ana" and "ana" collide and the first
        // spelling seen is the one kept.
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (name in names) {
            // Example: "  Mary   Ann\tLee " becomes "Mary Ann Lee". The 80-character cut runs
            // after collapsing, so it counts the collapsed text.
            val one = name.trim().replace(Regex("\\s+"), " ").take(80)
            if (one.isEmpty()) continue
            // add returns false for a name already seen, so a duplicate is skipped without using
            // one of the 40 slots.
            if (!seen.add(one.lowercase())) continue
            out.add(one)
            // Stops once 40 names are kept; later input is ignored even when it is distinct.
            if (out.size == 40) break
        }
        return out
    }

    /** Split free text on commas, semicolons and newlines, then [normalize]. */
    fun split(text: String): List<String> = normalize(text.split(',', ';', '\n'))

    /**
     * Normalizes again, so body always sends a cleaned list even when given raw names.
     */
    fun toJson(names: List<String>): JsonArray = JsonArray().apply { normalize(names).forEach { add(it) } }

    /** The intranet's request body: `{"participants": [...]}`. */
    fun body(names: List<String>): String = JsonObject().apply { add(KEY, toJson(names)) }.toString()

    /**
     * Parse a JSON array of names. Null when the element is absent or not an
     * array; non-primitive elements are dropped.
     */
    fun fromJson(el: JsonElement?): List<String>? {
        // Returns null rather than an empty list so callers can tell "no list" from "empty list";
        // remote(rows) skips a row only on null.
        if (el == null || !el.isJsonArray) return null
        // asString turns number and boolean primitives into text, so 42 becomes "42"; JSON null is
        // not a primitive and is dropped.
        return normalize(
            el.asJsonArray.mapNotNull { e ->
                if (e.isJsonPrimitive) e.asString else null
            },
        )
    }

    /** The names saved in a manifest row; empty when there are none. */
    fun of(manifest: JsonObject): List<String> = fromJson(manifest.get(KEY)) ?: emptyList()

    /** Whether [manifest] holds a queued save the intranet hasn't acknowledged yet. */
    fun pending(manifest: JsonObject): Boolean =
        manifest.get(PENDING_KEY)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * Parse the glossary's people list. Accepts `people` at the top level or
     * inside a `glossary` object; entries may be plain strings or objects with
     * a `name`. Malformed input yields an empty list.
     */
    fun parsePeople(body: String): List<String> {
        // runCatching turns a parse error into null, which then falls into the empty-list return.
        val root = runCatching { JsonParser.parseString(body) }.getOrNull()
        if (root == null || !root.isJsonObject) return emptyList()
        val obj = root.asJsonObject
        // A glossary key holding a non-object falls back to reading people from the top level.
        val holder = obj["glossary"]?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
        val people = holder["people"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return normalize(
            people.mapNotNull { el ->
                when {
                    el.isJsonPrimitive -> el.asString
                    // Object entries whose name is missing or not a primitive map to null and are
                    // dropped.
                    el.isJsonObject -> el.asJsonObject["name"]?.takeIf { it.isJsonPrimitive }?.asString
                    else -> null
                }
            },
        )
    }

    /**
     * Parse the intranet's `/api/audio/recordings` body into participant
     * lists keyed by [sessionKey]. Accepted shapes: an object with a
     * `recordings` array, or a bare array of row objects. Malformed JSON or
     * any other shape yields an empty map.
     */
    fun remote(body: String): Map<String, List<String>> {
        val root = runCatching { JsonParser.parseString(body) }.getOrNull() ?: return emptyMap()
        val recordings = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject -> root.asJsonObject["recordings"]?.takeIf { it.isJsonArray }
                ?.asJsonArray ?: return emptyMap()
            else -> return emptyMap()
        }
        val rows = ArrayList<JsonObject>()
        // Non-object array elements are skipped silently.
        for (el in recordings) if (el.isJsonObject) rows.add(el.asJsonObject)
        return remote(rows)
    }

    /**
     * [remote], from rows already extracted. Rows without a participants
     * array or without a device serial and session id are skipped.
     */
    fun remote(rows: List<JsonObject>): Map<String, List<String>> {
        val out = HashMap<String, List<String>>()
        for (row in rows) {
            // A row with an empty participants array is still recorded, as an empty list.
            val names = fromJson(row.get(KEY)) ?: continue
            val meta = row.get("source_meta")?.takeIf { it.isJsonObject }?.asJsonObject
            // Prefer source_meta, then fall back to the row's top-level keys.
            val sn = remoteStr(meta, "device_sn") ?: remoteStr(row, "device_sn") ?: continue
            val sid = remoteStr(meta, "session_id") ?: remoteStr(row, "session_id") ?: continue
            // A later row with the same key overwrites an earlier one.
            out[sessionKey(sn, sid)] = names
        }
        return out
    }

    /**
     * Returns null for a missing key, a JSON null or an object or array value.
     */
    private fun remoteStr(obj: JsonObject?, key: String): String? =
        obj?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
