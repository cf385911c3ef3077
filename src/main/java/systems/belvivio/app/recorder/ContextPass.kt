/*
 * Builds the requests for the `context` re-transcription pass and reads its answers. Text is
 * tidied by clean, then gated by check and counter before it goes to path. The queue answer is
 * parsed by answer into a position, lexicon choices and name suggestions. preset picks each name's
 * default lexicon, suggestionsBody sends the picked pairs, filed and filedMessage read back the
 * result, and merge applies names to a local Lexicon. state reads the pass's status from a
 * recording body. The object holds no mutable state, and every parser turns an unreadable body
 * into null or an empty value instead of throwing.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.QueuePlace
import systems.belvivio.app.reglages.Lexicon

/**
 * The `context` re-transcription pass: its request path and text checks, its
 * queue state, and the lexicon suggestions its answer carries and how they are
 * filed.
 */
object ContextPass {

    /** Ids of the two built-in lexicons, and the transcript slot of the pass. */
    const val CONCLAVE = "conclave"
    const val PERSONAL = "personal"
    /**
     * MODE is also the key that state looks up under `transcripts`.
     */
    const val MODE = "context"

    /** Transcript slots, best first. */
    val BEST_FIRST = listOf("corrected", "context", "retouched", "deep", "fast")

    /** Length bounds of the context text, and the most names sent at once. */
    const val MIN = 3
    /**
     * The bounds apply to the cleaned text. For example, "  a   b  " cleans to "a b", which has
     * length 3 and just meets MIN.
     */
    const val MAX = 2000
    /**
     * suggestionsBody sends only the first MAX_ITEMS picked pairs; any pairs beyond that are not
     * sent.
     */
    const val MAX_ITEMS = 40

    /**
     * Any suggestion kind outside this set is read as "terms" by answer. These are also the three
     * list names that merge updates.
     */
    private val KINDS = setOf("people", "orgs", "terms")

    /** Screen strings. */
    val ACTION: String get() = L.t(R.string.context_pass_ameliorer_transcription)
    val HELP: String get() = L.t(R.string.context_pass_noms_orthographe_sujet_reunion_ce)

    /** The queue request's path. */
    fun path(id: String): String = "/api/audio/recordings/$id/retranscribe"

    /**
     * Tidy what is counted and sent: each line trimmed, inner runs of spaces
     * and tabs collapsed to one space, the whole text trimmed.
     */
    fun clean(text: String): String = text.lines()
        .joinToString("\n") { it.trim().replace(Regex("[ \\t]+"), " ") }
        .trim()

    /** Why the text cannot be sent yet — null when it can. */
    fun check(text: String): String? {
        // The newlines between lines count towards the length. For example, "Ana\n  Bo  " cleans
        // to "Ana\nBo", which gives n = 6.
        val n = clean(text).length
        return when {
            n < MIN -> L.t(R.string.context_pass_ecrivez_moins_caracteres, MIN)
            n > MAX -> L.t(R.string.context_pass_caracteres_plus, MAX)
            else -> null
        }
    }

    /** The live counter ("842 / 2000"). */
    fun counter(text: String): String = "${clean(text).length} / $MAX"

    /** The pass's queue state. */
    data class State(
        val status: String,
        val step: String? = null,
        val error: String? = null,
        val versions: Int = 0,
    ) {
        /**
         * These flags compare the status text exactly, so the "none" fallback from stateOf leaves
         * all four false.
         */
        val running: Boolean get() = status == "running"
        val queued: Boolean get() = status == "queued"
        val done: Boolean get() = status == "done"
        val failed: Boolean get() = status == "failed"

        /** Running names its step, queued spells [position], failed stays
         *  plain; any other status says nothing. */
        fun caption(position: Int? = null): String? = when {
            // Only the step "retouche" adds a suffix; any other step shows the plain running text.
            running -> "En cours" + if (step == "retouche") L.t(R.string.context_pass_retouche) else ""
            // When there is no position, a generic waiting text is used instead of the queue
            // place.
            queued -> position?.let { QueuePlace.inQueue(it) } ?: L.t(R.string.devices_page_attente)
            failed -> L.t(R.string.card_pair_activity_echec)
            else -> null
        }
    }

