/*
 * Builds the request paths and JSON bodies for asking, applying, dismissing and restoring a
 * recording's correction, reads the server's correction and history replies with Gson, and turns
 * them into localized captions. A typical flow: check() validates the typed instruction, askBody()
 * sends it, proposal() reads the reply into Proposal and Item, current() splits the items against
 * the present transcript from lines(), applyBody() sends the accepted indices, localChanges()
 * mirrors them locally and appliedSaid() reports what the server kept. Parsing is tolerant: bad
 * fields fall back to defaults and unreadable bodies to null or empty results. The object holds no
 * mutable state.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.analyse.Analysis
import systems.belvivio.app.recordings.Recordings

/**
 * La correction d'un enregistrement : chemins, corps de requêtes, lecture des réponses
 * du serveur et textes affichés.
 */
object Correct {

    /**
     * Key under which state() looks up the correction's version status.
     */
    const val MODE = "corrected"
    /**
     * Bounds on the cleaned instruction length, in characters, enforced by check().
     */
    const val MIN = 3
    const val MAX = 2000

    /**
     * Getters re-read the string resource on every access instead of caching one value.
     */
    val ACTION: String get() = L.t(R.string.correct_corriger)
    val REPLACE: String get() = L.t(R.string.second_factor_activity_remplacer)
    val PROPOSED: String get() = L.t(R.string.correct_correction_proposee)
    val RELISTEN: String get() = L.t(R.string.correct_reecouter_laudio)
    val HISTORY: String get() = L.t(R.string.note_activity_historique)
    val HINT: String get() = L.t(R.string.correct_contexte_pour_corriger)
    val RELISTEN_HELP: String get() = L.t(R.string.correct_plus_long_propose_replique_par)

    val UNREADABLE: String get() = L.t(R.string.correct_ouvrir_sur_lappareil_qui_demandee)
    val ALL_MOVED: String get() = L.t(R.string.correct_ce_texte_change_depuis_proposition)

    /**
     * Besides \s, the class covers Unicode separators, NEL and the control characters 1C to 1F, so
     * words() collapses all of them into single spaces.
     */
    private val SPACES = Regex("[\\s\\p{Z}\\u0085\\u001C-\\u001F]+")

    const val SEND = "Demander"

    /**
     * The second argument is a French plural chosen from n, e.g. n = 2 gives "changements".
     */
    fun someMoved(n: Int): String = L.t(R.string.correct_applique_sauf_texte_avait_change, n, if (n == 1) "changement" else "changements")

    // --- requêtes -----------------------------------------------------------------------

    fun path(id: String) = "/api/audio/recordings/$id/correct"
    /**
     * All paths share the /api/audio/recordings/{id} prefix; id is inserted as given, without
     * encoding.
     */
    fun applyPath(id: String) = "/api/audio/recordings/$id/correct/apply"
    fun dismissPath(id: String) = "/api/audio/recordings/$id/correct/dismiss"
    fun historyPath(id: String) = "/api/audio/recordings/$id/history"
    fun restorePath(id: String) = "/api/audio/recordings/$id/history/restore"

    /** Chemin du transcript pour une entrée donnée. */
    fun entryPath(id: String, entry: String) =
        "/api/audio/recordings/$id/transcript?entry=${URLEncoder.encode(entry, "UTF-8")}"

    /**
     * The instruction goes through clean() first; the two flags are written only when true, so a
     * plain request carries the instruction alone.
     */
    fun askBody(instruction: String, relisten: Boolean, interrupt: Boolean = false): String =
        JsonObject().apply {
            addProperty("instruction", clean(instruction))
            if (relisten) addProperty("relisten", true)
            if (interrupt) addProperty("interrupt", true)
        }.toString()

    /** Vrai si le serveur répond 409 en signalant qu'une correction automatique tourne. */
    fun autoRunning(code: Int, body: String?): Boolean {
        // Any status other than 409, or a missing body, is never read as an automatic run.
        if (code != 409 || body == null) return false
        // A body that is not a JSON object, or an auto_running value that is not a boolean, falls
        // to false instead of throwing.
        return runCatching { JsonParser.parseString(body).asJsonObject["auto_running"]?.asBoolean == true }
            .getOrDefault(false)
    }

