/*
 * Builds the JSON bodies for a template service, reads its answers leniently into data classes,
 * reads a table's headings locally and maps codes to labels for display. A typical flow: columns()
 * takes headings from a CSV/TSV file, interpretBody() sends them with the instruction, reading()
 * parses the reply into a Reading, and applyBody() sends the reviewed rules with the text. For
 * stored templates, rows() parses the listing, opened() merges a Row with its opened plaintext
 * into a Template, and saveBody(), renameBody(), deleteBody() and detail() all work from that
 * Template. No state is shared; fields of the wrong JSON type become null, empty or a default
 * rather than an error.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Templates of treatment -- the user's reusable way of pseudonymising a KIND of document
 * ("my payslips", "my minutes").
 *
 * This object builds the JSON bodies sent to the service, parses its answers and says what a
 * template looks like on screen.
 */
object CoffreTemplates {

    /** Length caps applied to a template's name and instruction. */
    const val MAX_NAME = 80
    /**
     * Used by both interpretBody() and saveBody(); take() cuts by UTF-16 chars, so a longer
     * instruction is silently truncated, not refused.
     */
    const val MAX_INSTRUCTION = 1000

    /**
     * A getter, so the string is looked up on every access rather than stored once.
     */
    val HINT: String
        get() = L.t(R.string.coffre_templates_traitement_appliquer_par_exemple_pseudon)

    /** The reference of a template's own body. */
    fun ref(id: String) = "template:$id:vault"

    /** Whether [id] has the shape of a template id. */
    fun validId(id: String): Boolean = Regex("t-[0-9a-z]{6,32}").matches(id)

    // ───────────────────── read a file's columns, locally ─────────────────────

    /** Whether a file with extension [ext] is a table whose headings can be read. */
    fun tabular(ext: String): Boolean = ext.lowercase() in setOf("csv", "tsv")

    /**
     * The headings of a tabular file (plain CSV/TSV): the first non-blank line, split on tab,
     * semicolon or comma (whichever the line uses most), trimmed, without empty ones, at most 200.
     */
    fun columns(text: String, ext: String): List<String> {
        // Any extension other than csv or tsv, in any case, yields no headings, even if the text
        // looks like a table.
        if (!tabular(ext)) return emptyList()
        val head = text.removePrefix("\uFEFF").lineSequence().firstOrNull { it.isNotBlank() }
            ?: return emptyList()
        // A tsv extension or any tab wins outright; otherwise the commas and semicolons are
        // counted, so "a;b;c,d" has 2 against 1 and splits on ';', and a tie goes to ','.
        val sep = when {
            ext.lowercase() == "tsv" -> '\t'
            head.contains('\t') -> '\t'
            else -> if (head.count { it == ';' } > head.count { it == ',' }) ';' else ','
        }
        // Trimming happens after splitting, so spaces inside quoted cells are trimmed too; empty
        // headings are dropped, so positions in the list need not match column positions in the
        // file.
        return split(head, sep).map { it.trim() }.filter { it.isNotEmpty() }.take(200)
    }

