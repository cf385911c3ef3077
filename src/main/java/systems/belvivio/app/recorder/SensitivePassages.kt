/*
 * Turns server JSON into sensitive-passage views, settings and card-row counts, and builds the
 * JSON bodies sent back to change the setting. Spans parsed by parseView or parsePlain go to
 * withState, which adds strike ranges and dismissed ids, and then to open, which filters them by
 * the kinds that resolve takes from a Setting and the theme keys that themeKeys collects. Every
 * overlap test goes through Redactions.hits. KINDS gives one fixed order that parsing, settingBody
 * and kind all sort or rank by.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Flagged sensitive spans of a recording.
 *
 * `parseView` drops a sealed view's spans outright, so nothing can render them.
 *
 * The decrypted blob is treated as raw JSON and parsed defensively: a span with a
 * blank id or a range that does not end after its start is skipped; kinds outside
 * the known five are dropped.
 */
object SensitivePassages {

    /** The five known span kinds; their order is the priority [kind] reads. */
    val KINDS = listOf("health", "money", "private", "conflict", "aside")

    /** API path of the sensitive-passages setting. */
    const val SETTING_PATH = "/api/conclave/sensitive-passages"

    /** One flagged span, from [start] to [end]. */
    data class Passage(
        val id: String,
        val start: Double,
        val end: Double,
        val kinds: List<String>,
        val struck: Boolean = false,
        val dismissed: Boolean = false,
    ) {
        /**
         * Built anew on each read, so covers can pass a span to Redactions.hits as a one-element
         * range list.
         */
        val range: Redactions.Range get() = Redactions.Range(null, start, end)
    }

    /**
     * The decrypted view of a session's flags. [sealed] = nothing revealed;
     * [passages] are sorted, with [dismissed] applied.
     */
    data class View(
        val sealed: Boolean,
        val passages: List<Passage>,
        val dismissed: Set<String>,
        val at: String?,
        val blob: JsonObject? = null,
    )

    /** The sensitive-passages setting: default on/off, kinds, and per-theme overrides. */
    data class Setting(
        val on: Boolean = true,
        val kinds: List<String> = KINDS,
        val themes: Map<String, Boolean> = emptyMap(),
    )

    /** A theme of the catalogue; [parent] names its parent theme by id or label. */
    data class Theme(val id: String, val label: String, val parent: String?)

    /** The sensitive-passages summary of a card row. */
    data class Row(val count: Int, val sealed: Boolean, val at: String?, val dismissed: Int?, val open: Int? = null)

    /** Three-state per-theme override: DEFAULT inherits. */
    enum class ThemeChoice { DEFAULT, ON, OFF }

    /**
     * Returns null when the key is missing or its value is not a numeric primitive, so callers
     * fall back with ?: or return.
     */
    private fun JsonObject.num(k: String): Double? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
    /**
     * Accepts any primitive, so a number or boolean comes back in its string form rather than
     * null.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * Only a real JSON boolean counts; a string such as "true" gives null.
     */
    private fun JsonObject.bool(k: String): Boolean? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

    /** A JSON array of strings, filtered to plain string entries (malformed skipped). */
    private fun JsonElement?.strings(): List<String> {
        // A null element or a non-array value gives an empty list rather than an error.
        val arr = takeIf { it != null && it.isJsonArray }?.asJsonArray ?: return emptyList()
        // Primitives of any type are kept as strings; JSON null, objects and nested arrays are
        // dropped.
        return arr.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
    }

    /** A JSON array of span objects, normalised + sorted by start (malformed skipped). */
    private fun JsonObject.passages(): List<Passage> =
        (takeIf { it.get("passages") != null && it.get("passages").isJsonArray }
            ?.get("passages")?.asJsonArray
            ?.mapNotNull { parsePassage(it) }
            .orEmpty())
            .sortedBy { it.start }

    /**
     * Returns null unless the element is an object with a non-blank id and numeric start and end,
     * so passages() can skip it through mapNotNull.
     */
    private fun parsePassage(el: JsonElement): Passage? {
        if (!el.isJsonObject) return null
        val o = el.asJsonObject
        // Because str accepts any primitive, a numeric id such as 7 is kept as "7".
        val id = o.str("id")?.takeIf { it.isNotBlank() } ?: return null
        val start = o.num("start") ?: return null
        val end = o.num("end") ?: return null
        // Spans of zero or negative length are rejected; for example, start 4.0 with end 4.0 is
        // dropped.
        if (!(end > start)) return null
        // Unknown kinds are removed, so a span flagged only with unknown kinds ends up with no
        // kinds and open keeps it under any facet.
        val kinds = o.get("kinds").strings().filter { it in KINDS }
        // A missing or non-boolean struck or dismissed flag counts as false.
        return Passage(id, start, end, kinds, o.bool("struck") == true, o.bool("dismissed") == true)
    }