    /** Les indices acceptés, triés. */
    fun applyBody(accept: Collection<Int>): String = JsonObject().apply {
        // Sorting makes the array independent of the collection's iteration order, e.g. {5, 1, 3}
        // is sent as [1,3,5]; duplicates in a list are sent twice.
        val indices = JsonArray()
        for (i in accept.sorted()) indices.add(i)
        add("accept", indices)
        // Le téléphone atteste avoir montré les repères.
        addProperty("review_shown", true)
    }.toString()

    /**
     * The history entry id is sent under the key "id".
     */
    fun restoreBody(entry: String): String =
        JsonObject().apply { addProperty("id", entry) }.toString()

    // --- saisie -------------------------------------------------------------------------

    /** Chaque ligne rognée, espaces et tabulations réduits à un seul espace. */
    fun clean(text: String): String =
        text.lines()
            .joinToString("\n") { it.trim().replace(Regex("[ \\t]+"), " ") }
            .trim()

    /**
     * Pourquoi la demande ne partirait pas, ou rien si elle part. Une correction vide sans
     * réécoute ne demande rien.
     */
    fun check(text: String, relisten: Boolean = false): String? {
        // Length is measured after clean(), so runs of spaces and surrounding blanks do not count
        // toward MIN or MAX.
        val n = clean(text).length
        // With relisten set, empty text does not return here and falls into the MIN check, so a
        // relisten request with no text still gets the "write what to correct" message.
        if (n == 0 && !relisten) return null
        if (n < MIN) return L.t(R.string.correct_ecrivez_ce_quil_faut_corriger)
        // Example: 2001 cleaned characters give the over-the-limit message with MAX; anything from
        // 3 to 2000 gives null.
        return if (n > MAX) L.t(R.string.context_pass_caracteres_plus, MAX) else null
    }

    /**
     * Shared by Item and Proposal helpers to show a voice label as its display name.
     */
    private fun voice(label: String): String = Analysis.voiceName(label)

    // --- réponse du serveur -------------------------------------------------------------

    data class Proposal(
        val id: String,
        val kind: String,
        val status: String,
        val items: List<Item>,
        val error: String? = null,
        val refused: Int = 0,
        val instruction: String? = null,
        val unreadable: Boolean = false,
        val notes: List<String> = emptyList(),
        /** Les cartes de thèmes et de compte rendu, à lire. */
        val review: List<Item> = emptyList(),
    ) {
        // Statuses for which the request is still in progress; any status outside these three and
        // "ready"/"failed" makes all three flags false.
        val waiting get() = status in setOf("queued", "running", "relistening")
        val ready get() = status == "ready"
        val failed get() = status == "failed"

        /** Les items, puis la revue. */
        val all get() = items + review
        // Notes alone are enough to show a ready proposal even when it has no items or review
        // cards.
        val viewable get() = ready && (all.isNotEmpty() || notes.isNotEmpty())

        // Line and voice counts come only from items; themes and the summary come only from
        // review, which is why counts() is called here with summary set to false. Example: two
        // line items, one speaker item and one theme card give "2 <répliques> · 1 <voix> · 1
        // <thème>"; with nothing at all the result is the "nothing to change" text.
        fun summary(): String {
            val lines = items.count { it.kind == "line" }
            val voices = items.count { it.kind == "voice" || it.kind == "speaker" }
            val body = Correct.counts(lines, voices, items.any { it.kind == "title" }, false)
            val carried = review.count { it.kind == "theme" }
            val themes = Correct.plural(carried, L.t(R.string.correct_theme_un), L.t(R.string.correct_themes))
            val summary = if (review.any { it.kind == "summary" }) L.t(R.string.correct_le_compte_rendu) else null
            val rest = listOf(themes, summary).filterNotNull().joinToString(" · ")
            return listOf(body, rest).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { L.t(R.string.correct_rien_changer) }
        }

        /** La légende selon l'état. */
        fun caption(): String = when (status) {
            "failed" -> error?.let { RetouchState.clean(it) } ?: L.t(R.string.card_pair_activity_echec)
            "queued" -> L.t(R.string.devices_page_attente)
            "ready" -> if (unreadable) UNREADABLE else summary()
            "running" -> "En cours"
            "relistening" -> L.t(R.string.correct_reecoute_laudio_cours)
            else -> ""
        }
    }

