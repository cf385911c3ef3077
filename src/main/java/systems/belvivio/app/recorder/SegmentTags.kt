/*
 * Manages free-form tags attached to time ranges of a recording. It normalizes and compares
 * labels, adds and removes tags on annotations, and computes the tags per line and how often each
 * is used. It also converts annotations, the server view and the suggestion library to and from
 * Gson JSON. Every edit is pure: it takes an annotation list and returns a new one, so the caller
 * owns the state. Labels are always compared through key(), so differences of case or accents
 * never count as distinct tags, and overlap tests are always delegated to Redactions.hits.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Normalizer
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/** Étiquettes libres posées sur des plages de temps. Une annotation porte un
 *  id, un intervalle et ses tags (au plus 8) ; retirer son dernier tag la fait
 *  disparaître. Labels de 1 à 40 caractères, sans crochets. */
object SegmentTags {
    /**
     * The id is null for annotations created by add, and json then omits the "id" key.
     */
    data class Annotation(val id: String?, val start: Double, val end: Double, val tags: List<String>)
    /** Propositions de tags : défauts, tags personnels, puis tags des thèmes. */
    data class Library(
        val defaults: List<String>, val mine: List<String>, val themes: List<ThemeTags>,
    ) {
        /** Tous les tags proposables, dédoublonnés (défauts, mine, puis thèmes). */
        fun all(): List<String> = distinct(defaults + mine + themes.flatMap { it.tags })
    }

    data class ThemeTags(
        val id: String, val label: String?,
        val tags: List<String>, val removable: Set<String>,
    )

    data class View(
        val sealed: Boolean, val canEdit: Boolean, val annotations: List<Annotation>,
        val blob: JsonObject? = null, val readers: List<Redactions.Reader> = emptyList(),
        val unknownReaders: List<String> = emptyList(), val stale: Boolean = false,
    )

    const val LABEL_MAX = 40
    /**
     * Only add enforces this cap; parseList accepts any number of tags per entry.
     */
    const val PER_LINE = 8

    /** Suggestions par défaut, utilisées si le serveur n'en fournit pas. */
    val DEFAULTS = listOf(
        "Pleurs", "Rires", "Silence", "Inaudible", L.t(R.string.segment_tags_hesitation),
        "Sarcastique", L.t(R.string.segment_tags_coupe_parole), "Important",
    )

    /** Normalise un label saisi, ou null s'il est rejeté. */
    fun label(raw: String): String? {
        // Collapses every run of whitespace, including newlines, to one space and drops leading
        // and trailing blanks: "  rires\n  fous " becomes "rires fous".
        var t = raw.replace('\n', ' ').split(Regex("\\s+")).filter { it.isNotEmpty() }
            .joinToString(" ")
        // Removes one enclosing pair only: "[rires]" becomes "rires", while "[[x]]" becomes "[x]"
        // and is then rejected by the bracket check below.
        if (t.startsWith("[") && t.endsWith("]")) {
            t = t.substring(1, t.length - 1).trim()
        }
        // The length limit applies after brackets are stripped, and "[]" ends up empty here.
        if (t.isEmpty() || t.length > LABEL_MAX) return null
        if (t.contains('[') || t.contains(']')) return null
        // Only the first character is uppercased and the rest keeps its casing, so "rires aux
        // Éclats" becomes "Rires aux Éclats".
        return t.substring(0, 1).uppercase() + t.substring(1)
    }

    /** Clé de comparaison : insensible à la casse et aux accents. */
    fun key(t: String): String {
        // The text is lowercased, then NFD splits accented letters into base letter plus combining
        // marks, which are removed: "Éclat" gives "eclat".
        val s = Normalizer.normalize(t.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        return s.trim()
    }

    /** Dédoublonne en gardant l'ordre d'apparition et la casse de la 1re vue. */
    fun distinct(tags: List<String>): List<String> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so ["Rires", "rires"] keeps only
        // "Rires".
        return tags.filter { seen.add(key(it)) }
    }

    /** Tags du chevauchement d'une ligne avec les plages étiquetées, dédoublonnés. */
    fun of(start: Double, end: Double?, anns: List<Annotation>): List<String> =
        distinct(anns.filter {
            // A line without an end is tested as a half-second window starting at its start.
            Redactions.hits(start, end ?: (start + 0.5), listOf(Redactions.Range(null, it.start, it.end)))
        }.flatMap { it.tags })