    /**
     * The `context` slot of `transcripts`, read from `recording` when the body
     * wraps it and from the body itself otherwise. Null when the slot is
     * absent or the body cannot be read.
     */
    fun state(body: String): State? = runCatching {
        // A body that is not a JSON object throws here, and runCatching turns that into null.
        val root = JsonParser.parseString(body).asJsonObject
        val rec = root.getAsJsonObject("recording") ?: root
        rec.getAsJsonObject("transcripts")?.getAsJsonObject(MODE)?.let(::stateOf)
    }.getOrNull()

    /**
     * The status falls back to "none" when it is missing. A non-numeric `versions` string throws
     * when read as an int, so the whole call to state returns null.
     */
    private fun stateOf(c: JsonObject): State {
        // A primitive field's text, null when missing or blank.
        fun str(k: String): String? =
            c.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        return State(
            status = str("status") ?: "none",
            step = str("step"),
            error = str("error")?.let { RetouchState.clean(it) },
            versions = c.get("versions")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
        )
    }

    /** Whether the pass may be requested: only on one's own recording, not on
     *  a shared version, and not while a pass is running. */
    fun canAsk(mine: Boolean, sharedVersion: Boolean, state: State?): Boolean =
        mine && !sharedVersion && state?.running != true

    /** A lexicon the contributor can file into. */
    data class Choice(
        val id: String,
        val label: String,
        val proposed: Boolean = false,
        val wider: Boolean = false,
    )

    /** The answer to a pass request: the queue position (null when absent or
     *  not positive), the suggested names, the lexicons to file them into and
     *  the id of the proposed one (only when it is among [lexicons]). */
    data class Answer(
        val position: Int?,
        val suggestions: List<Suggestion>,
        val lexicons: List<Choice> = emptyList(),
        val proposed: String? = null,
    )

    /**
     * A name proposed for a lexicon, grouped by kind, together with the forms it was heard as.
     */
    data class Suggestion(
        val name: String,
        val kind: String,
        /** Trimmed, distinct forms the name was heard as. */
        val heard: List<String> = emptyList(),
        /** The suggested lexicon's id, only when it is among the answer's lexicons. */
        val lexicon: String? = null,
    )

    /**
     * Unlike str in stateOf, this helper trims the value before it rejects empty text.
     */
    private fun JsonObject.text(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Only a real JSON boolean counts here; the string "true" reads as false.
     */
    private fun JsonObject.flag(k: String): Boolean =
        get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.takeIf { it.isBoolean }?.asBoolean ?: false

    /**
     * The position and the catalogue of an answer body; an empty answer when
     * the body cannot be read.
     */
    fun answer(body: String): Answer = runCatching {
        val root = JsonParser.parseString(body).asJsonObject
        // A position of 0 or a negative one becomes null. A non-numeric string throws, and the
        // whole answer then falls back to the empty one.
        val position = root.getAsJsonObject("queue")?.get("context")
            ?.takeIf { it.isJsonPrimitive }?.asInt?.takeIf { it > 0 }
        // Entries without an id are dropped, and a missing label falls back to the id.
        val raw = root.get("lexicons")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
            val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = o.text("id") ?: return@mapNotNull null
            Choice(id, o.text("label") ?: id, o.flag("proposed"), o.flag("wider"))
        }.orEmpty()
        // One choice per id; the first one wins.
        val lexicons = raw.distinctBy { it.id }
        // This set of ids is what both the suggestions' lexicon and `proposed` are checked
        // against.
        val ids = lexicons.map { it.id }.toSet()
        // If `lexicon_suggestions` is present but is not an array, this throws and the whole
        // answer falls back to empty. If it is absent, the suggestions list is simply empty.
        val suggestions = root.getAsJsonArray("lexicon_suggestions")
            ?.mapNotNull { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val name = o.text("name") ?: return@mapNotNull null
                Suggestion(
                    name = name,
                    kind = o.text("kind")?.takeIf { it in KINDS } ?: "terms",
                    heard = o.get("heard")?.takeIf { it.isJsonArray }?.asJsonArray
                        ?.mapNotNull { it.takeIf { h -> h.isJsonPrimitive }?.asString?.trim()?.takeIf(String::isNotEmpty) }
                        ?.distinct()
                        ?: emptyList(),
                    lexicon = o.text("lexicon")?.takeIf { it in ids },
                )
            }
            // One suggestion per name, case-insensitive; the first one wins.
            ?.distinctBy { it.name.lowercase() }
            ?: emptyList()
        // The server's pick is kept only when it names one of the offered lexicons.
        val proposed = root.text("proposed")?.takeIf { it in ids }
        Answer(position = position, suggestions = suggestions, lexicons = lexicons, proposed = proposed)
    }.getOrDefault(Answer(null, emptyList()))