    /**
     * One proposed change: n is the index sent back in applyBody(), line is the 0-based reply
     * index read from key "i", and from/text hold the label and text a speaker change expects to
     * find.
     */
    data class Item(
        val n: Int,
        val kind: String,
        val line: Int?,
        val voice: String?,
        val before: String?,
        val after: String,
        val speaker: String?,
        val from: String? = null,
        val text: String? = null,
        val change: String? = null,
    ) {
        /** Les thèmes et le compte rendu se relisent. */
        val reviewed get() = kind == "theme" || kind == "summary"

        /** Pour une voix, le nom affiché plutôt que l'étiquette. */
        fun beforeShown(): String? =
            if (kind == "voice" || kind == "speaker") before?.let { Correct.voice(it) } else before

        /**
         * Only speaker items hold a voice label in after; voice items already hold the new name.
         */
        fun afterShown(): String = if (kind == "speaker") Correct.voice(after) else after

        /**
         * Reply numbers are shown 1-based; a missing line index shows as reply 1.
         */
        fun heading(): String = when (kind) {
            "speaker" -> L.t(R.string.correct_voix_replique, (line ?: 0) + 1)
            "voice" -> L.t(R.string.analysis_voix_2)
            "theme" -> L.t(if (change == "remove") R.string.correct_theme_retirer else R.string.correct_theme_ajouter)
            "summary" -> L.t(R.string.correct_reecrire_compte_rendu)
            "line" -> listOfNotNull(
                L.t(R.string.correct_replique, (line ?: 0) + 1),
                speaker?.takeIf { it.isNotBlank() }?.let { Correct.voice(it) },
            ).joinToString(" · ")
            else -> L.t(R.string.share_sheet_titre)
        }
    }

    /** Une réplique : l'étiquette de sa voix et son texte. */
    data class Line(val label: String, val text: String)

    /**
     * Missing or non-primitive fields give null, 0 or false instead of throwing.
     */
    private fun stringField(o: JsonObject, name: String): String? =
        o[name]?.takeIf { it.isJsonPrimitive }?.asString

    private fun intField(o: JsonObject, name: String): Int =
        o[name]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