    /** Ajoute un tag au segment [range], ou crée l'annotation si aucune ne
     *  correspond. Sans effet si le tag est déjà posé ou si le segment porte
     *  déjà PER_LINE tags. */
    fun add(anns: List<Annotation>, range: Redactions.Range, tag: String): List<Annotation> {
        // A segment matches when same() holds, which is a two-way overlap test rather than exact
        // equality of bounds.
        val i = anns.indexOfFirst { same(it, range) }
        if (i < 0) {
            // New annotations get a null id and the list is re-sorted by start.
            return (anns + Annotation(null, range.start, range.end, listOf(tag))).sortedBy { it.start }
        }
        val cur = anns[i]
        // A duplicate is detected by key, so adding "rires" to a segment holding "Rires" returns
        // the same list unchanged.
        if (cur.tags.any { key(it) == key(tag) }) return anns
        // A tag beyond the cap is dropped without any signal other than the unchanged list.
        if (cur.tags.size >= PER_LINE) return anns
        // The start is unchanged, so the list order stays valid without re-sorting.
        return anns.toMutableList().also { it[i] = cur.copy(tags = cur.tags + tag) }
    }

    /** Retire un tag d'un segment, puis l'annotation si elle se vide. Ne touche
     *  que les segments dont l'intervalle chevauche [range]. */
    fun remove(anns: List<Annotation>, range: Redactions.Range, tag: String): List<Annotation> =
        anns.mapNotNull { a ->
            if (!same(a, range) &&
                !Redactions.hits(range.start, range.end, listOf(Redactions.Range(null, a.start, a.end)))) {
                a
            } else {
                // Every spelling variant of the tag is removed, on every annotation that matches
                // or overlaps, not just the first one.
                val tags = a.tags.filter { key(it) != key(tag) }
                // A null result makes mapNotNull drop the emptied annotation.
                if (tags.isEmpty()) null else a.copy(tags = tags)
            }
        }

    /**
     * Both directions are checked: the range against the annotation and the annotation against the
     * range.
     */
    private fun same(a: Annotation, r: Redactions.Range): Boolean =
        Redactions.hits(r.start, r.end, listOf(Redactions.Range(null, a.start, a.end))) &&
            Redactions.hits(a.start, a.end, listOf(r))

    /** Filtre de la recherche : sous-chaîne sans accent, insensible à la casse. */
    fun matches(tags: List<String>, query: String): Boolean {
        // Surrounding spaces and brackets are stripped before normalizing, so "[RIRES]" searches
        // for "rires", and an empty query matches any non-empty tag list.
        val q = key(query.trim().trim('[', ']'))
        return tags.any { key(it).contains(q) }
    }

    /** Fréquence des tags (comptés une fois par ligne), avec la graphie de la
     *  1re occurrence, par ordre décroissant de fréquence. */
    fun used(perLine: List<List<String>>): List<Pair<String, Int>> {
        // Entries are keyed by key(), and the LinkedHashMap keeps first-seen order, which the
        // stable sort preserves among equal counts.
        val freq = LinkedHashMap<String, Pair<String, Int>>()
        for (tags in perLine) {
            // distinct counts a tag once per line: [["Rires","rires"],["RIRES"]] gives ("Rires",
            // 2).
            for (tag in distinct(tags)) {
                val first = freq[key(tag)]?.first ?: tag
                // The infix `to` binds looser than `+`, so this pairs the first spelling with
                // count + 1.
                freq[key(tag)] = first to (freq[key(tag)]?.second ?: 0) + 1
            }
        }
        return freq.values.sortedByDescending { it.second }
    }

    // MARK: codec JSON