    /** Parses a view body; when sealed, the spans are dropped. */
    fun parseView(body: String): View {
        // A body that is not a JSON object throws here instead of giving an empty view.
        val o = JsonParser.parseString(body).asJsonObject
        val dismissed = o.get("dismissed").strings().toSet()
        // Only a literal true seals the view; a missing or string value leaves it unsealed.
        val sealed = o.bool("sealed") == true
        // The blob is kept whether or not the view is sealed.
        val blob = o.get("blob")?.takeIf { it.isJsonObject }?.asJsonObject
        // A sealed view still returns its dismissed ids, at and blob, with an empty span list.
        val spans = if (sealed) emptyList()
        else o.passages().map { if (it.id in dismissed) it.copy(dismissed = true) else it }
        return View(sealed, spans, dismissed, o.str("at"), blob)
    }

    /** A revealed (plain JSON) flag blob → spans. */
    fun parsePlain(plain: String): List<Passage> =
        JsonParser.parseString(plain).asJsonObject.passages()

    /** Marks spans hit by any of [ranges] as struck and those in [dismissed] as dismissed. */
    fun withState(
        passages: List<Passage>,
        dismissed: Set<String>,
        ranges: List<Redactions.Range>,
    ): List<Passage> = passages.map { p ->
        p.copy(struck = p.struck || struck(p, ranges), dismissed = p.dismissed || p.id in dismissed)
    }

    /** Is [p] hit by any of [ranges]? */
    fun struck(p: Passage, ranges: List<Redactions.Range>): Boolean =
        Redactions.hits(p.start, p.end, ranges)

    /**
     * The open spans: not struck, not dismissed, and kept by the active kind facet.
     * An unclassified span (no kinds) survives any facet — nothing to filter it by.
     */
    fun open(passages: List<Passage>, kinds: List<String>): List<Passage> =
        passages.filter { p ->
            !p.struck && !p.dismissed &&
                (p.kinds.isEmpty() || p.kinds.any { it in kinds })
        }

    /** Does span [p] overlap the window from [start] to [end]? */
    fun covers(p: Passage, start: Double, end: Double): Boolean =
        Redactions.hits(start, end, listOf(p.range))

    /** The indices of the [bounds] (start, end) that [p] covers. */
    fun lines(p: Passage, bounds: List<Pair<Double, Double>>): List<Int> =
        bounds.indices.filter { covers(p, bounds[it].first, bounds[it].second) }

    /** The span's primary kind — the first of [KINDS] it carries. */
    fun kind(p: Passage): String? = KINDS.firstOrNull { it in p.kinds }

    /** Parses the `setting` object of [body]; missing or not an object → default. */
    fun parseSetting(body: String): Setting {
        // A missing or non-object setting gives the default Setting, which is on with all five
        // kinds and no theme overrides.
        val s = JsonParser.parseString(body).asJsonObject
            .get("setting")?.takeIf { it.isJsonObject }?.asJsonObject ?: return Setting()
        return Setting(
            on = s.bool("on") ?: true,
            kinds = if (s.has("kinds")) KINDS.filter { it in s.get("kinds").strings() } else KINDS,
            themes = s.get("themes")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                ?.mapNotNull { (k, v) -> if (v.isJsonPrimitive && v.asJsonPrimitive.isBoolean) k to v.asBoolean else null }
                ?.toMap().orEmpty(),
        )
    }

    /** Reads the `sensitive_passages` summary of a card row, or null when absent. */
    fun parseRow(o: JsonObject): Row? {
        // Returns null when the row has no object under sensitive_passages, and toReview reads
        // that null as 0.
        val s = o.get("sensitive_passages")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return Row(
            count = s.num("count")?.toInt() ?: 0,
            sealed = s.bool("sealed") == true,
            at = s.str("at"),
            dismissed = s.num("dismissed")?.toInt(),
            open = s.num("open")?.toInt(),
        )
    }