    /**
     * The lexicon a suggested name files into by default: its own suggested
     * lexicon when offered, else the personal lexicon, else the first one.
     */
    fun preset(s: Suggestion, lexicons: List<Choice>): String? {
        // The caller may pass a different list than the answer's own, so membership is checked
        // again here.
        s.lexicon?.let { if (it in lexicons.map(Choice::id)) return it }
        // For example, with lexicons [conclave, personal] and no suggested lexicon, this returns
        // "personal". An empty list reaches the last line and gives null.
        lexicons.firstOrNull { it.id == PERSONAL }?.let { return it.id }
        return lexicons.firstOrNull()?.id
    }

    /** The built-in names for the two built-in lexicons, the server's own
     *  label otherwise, marked when proposed. */
    fun choiceLabel(c: Choice): String {
        // For the two built-in ids, the server's label is ignored.
        val base = when (c.id) {
            PERSONAL -> L.t(R.string.context_pass_mon_lexique)
            CONCLAVE -> L.t(R.string.context_pass_lexique_conclave)
            else -> c.label
        }
        // The proposed marker wraps the chosen base label.
        return if (c.proposed) L.t(R.string.context_pass_lexique_propose, base) else base
    }

    /** The quoted heard forms behind a name; null when there are none. */
    fun heardLine(s: Suggestion): String? =
        s.heard.takeIf { it.isNotEmpty() }
            ?.joinToString(L.t(R.string.context_pass_ni)) { L.quote(it) }
            ?.let { L.t(R.string.context_pass_pas, it) }

    /** The extra line shown for a lexicon whose names also file elsewhere;
     *  null otherwise. */
    fun widerLine(c: Choice?): String? = c?.takeIf { it.wider }?.let { L.t(R.string.context_pass_lu_aussi) }

    /** Where the chosen names are filed. */
    fun suggestionsPath(id: String) = "/api/audio/recordings/$id/lexicon-suggestions"

    /** Each chosen name with its target lexicon, at most [MAX_ITEMS] —
     *  `{"items":[{"name","kind","heard","lexicon"}]}`, `heard` only when
     *  there are heard forms. */
    fun suggestionsBody(picked: List<Pair<Suggestion, String>>): String = JsonObject().apply {
        // Pairs are written in the order they were picked.
        add("items", JsonArray().also { arr ->
            picked.take(MAX_ITEMS).forEach { (s, lexicon) ->
                arr.add(
                    JsonObject().apply {
                        addProperty("name", s.name)
                        addProperty("kind", s.kind)
                        if (s.heard.isNotEmpty()) {
                            add("heard", JsonArray().also { h -> s.heard.forEach(h::add) })
                        }
                        // The target written here is the lexicon the caller paired with the name,
                        // not s.lexicon.
                        addProperty("lexicon", lexicon)
                    },
                )
            }
        })
    }.toString()