    private fun num(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
    /**
     * Any primitive is read as text, so numbers and booleans become their string form.
     */
    private fun str(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * A missing key or a non-primitive value yields false.
     */
    private fun bool(o: JsonObject, k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    /**
     * Non-primitive elements, including JSON null, are skipped.
     */
    private fun strings(o: JsonObject, k: String): List<String> =
        o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null } ?: emptyList()

    /** Annotations d'un tableau JSON (tolérant : clés inconnues ignorées,
     *  entrées invalides ignorées). */
    fun parseList(arr: JsonArray?): List<Annotation> =
        arr?.mapNotNull { e ->
            if (!e.isJsonObject) return@mapNotNull null
            val o = e.asJsonObject
            // Entries lacking a numeric start or end, or lacking any non-blank tag, are dropped;
            // tags are not normalized or capped here.
            val start = num(o, "start") ?: return@mapNotNull null
            val end = num(o, "end") ?: return@mapNotNull null
            val tags = strings(o, "tags").filter { it.isNotBlank() }
            if (tags.isEmpty()) return@mapNotNull null
            Annotation(str(o, "id"), start, end, tags)
        } ?: emptyList()

    fun parseView(body: String): View {
        // A body that is not a JSON object makes this throw instead of returning a default view.
        val o = JsonParser.parseString(body).asJsonObject
        return View(
            sealed = bool(o, "sealed"),
            canEdit = bool(o, "can_edit"),
            annotations = parseList(o.get("annotations")?.takeIf { it.isJsonArray }?.asJsonArray),
            blob = o.get("blob")?.takeIf { it.isJsonObject }?.asJsonObject,
            readers = o.get("readers")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
                if (!e.isJsonObject) return@mapNotNull null
                val r = e.asJsonObject
                // A reader needs both "kid" and "public"; name and member fall back to empty
                // strings.
                Redactions.Reader(
                    kid = str(r, "kid") ?: return@mapNotNull null,
                    name = str(r, "name") ?: "",
                    member = str(r, "member") ?: "",
                    device = bool(r, "device"),
                    public = str(r, "public") ?: return@mapNotNull null,
                )
            } ?: emptyList(),
            unknownReaders = strings(o, "unknown_readers"),
            stale = bool(o, "stale"),
        )
    }

    /**
     * This expects the object shape produced by plain(), with the array under "annotations".
     */
    fun parsePlain(plain: String): List<Annotation> =
        parseList(JsonParser.parseString(plain).asJsonObject.get("annotations")?.takeIf { it.isJsonArray }?.asJsonArray)

    /**
     * Bounds are written as JSON numbers, which num() requires when reading them back.
     */
    fun json(anns: List<Annotation>): JsonArray = JsonArray().apply {
        anns.forEach { ann ->
            add(JsonObject().apply {
                ann.id?.let { addProperty("id", it) }
                addProperty("start", ann.start)
                addProperty("end", ann.end)
                add("tags", JsonArray().apply { ann.tags.forEach { add(it) } })
            })
        }
    }

    fun body(anns: List<Annotation>) = JsonObject().apply { add("annotations", json(anns)) }
    // le buffer clair a la même forme que le corps
    fun plain(anns: List<Annotation>) = body(anns)

    fun parseLibrary(body: String): Library {
        val o = JsonParser.parseString(body).asJsonObject
        // A missing or empty "defaults" array falls back to the built-in DEFAULTS.
        val defaults = strings(o, "defaults")
        return Library(
            defaults = if (defaults.isEmpty()) DEFAULTS else defaults,
            mine = strings(o, "mine"),
            themes = o.get("themes")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
                if (!e.isJsonObject) return@mapNotNull null
                val t = e.asJsonObject
                // Theme tags are objects carrying a label and a removable flag; themes without an
                // id are dropped.
                val tagObjs = t.get("tags")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { it.takeIf { x -> x.isJsonObject }?.asJsonObject } ?: emptyList()
                ThemeTags(
                    id = str(t, "id") ?: return@mapNotNull null,
                    label = str(t, "label"),
                    tags = tagObjs.mapNotNull { str(it, "label") },
                    removable = tagObjs.filter { bool(it, "removable") }.mapNotNull { str(it, "label") }.toSet(),
                )
            } ?: emptyList(),
        )
    }

    /** Sérialisation des annotations ; un texte illisible se décode en null. */
    val codec: PersistedChanges.Codec<List<Annotation>> = object : PersistedChanges.Codec<List<Annotation>> {
        // The codec stores the bare array, unlike body(), which wraps it in an object.
        override fun encode(c: List<Annotation>): String = json(c).toString()

        // Any parse failure, including a top-level value that is not an array, turns into null
        // through runCatching.
        override fun decode(text: String): List<Annotation>? =
            runCatching { parseList(JsonParser.parseString(text).asJsonArray) }.getOrNull()
    }

    // MARK: égalité logique

    /** Mêmes annotations à 10 ms près ET mêmes tags, ordre ignoré,
     *  casse-accent ignorée. */
    fun sameList(a: List<Annotation>, b: List<Annotation>): Boolean {
        // Bounds are rounded to hundredths of a second, so 2.003 and 2.0 both give 200 and compare
        // equal, while 2.01 gives 201. Tags are keyed and sorted, so ["Rires","Silence"] equals
        // ["silence","rires"], and ids are ignored.
        fun norm(list: List<Annotation>) = list.map {
            Triple(Math.round(it.start * 100), Math.round(it.end * 100),
                it.tags.map(::key).sorted())
        }.sortedBy { it.first }
        // List equality also requires both lists to hold the same number of annotations.
        return norm(a) == norm(b)
    }

    /** Forme affichée d'un tag (telle quelle). */
    fun shown(tag: String): String = tag

}
