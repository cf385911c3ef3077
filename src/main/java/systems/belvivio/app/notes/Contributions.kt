/*
 * Parses a JSON list of contributions into entries, formats them for display, and hides the ones
 * the user has removed locally. Each local removal is a Gone record, which the codec writes as a
 * small JSON object. layer wires the codec, shown and applyGone into a PersistedChanges over a
 * store. The store keeps its text under one key of a private SharedPreferences file.
 */
package systems.belvivio.app.notes

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

object Contributions {
    /**
     * An entry counts as shared unless its base kind is "notes"; narrowing needs it to be mine,
     * shared and withdrawable.
     */
    data class Entry(val name: String, val baseId: String, val baseName: String, val baseKind: String, val at: String?, val delayed: Boolean, val dueAt: String?, val provenance: String, val byName: String?, val mine: Boolean, val canWithdraw: Boolean, val heard: List<String> = emptyList()) {
        val shared get() = baseKind != "notes"
        val canNarrow get() = mine && shared && canWithdraw
    }

    data class State(val entries: List<Entry>)

    // A contribution removed locally, identified by its base and name.
    data class Gone(val baseId: String, val name: String)

    data class Kept(val narrowed: Boolean)

    /**
     * Heard phrases come first, then an arrow: heard ["a", "b"] with name "x" gives "a, b → x".
     */
    fun title(e: Entry) = if (e.heard.isEmpty()) e.name else e.heard.joinToString(", ") + " \u2192 " + e.name

    fun parseKept(json: String) = Kept(JsonParser.parseString(json).asJsonObject.bool("narrowed"))

    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    // A missing, non-primitive or unreadable flag counts as false.
    private fun JsonObject.bool(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() } ?: false

    fun parse(json: String): State {
        // A missing or non-array "contributions" field gives an empty state.
        val arr = JsonParser.parseString(json).asJsonObject["contributions"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return State(emptyList())
        return State(arr.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Elements that are not objects, or that lack a base object, a name or a base id, are
            // dropped. Other fields fall back to defaults, such as kind "theme".
            val base = o["base"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            Entry(
                name = o.str("name") ?: return@mapNotNull null,
                baseId = base.str("id") ?: return@mapNotNull null,
                baseName = base.str("name").orEmpty(),
                baseKind = base.str("kind") ?: "theme",
                at = o.str("at"),
                delayed = o.str("state") == "delayed",
                dueAt = o.str("due_at"),
                provenance = o.str("provenance") ?: "Appris d'une correction",
                byName = o.str("by_name"),
                mine = o.bool("mine"),
                canWithdraw = o.bool("can_withdraw"),
                heard = o["heard"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { it.takeIf { h -> h.isJsonPrimitive }?.asString?.trim()?.takeIf { s -> s.isNotEmpty() } }
                    .orEmpty(),
            )
        })
    }

    // Private notes get a fixed label; shared bases show their own name.
    fun where(e: Entry): String = when {
        e.baseKind == "notes" -> L.t(R.string.contributions_mes_notes)
        else -> e.baseName
    }

    // Where, provenance and, for someone else's contribution, who added it, on one line.
    fun detail(e: Entry): String {
        // The author is named only on other people's entries; a null here is left out by
        // listOfNotNull.
        val who = if (e.mine) null else e.byName?.let { L.t(R.string.contributions_par, it) }
        return listOfNotNull(where(e), e.provenance, who).joinToString(" \u00b7 ")
    }

    /**
     * A Gone has the key "contribution:", then the base id, then ":" and the name.
     */
    fun key(g: Gone) = "contribution:${g.baseId}:${g.name}"

    /**
     * True once no entry matches the removal, so it is already reflected in the state.
     */
    fun shown(s: State, g: Gone) = s.entries.none { it.baseId == g.baseId && it.name == g.name }

    /**
     * Removes every entry with the same base id and name, duplicates included.
     */
    fun applyGone(s: State, g: Gone) = s.copy(entries = s.entries.filterNot { it.baseId == g.baseId && it.name == g.name })

    val codec = object : PersistedChanges.Codec<Gone> {
        override fun encode(c: Gone) = JsonObject().apply {
            addProperty("base", c.baseId)
            addProperty("name", c.name)
        }.toString()
        // Unparsable text or a missing field decodes to null rather than throwing.
        override fun decode(text: String) = runCatching {
            val obj = JsonParser.parseString(text).asJsonObject
            Gone(obj["base"].asString, obj["name"].asString)
        }.getOrNull()
    }

    fun layer(store: PersistedChanges.Store) = PersistedChanges(store, codec, ::shown, ::applyGone)

    fun store(ctx: Context) = object : PersistedChanges.Store {
        private val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        override fun read() = prefs.getString("contributions", null)
        override fun write(text: String?) {
            val editor = prefs.edit()
            // A null text deletes the key instead of storing an empty value.
            if (text == null) editor.remove("contributions") else editor.putString("contributions", text)
            editor.apply()
        }
    }
}