    /** One filed name, the lexicon it landed in and its [status]. */
    data class Filed(val name: String, val lexicon: String, val status: String)

    /**
     * The filed items of an answer, or null when the body cannot be read.
     * Items without a name or a status are skipped.
     */
    fun filed(body: String): List<Filed>? = runCatching {
        // A body without `items` leads to a call on null, which throws, so the result is null
        // rather than an empty list.
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("items")
            .mapNotNull { el ->
                val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val name = o.text("name") ?: return@mapNotNull null
                val status = o.text("status") ?: return@mapNotNull null
                Filed(name = name, lexicon = o.text("lexicon") ?: "", status = status)
            }
    }.getOrNull()

    /** One line counting the added, proposed and already known names; other
     *  statuses are not counted. */
    fun filedMessage(items: List<Filed>): String {
        // Statuses are compared exactly, and any other value is left out of every count.
        val added = items.count { it.status == "added" }
        val proposed = items.count { it.status == "proposed" }
        val known = items.count { it.status == "known" }
        val parts = mutableListOf<String>()
        // The first part uses the full wording, later parts the short one.
        fun tone(n: Int, one: Int, many: Int, oneNext: Int, manyNext: Int) {
            if (n > 0) {
                val first = parts.isEmpty()
                // For example, 2 added and 1 known gives the full plural wording with 2, then the
                // short singular wording, joined by ", ".
                parts += if (n == 1) L.t(if (first) one else oneNext) else L.t(if (first) many else manyNext, n)
            }
        }
        tone(
            added, R.string.context_pass_1_nom_ajoute, R.string.context_pass_noms_ajoutes,
            R.string.context_pass_1_ajoute, R.string.context_pass_ajoutes,
        )
        tone(
            proposed, R.string.context_pass_1_nom_propose, R.string.context_pass_noms_proposes,
            R.string.context_pass_1_propose, R.string.context_pass_proposes,
        )
        tone(
            known, R.string.context_pass_1_nom_deja, R.string.context_pass_noms_deja,
            R.string.context_pass_1_deja, R.string.context_pass_deja,
        )
        // Nothing counted falls back to a neutral phrase rather than an empty line.
        return parts.joinToString(", ").ifEmpty { L.t(R.string.context_pass_rien_ajoute) }
    }

    /**
     * Append chosen names to their kind's list of a lexicon, skipping names
     * already there (case-insensitive). Returns a new lexicon.
     */
    fun merge(lexicon: Lexicon, picked: List<Suggestion>): Lexicon {
        fun add(list: List<String>, kind: String): List<String> {
            // The set starts with the names already in the list, lowercased. seen.add returns
            // false for repeats, so duplicates within picked are dropped as well. For example,
            // ["Ana"] with "ana", "Bo" and "bo" picked gives ["Ana", "Bo"].
            val seen = list.map { it.lowercase() }.toMutableSet()
            val fresh = picked.filter { it.kind == kind && seen.add(it.name.lowercase()) }.map { it.name }
            return list + fresh
        }
        // copy keeps every other field of the Lexicon and replaces only the three lists.
        return lexicon.copy(
            people = add(lexicon.people, "people"),
            orgs = add(lexicon.orgs, "orgs"),
            terms = add(lexicon.terms, "terms"),
        )
    }

    /** The line on the server's answer: 404/405 mean the server is too old;
     *  [position] adds the queue place when the answer carried one. */
    fun message(code: Int, error: String?, position: Int? = null): String = when {
        // An error always takes precedence over a queue position.
        error != null -> if (code == 404 || code == 405) {
            L.t(R.string.context_pass_conclave_doit_etre_mis_jour)
        } else {
            RetouchState.clean(error)
        }
        // The queue place's first letter is lowercased so that it continues the sentence after the
        // request text.
        position != null -> L.t(R.string.context_pass_amelioration_demandee) +
            QueuePlace.inQueue(position).replaceFirstChar { it.lowercase() }
        else -> L.t(R.string.context_pass_amelioration_demandee_2)
    }
}