    /**
     * The spans still to review: the row's `open` when present, else
     * count − dismissed; never below zero.
     */
    fun toReview(row: Row?): Int = when {
        // For example, with open missing, count 5 and dismissed 7, the result is -2, which is
        // raised to 0. With open 3, the answer is 3 whatever count says.
        row == null -> 0
        else -> (row.open ?: (row.count - (row.dismissed ?: 0))).coerceAtLeast(0)
    }

    /** The review pill text; `null` = no pill (nothing left to review). */
    fun reviewPill(n: Int): String? =
        if (n <= 0) null else L.plural(R.plurals.sensitive_review_pill, n, n)

    /** The card-header pill, shown only where the theme is shared; null ⇒ no pill. */
    fun cardPill(n: Int, sharedTheme: Boolean): String? =
        if (!sharedTheme) null else reviewPill(n)

    /** An `{on,kinds}` body; null arguments are left out. */
    fun settingBody(on: Boolean? = null, kinds: List<String>? = null): JsonObject =
        JsonObject().apply {
            if (on != null) addProperty("on", on)
            // kinds are filtered and ordered by KINDS. An empty list still sends an empty array,
            // which differs from leaving the key out.
            if (kinds != null) add("kinds", JsonArray().apply { KINDS.filter { it in kinds }.forEach { add(it) } })
        }

    /** A single-theme body. [choice] three-state: DEFAULT sends a null `on`, ON/OFF set it. */
    fun themeBody(theme: String, choice: ThemeChoice): JsonObject = JsonObject().apply {
        addProperty("theme", theme)
        when (choice) {
            // DEFAULT sends an explicit JSON null for on rather than leaving the key out.
            ThemeChoice.DEFAULT -> add("on", JsonNull.INSTANCE)
            ThemeChoice.ON -> addProperty("on", true)
            ThemeChoice.OFF -> addProperty("on", false)
        }
    }

    /** The [ThemeChoice] that [s] holds for [theme]. */
    fun themeChoice(s: Setting, theme: String): ThemeChoice = when (s.themes[theme]) {
        true -> ThemeChoice.ON
        false -> ThemeChoice.OFF
        null -> ThemeChoice.DEFAULT
    }

    /**
     * Each project key followed by the id and label of its theme and of that theme's
     * ancestors, de-duplicated and cycle-guarded. Themes are found by id, else by label.
     */
    fun themeKeys(projects: Collection<String>, catalogue: List<Theme>): Set<String> {
        // An id match anywhere in the catalogue wins over an earlier label match.
        fun find(s: String): Theme? =
            catalogue.firstOrNull { it.id == s } ?: catalogue.firstOrNull { it.label == s }
        // The linked set keeps insertion order, so each project key comes before its theme chain,
        // and a key seen for an earlier project is not repeated.
        val out = linkedSetOf<String>()
        projects.forEach { p ->
            out += p
            var node: Theme? = find(p)
            // The guard is reset for each project, so one project's chain does not cut short
            // another's.
            val guard = hashSetOf<String>()
            // If A's parent is B and B's parent is A, starting from A adds A and B and then stops
            // when A comes round again. An unknown parent also ends the chain.
            while (node != null && node.id !in guard) {
                guard += node.id
                out += node.id
                out += node.label
                node = node.parent?.let { find(it) }
            }
        }
        return out
    }

    /**
     * Any theme override that is on turns hiding on; with no override for [themes]
     * the default [Setting.on] applies. Hiding is off when no kinds are selected.
     * Returns (shouldHide, kinds).
     */
    fun resolve(s: Setting, themes: Collection<String>): Pair<Boolean, List<String>> {
        // Keys with no override are ignored. For example, overrides [false, true] turn hiding on,
        // while [false] alone turns it off even when s.on is true.
        val chain = themes.mapNotNull { s.themes[it] }
        val on = if (chain.isNotEmpty()) chain.any { it } else s.on
        // The kinds are returned even when hiding is off.
        return (on && s.kinds.isNotEmpty()) to s.kinds
    }

    /**
     * Any kind outside the five known ones falls back to the section title string.
     */
    fun label(kind: String): String = when (kind) {
        "health" -> L.t(R.string.sensitive_kind_health)
        "money" -> L.t(R.string.sensitive_kind_money)
        "private" -> L.t(R.string.sensitive_kind_private)
        "conflict" -> L.t(R.string.sensitive_kind_conflict)
        "aside" -> L.t(R.string.sensitive_kind_aside)
        else -> L.t(R.string.sensitive_passages_title)
    }
}