    /** A small CSV splitter -- quoted cells may embed the separator and doubled quotes. */
    private fun split(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote adds one literal quote, and i++ skips the second
                // one.
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                // A quote anywhere toggles quoting and is not kept, so "a,b",c with ',' gives the
                // cells a,b and c.
                c == '"' -> quoted = !quoted
                c == sep && !quoted -> { out.add(cell.toString()); cell.setLength(0) }
                else -> cell.append(c)
            }
            i++
        }
        // The last cell is always added, so an empty line gives one empty cell and a trailing
        // separator gives a trailing empty cell.
        out.add(cell.toString())
        return out
    }

    /** The body asking the service to interpret the user's instruction, with the file's kind and columns. */
    fun interpretBody(instruction: String, kind: CoffreFiles.Kind?, columns: List<String>): JsonObject =
        JsonObject().apply {
            // Unlike saveBody(), the instruction is capped here but not trimmed.
            addProperty("instruction", instruction.take(MAX_INSTRUCTION))
            // Kind is left out when it is null or has no wire value.
            kind?.wire?.let { addProperty("kind", it) }
            // An empty column list is left out rather than sent as an empty array.
            if (columns.isNotEmpty()) add("columns", JsonArray().also { a -> columns.forEach { a.add(it) } })
        }

    /** The parsed answer to an interpretation request. */
    data class Reading(
        val rules: JsonObject,
        val kind: CoffreFiles.Kind?,
        val summary: List<String>,
        val unknown: List<String>,
        val via: String?,
    )

    /**
     * Null for a missing key, JSON null, an array or an object; a number or boolean comes back as
     * its string form.
     */
    private fun str(o: JsonObject, k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /** A string or an array of strings, as trimmed non-empty lines. */
    fun lines(e: JsonElement?): List<String> =
        when {
            e == null || e.isJsonNull -> emptyList()
            // Elements that are not primitives are skipped and blank ones dropped, so ["  a ", "",
            // 3] gives ["a", "3"].
            e.isJsonArray ->
                e.asJsonArray.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } }
            // A single string becomes a list of at most one line.
            e.isJsonPrimitive -> listOfNotNull(e.asString.trim().takeIf { it.isNotEmpty() })
            else -> emptyList()
        }

    /** Missing or malformed rules read as an empty rule set. */
    fun reading(o: JsonObject): Reading {
        // Rules that are missing or are not an object become an empty object, so callers always
        // get a rule set.
        val rules = o.get("rules")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        return Reading(
            rules = rules,
            kind = CoffreFiles.Kind.of(str(o, "kind")),
            summary = lines(o.get("summary")),
            unknown = lines(o.get("unknown")),
            via = str(o, "via"),
        )
    }

    /**
     * Unlike the lenient field reading, this throws if the text is not valid JSON or its root is
     * not an object.
     */
    fun reading(json: String): Reading = reading(JsonParser.parseString(json).asJsonObject)

    /** The body applying the reviewed rules to the text to treat. */
    fun applyBody(
        text: String,
        rules: JsonObject,
        kind: CoffreFiles.Kind?,
        template: String?,
        name: String?,
    ): JsonObject = JsonObject().apply {
        // The text is sent as it is, with no cap, unlike the instruction.
        addProperty("plain_text", text)
        add("rules", rules)
        kind?.wire?.let { addProperty("kind", it) }
        // Template and name are left out only when null; empty strings are still sent.
        if (template != null) addProperty("template", template)
        if (name != null) addProperty("name", name)
    }

    /** What an applied template did to one column of a structured file. */
    data class Column(val column: String, val category: String, val action: String) {
        /**
         * Goes through actionLabel(), so an unknown action code is shown raw.
         */
        val line: String get() = "$column : ${actionLabel(action)}"
    }

    /** One list of columns per sheet; missing fields read as empty, sheets without any column are dropped. */
    fun columnsReport(e: JsonElement?): List<List<Column>> =
        if (e == null || !e.isJsonArray) emptyList()
        else e.asJsonArray.mapNotNull { sheet ->
            if (!sheet.isJsonArray) null
            else sheet.asJsonArray
                .mapNotNull { c ->
                    c.takeIf { it.isJsonObject }?.asJsonObject?.let {
                        // Each missing field becomes "" instead of dropping the column; only
                        // elements that are not objects are skipped.
                        Column(str(it, "column") ?: "", str(it, "category") ?: "", str(it, "action") ?: "")
                    }
                }
                .ifEmpty { null }
        }

    /**
     * An unknown code is returned as it is.
     */
    fun actionLabel(action: String): String = when (action) {
        "pseudonymise" -> L.t(R.string.coffre_templates_remplacee_par_code)
        "remove" -> L.t(R.string.coffre_templates_supprimee)
        "keep" -> L.t(R.string.coffre_templates_gardee_telle_quelle)
        "text" -> L.t(R.string.coffre_templates_lue_comme_texte)
        "generalise" -> L.t(R.string.coffre_templates_generalisee)
        else -> action
    }

    /**
     * Unlike actionLabel(), an unknown code falls back to a fixed word instead of being echoed.
     */
    fun categoryLabel(category: String): String = when (category) {
        "person" -> L.t(R.string.coffre_templates_noms_personnes)
        "email" -> "courriels"
        "phone" -> L.t(R.string.coffre_templates_telephones)
        "address" -> "adresses"
        "org" -> "organisations"
        "id" -> "identifiants"
        "birth" -> L.t(R.string.coffre_templates_dates_naissance)
        "place" -> "lieux"
        else -> "autre"
    }

    /** A template as listed, before its sealed body is opened; rows with an invalid id are dropped. */
    data class Row(
        val id: String,
        val kind: CoffreFiles.Kind?,
        val sealed: JsonObject?,
        val version: String?,
        val updatedAt: String?,
    )

    /**
     * Throws on invalid JSON or a root that is not an object; a missing "templates" key gives an
     * empty list.
     */
    fun rows(json: String): List<Row> {
        val root = JsonParser.parseString(json).asJsonObject
        return root.getAsJsonArray("templates")?.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // An entry whose id fails validId() is dropped: "t-abc" has only three characters
            // after the prefix and is dropped, while "t-abc123" is kept.
            val id = str(o, "id")?.takeIf(::validId) ?: return@mapNotNull null
            Row(
                id = id,
                kind = CoffreFiles.Kind.of(str(o, "kind")),
                sealed = o.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject,
                version = str(o, "version"),
                updatedAt = str(o, "updated_at"),
            )
        } ?: emptyList()
    }

    /**
     * Assemble a readable [Template] from its opened plaintext. [row] gives the id and version,
     * and the kind and update date when the plaintext lacks them.
     */
    fun opened(row: Row, plain: JsonObject): Template {
        val id = row.id
        // A name that is missing or blank is replaced by a fixed fallback label.
        val name = str(plain, "name")?.takeIf { it.isNotBlank() } ?: L.t(R.string.coffre_templates_modele_sans_nom)
        val instruction = str(plain, "instruction").orEmpty()
        // The plaintext kind takes priority; the row's kind is used only when the plaintext kind
        // reads as null.
        val kind = CoffreFiles.Kind.of(str(plain, "kind")) ?: row.kind
        val rules = plain.get("rules")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        // Version comes only from the row, and the update date prefers the row over the plaintext,
        // which is the reverse of how kind is chosen.
        return Template(
            id = id, name = name, instruction = instruction, kind = kind, rules = rules,
            summary = lines(plain.get("summary")),
            version = row.version,
            updatedAt = row.updatedAt ?: str(plain, "updated_at"),
        )
    }

    /** A template as the user reads and edits it. */
    data class Template(
        val id: String,
        val name: String,
        val instruction: String,
        val kind: CoffreFiles.Kind?,
        val rules: JsonObject,
        val summary: List<String>,
        val version: String?,
        val updatedAt: String?,
        val pending: Boolean = false,
    )

    /**
     * The whole body of a template. The name is trimmed and capped; the instruction is trimmed,
     * capped and left out when empty.
     */
    fun saveBody(
        name: String,
        instruction: String?,
        rules: JsonObject?,
        kind: CoffreFiles.Kind?,
    ): JsonObject = JsonObject().apply {
        /**
         * Trimmed before the 80-char cap, so surrounding spaces do not count against it; an empty
         * name is still sent.
         */
        addProperty("name", name.trim().take(MAX_NAME))
        /**
         * The cap applies after trimming, and a blank instruction is left out entirely.
         */
        instruction?.trim()?.takeIf { it.isNotEmpty() }?.let { addProperty("instruction", it.take(MAX_INSTRUCTION)) }
        /**
         * Null rules or kind are left out of the body rather than sent as null.
         */
        rules?.let { add("rules", it) }
        kind?.wire?.let { addProperty("kind", it) }
    }

    /** Rename resends the whole template under the new name. */
    fun renameBody(t: Template, name: String): JsonObject =
        saveBody(name, t.instruction, t.rules, t.kind).apply {
            // The version is always sent, as null when unknown.
            if (t.version != null) addProperty("version", t.version) else add("version", JsonNull.INSTANCE)
        }

    /**
     * Unlike renameBody(), an unknown version is left out instead of being sent as JSON null, so
     * the body can be an empty object.
     */
    fun deleteBody(t: Template): JsonObject = JsonObject().apply {
        if (t.version != null) addProperty("version", t.version)
    }

    /** The line a template is drawn with: its kind and summary. */
    fun detail(t: Template): String =
        listOfNotNull(t.kind?.label, t.summary.joinToString(" · ").takeIf { it.isNotBlank() })
            .joinToString(" · ")
            .ifBlank { L.t(R.string.coffre_templates_traitement_enregistre) }
}