    private fun boolField(o: JsonObject, name: String): Boolean =
        o[name]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    /**
     * An element is dropped when it is not an object or lacks n, kind or after; every other field
     * may be absent.
     */
    private fun items(o: JsonObject, name: String): List<Item> {
        val arr = o[name]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val it = el.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            Item(
                it["n"]?.takeIf { e -> e.isJsonPrimitive }?.asInt ?: return@mapNotNull null,
                stringField(it, "kind") ?: return@mapNotNull null,
                it["i"]?.takeIf { e -> e.isJsonPrimitive }?.asInt,
                stringField(it, "voice"),
                stringField(it, "before"),
                stringField(it, "after") ?: return@mapNotNull null,
                stringField(it, "speaker"),
                stringField(it, "from"),
                stringField(it, "text"),
                stringField(it, "change"),
            )
        }
    }

    /**
     * Returns null when the body has no "correction" object or when anything in parsing throws;
     * missing id, kind and status default to "", "ai" and "none".
     */
    fun proposal(body: String?): Proposal? = runCatching {
        val o = JsonParser.parseString(body).asJsonObject["correction"]
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: return@runCatching null
        Proposal(
            id = stringField(o, "id") ?: "",
            kind = stringField(o, "kind") ?: "ai",
            status = stringField(o, "status") ?: "none",
            items = items(o, "items"),
            error = stringField(o, "error"),
            refused = intField(o, "refused"),
            instruction = stringField(o, "instruction"),
            unreadable = o["sealed"]?.isJsonObject == true,
            notes = o["notes"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { el ->
                    el.takeIf { e -> e.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
                }
                ?: emptyList(),
            review = items(o, "review").filter {
                // Only the summary card and theme cards whose change is add or remove are kept;
                // other review items are discarded.
                it.reviewed && (it.kind == "summary" || it.change in setOf("add", "remove"))
            },
        )
    }.getOrNull()

    // --- transcript ---------------------------------------------------------------------

    fun lines(t: JsonObject): List<Line> {
        // A missing or non-array segments field yields an empty list; non-object segments are
        // skipped, so positions here follow the array, not any segment index.
        val segments = t["segments"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        return segments.filter { it.isJsonObject }.map { el ->
            val o = el.asJsonObject
            // The label prefers a non-empty speaker_id, then a non-empty speaker, then "?".
            val label = stringField(o, "speaker_id")?.takeIf { it.isNotEmpty() }
                ?: stringField(o, "speaker")?.takeIf { it.isNotEmpty() }
                ?: "?"
            Line(label, stringField(o, "text") ?: "")
        }
    }

    /** Les répliques rangées à leur indice ; un indice sans segment reste vide. */
    fun lines(t: ServerApi.Transcript): List<Line?> {
        // Size is the highest index plus one, so indices 0, 1 and 4 give five slots with 2 and 3
        // left null; no segments give an empty list.
        val lines = arrayOfNulls<Line>((t.segments.maxOfOrNull { it.index } ?: -1) + 1)
        for (segment in t.segments) {
            val label = segment.speakerId?.takeIf { it.isNotEmpty() }
                ?: segment.speaker?.takeIf { it.isNotEmpty() }
                ?: "?"
            // A later segment with the same index replaces the earlier one.
            lines[segment.index] = Line(label, segment.text)
        }
        return lines.toList()
    }

    private fun words(s: String): String =
        SPACES.split(s.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Sépare les items qui s'appliquent encore au texte actuel de ceux dont le texte a
     * changé depuis la proposition.
     */
    fun current(items: List<Item>, lines: List<Line?>): Pair<List<Item>, List<Item>> {
        // A working copy: each accepted change is written into it so later checks see the text as
        // it would be after earlier items.
        val text = lines.toMutableList()
        val still = ArrayList<Item>()
        val moved = ArrayList<Item>()
        // Line items run first; a match compares the reply's text with collapsed whitespace to
        // before, e.g. "Bonjour  le\tmonde" matches before "Bonjour le monde".
        for (item in items.filter { it.kind == "line" }) {
            val line = item.line
            val at = line?.let { text.getOrNull(it) }
            if (line != null && at != null && words(at.text) == item.before) {
                text[line] = at.copy(text = item.after)
                still.add(item)
            } else {
                moved.add(item)
            }
        }
        // Speaker items run after line edits, so their expected text is compared with the already
        // replaced text; both the current label must equal from and the words must equal text.
        for (item in items.filter { it.kind == "speaker" }) {
            val line = item.line
            val voice = item.voice
            val at = line?.let { text.getOrNull(it) }
            if (line != null && at != null && voice != null && at.label == item.from && words(at.text) == item.text) {
                text[line] = at.copy(label = voice)
                still.add(item)
            } else {
                moved.add(item)
            }
        }
        // Title items always stay; a voice item stays only if some reply still carries its label
        // after the speaker relabels above. Items of any other kind are left out of both lists.
        for (item in items.filter { it.kind == "voice" || it.kind == "title" }) {
            if (item.kind != "voice" || text.any { it?.label == item.voice }) still.add(item) else moved.add(item)
        }
        return still to moved
    }

    /**
     * Stricter than intField: only JSON numbers count, and a null object gives 0.
     */
    private fun count(o: JsonObject?, name: String): Int =
        o?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0

    /**
     * Only JSON booleans count; a string "true" gives false.
     */
    private fun flag(o: JsonObject?, name: String): Boolean =
        o?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

    /**
     * Le compte que le serveur a réellement appliqué, thèmes et compte rendu compris.
     * Mauvaise lecture du corps → "Appliqué." sans compte.
     */
    fun appliedSaid(body: String?): String {
        // Any parse failure leaves a null, so every count below reads 0 and every flag false.
        val a = runCatching { JsonParser.parseString(body).asJsonObject["applied"]?.asJsonObject }.getOrNull()
        val moved = count(a, "moved")
        val themes = flag(a, "themes")
        val summary = flag(a, "summary")
        val head = if (moved <= 0) {
            L.t(R.string.correct_applique)
        } else {
            if (count(a, "lines") + count(a, "voices") == 0 && !flag(a, "title") && !themes && !summary)
                return ALL_MOVED
            someMoved(moved)
        }
        // The else branch returns the head alone, so the ". " joiner is added only when themes or
        // the summary were carried.
        val carried = when {
            themes && summary -> L.t(R.string.correct_themes_et_compte_rendu)
            themes -> L.t(R.string.correct_themes_mis_a_jour)
            summary -> L.t(R.string.correct_compte_rendu_reecriture)
            else -> return head
        }
        return "$head. $carried"
    }

    /** Les items traduits en changements locaux du transcript. */
    fun localChanges(items: List<Item>): List<LocalChanges.Change> =
        items.mapNotNull {
            // Items whose required index or voice is null are dropped rather than producing a
            // partial change. A speaker change passes the same text twice with the new voice; a
            // line change passes after, then before or "", with no voice.
            when (it.kind) {
                "speaker" -> it.line?.let { line ->
                    it.voice?.let { v ->
                        LocalChanges.Change.Edit(
                            ServerApi.Edit(line, it.text.orEmpty(), it.text.orEmpty(), v),
                        )
                    }
                }
                "line" -> it.line?.let { line ->
                    LocalChanges.Change.Edit(ServerApi.Edit(line, it.after, it.before.orEmpty(), null))
                }
                "title" -> LocalChanges.Change.Title(it.after)
                "voice" -> it.voice?.let { v -> LocalChanges.Change.Speaker(v, it.after) }
                // Les autres genres n'ont pas de changement local.
                else -> null
            }
        }

    /**
     * One history row; lines, voices, title and summary come from the entry's counts object.
     */
    data class Entry(
        val id: String,
        val at: String?,
        val source: String,
        val who: String,
        val lines: Int,
        val voices: Int,
        val title: Boolean,
        val summary: Boolean,
        val current: Boolean,
        val restoredFrom: String? = null,
    ) {
        /**
         * who is checked before source, so an ai entry with source relisten is shown as a
         * relisten, whatever the restore or replace sources say.
         */
        fun whoLabel(): String = when {
            who == "retouch" -> L.t(R.string.correct_retouche)
            who == "ai" -> L.t(if (source == "relisten") R.string.correct_reecoute_laudio else R.string.correct_correction_ia)
            source == "restore" -> L.t(R.string.correct_vous_version_retablie)
            source == "replace" -> L.t(R.string.correct_vous_remplacer)
            else -> L.t(R.string.profile_activity_vous)
        }
        /**
         * Unlike Proposal.summary(), the summary flag is counted here.
         */
        fun countsLabel(): String = Correct.counts(lines, voices, title, summary).ifEmpty { L.t(R.string.correct_aucun_changement_texte) }
    }

    /**
     * Entries without an id are skipped; source and who default to "edit" and "author"; any
     * failure while reading the body gives an empty history.
     */
    fun history(body: String?): List<Entry> = runCatching {
        val arr = JsonParser.parseString(body).asJsonObject.getAsJsonArray("history")
        arr.mapNotNull { el ->
            val it = el.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // A missing counts object makes every count 0 and both flags false.
            val counts = it.getAsJsonObject("counts") ?: JsonObject()
            Entry(
                stringField(it, "id") ?: return@mapNotNull null,
                stringField(it, "at"),
                stringField(it, "source") ?: "edit",
                stringField(it, "who") ?: "author",
                intField(counts, "lines"),
                intField(counts, "voices"),
                boolField(counts, "title"),
                boolField(counts, "summary"),
                flag(it, "current"),
                stringField(it, "restored_from"),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Returns null when at is null or cannot be parsed into an epoch; otherwise formats day, short
     * month and 24-hour time in the app locale.
     */
    fun date(at: String?): String? {
        val epoch = at?.let { Recordings.parseDate(it) } ?: return null
        return SimpleDateFormat("d MMM · HH:mm", L.locale()).format(Date(epoch))
    }

    /**
     * Zero or negative counts and false flags are left out, so all-empty input gives "", which
     * callers replace with their own "nothing" text.
     */
    private fun counts(lines: Int, voices: Int, title: Boolean, summary: Boolean): String =
        listOfNotNull(
            plural(lines, L.t(R.string.correct_replique_2), L.t(R.string.correct_repliques)),
            plural(voices, L.t(R.string.correct_voix_un), L.t(R.string.correct_voix_plusieurs)),
            if (title) L.t(R.string.provenance_titre) else null,
            if (summary) L.t(R.string.provenance_resume) else null,
        ).joinToString(" · ")

    /**
     * Example: 1 gives "1 <one>", 3 gives "3 <many>", 0 gives null.
     */
    private fun plural(n: Int, one: String, many: String) = if (n <= 0) null else "$n ${if (n == 1) one else many}"

    // --- états --------------------------------------------------------------------------

    private val ACTIVE = setOf("queued", "pending", "claimed", "running", "processing", "failed")

    /**
     * L'état de la correction : « done » si elle est faite, sinon l'état actif de la
     * retouche, sinon « none ».
     */
    fun state(versions: Map<String, String>): String {
        // A correction marked done wins over any retouch state; other correction values are
        // ignored.
        val corr = versions[MODE]
        if (corr == "done") return "done"
        val run = versions["retouched"]
        // Example: {"corrected": "pending", "retouched": "running"} gives "running"; a retouched
        // value outside ACTIVE, such as "done", gives "none".
        if (run != null && run in ACTIVE) return run
        return "none"
    }
}
