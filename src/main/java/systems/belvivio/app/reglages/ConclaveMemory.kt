/*
 * Reads the server's JSON state for two memory scopes (conclave and personal) into immutable data
 * classes, cleans memory text, builds comparison keys for names, and formats count summaries and
 * history labels. A pending write is a Sent value, stored as JSON through codec. layer passes
 * codec, shown and applySent to PersistedChanges, so a queued text is laid over the server State
 * until the server's text matches it. Reading is lenient: a missing or wrongly typed field falls
 * back to a default instead of throwing, but parse still needs well-formed JSON with an object at
 * its root.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Normalizer
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * Mémoire lexicale — l'état lu du serveur et les règles de texte associées.
 */
object ConclaveMemory {
    /** Les deux portées d'écriture. */
    const val CONCLAVE = "conclave"
    /**
     * State.scope and State.with send every name other than CONCLAVE to the personal scope,
     * including unknown names.
     */
    const val PERSONAL = "personal"

    /**
     * A pending write holds the whole new text of one scope, not a diff.
     */
    data class Sent(val scope: String, val text: String)

    /** Encodage JSON d'un envoi en attente. */
    val codec = object : PersistedChanges.Codec<Sent> {
        override fun encode(c: Sent) = JsonObject().apply {
            addProperty("scope", c.scope)
            addProperty("text", c.text)
        }.toString()

        /**
         * Returns null for malformed JSON, a missing key or a non-string value, because getOrNull
         * swallows whatever parsing or asString throws.
         */
        override fun decode(text: String) =
            runCatching {
                val o = JsonParser.parseString(text).asJsonObject
                Sent(o["scope"].asString, o["text"].asString)
            }.getOrNull()
    }

    data class Counts(val names: Int, val heard: Int, val instructions: Int)

    data class Version(
        val version: Int,
        val at: String?,
        val by: String?,
        val byName: String?,
        val text: String,
        val added: List<String>,
        val removed: List<String>,
        val revertedTo: Int?,
        val withdrawn: Int = 0,
        val redacted: Int = 0,
    )

    /** Un nom appris, avec sa provenance et son enregistrement. */
    data class Learned(val name: String, val provenance: String, val recording: String?, val count: Int)

    data class Scope(
        val text: String,
        val version: Int,
        val updatedAt: String?,
        val by: String?,
        val byName: String?,
        val canEdit: Boolean,
        val counts: Counts,
        val queued: Boolean,
        val history: List<Version>,
        val learned: List<Learned> = emptyList(),
    ) {
        /** Les noms appris encore présents dans le texte (hors titres). */
        fun learnedShown(): List<Learned> {
            // Keys come from cleaned non-empty lines, with headings starting with "#" skipped and
            // each line passed through norm. A learned name counts as shown when some non-heading
            // line has the same key, whatever its bullet or letter case.
            val shown = lines(text).filter { !it.startsWith("#") }.map(::norm).toSet()
            return learned.filter { norm(it.name) in shown }
        }
    }

    data class State(
        val conclave: Scope,
        val personal: Scope,
        val learnsInto: String,
        val learnNames: Boolean = true,
    ) {
        /**
         * with changes only the chosen scope through copy and keeps learnsInto and learnNames.
         */
        fun scope(name: String) = if (name == CONCLAVE) conclave else personal
        fun with(name: String, s: Scope) =
            if (name == CONCLAVE) copy(conclave = s) else copy(personal = s)
    }

    private fun str(o: JsonObject?, k: String) = o?.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A non-numeric primitive yields null because the failing asInt is caught. bool works the same
     * way but ends at false.
     */
    private fun int(o: JsonObject?, k: String) = o?.get(k)?.takeIf { it.isJsonPrimitive }
        ?.runCatching { asInt }?.getOrNull()

    private fun bool(o: JsonObject?, k: String) = o?.get(k)?.takeIf { it.isJsonPrimitive }
        ?.runCatching { asBoolean }?.getOrNull() ?: false

    /**
     * Array elements that are not primitives are dropped, so the list may be shorter than the JSON
     * array.
     */
    private fun strings(o: JsonObject?, k: String): List<String> {
        val a = o?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return a.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }
    }

    /** Lit une portée ; absente, elle est vide. */
    fun scope(o: JsonObject?): Scope {
        // A missing scope becomes the shared EMPTY value: empty text, version 0, no edit right and
        // no history.
        if (o == null) return EMPTY
        val c = o["counts"]?.takeIf { it.isJsonObject }?.asJsonObject
        // A history entry is dropped when it is not an object or has no integer version. Every
        // other field falls back to null, an empty text or list, or 0.
        val history = o["history"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
            val v = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            Version(
                version = int(v, "version") ?: return@mapNotNull null,
                at = str(v, ""),
                by = str(v, ""),
                byName = str(v, "by_name"),
                text = str(v, "text").orEmpty(),
                added = strings(v, "added"),
                removed = strings(v, "removed"),
                revertedTo = int(v, "reverted_to"),
                withdrawn = int(v, "withdrawn") ?: 0,
                redacted = int(v, "redacted") ?: 0,
            )
        } ?: emptyList()
        return Scope(
            text = str(o, "text").orEmpty(),
            version = int(o, "version") ?: 0,
            updatedAt = str(o, "updated_at"),
            by = str(o, ""),
            byName = str(o, "by_name"),
            canEdit = bool(o, "can_edit"),
            counts = Counts(int(c, "names") ?: 0, int(c, "heard") ?: 0, int(c, "instructions") ?: 0),
            queued = bool(o, "queued"),
            history = history,
            learned = o["learned"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
                val l = e.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // An entry with a missing or blank name is skipped. Provenance falls back to a
                // localized label and count falls back to 1.
                Learned(
                    name = str(l, "name")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                    provenance = str(l, "provenance") ?: L.t(R.string.conclave_memory_appris_correction),
                    recording = str(l, "recording"),
                    count = int(l, "count") ?: 1,
                )
            } ?: emptyList(),
        )
    }

    /** Lit l'état renvoyé par le serveur : les deux portées, où apprendre, et si l'on apprend les noms. */
    fun parse(json: String): State {
        // Throws when the text is not valid JSON or its root is not an object. Only fields below
        // the root are read leniently.
        val root = JsonParser.parseString(json).asJsonObject
        return State(
            conclave = scope(root[CONCLAVE]?.takeIf { it.isJsonObject }?.asJsonObject),
            personal = scope(root[PERSONAL]?.takeIf { it.isJsonObject }?.asJsonObject),
            learnsInto = if (str(root, "learns_into") == PERSONAL) PERSONAL else CONCLAVE,
            learnNames = root["learn_names"]?.takeIf { it.isJsonPrimitive }
                ?.runCatching { asBoolean }?.getOrNull() ?: true,
        )
    }

    /** Fins de ligne unifiées, espaces serrés, lignes vides consécutives fusionnées, fin coupée. */
    fun clean(text: String): String {
        val out = mutableListOf<String>()
        // CRLF and lone CR both become LF before the split, so text from any platform splits the
        // same way.
        for (line in text.replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())) {
            val kept = line.trim().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
            // A blank line is skipped at the start or after another blank, so a run of blanks
            // collapses into one and leading blanks disappear.
            if (kept.isEmpty() && (out.isEmpty() || out.last().isEmpty())) continue
            out.add(kept)
        }
        // Trailing blanks are trimmed so the result never ends with an empty line.
        while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.size - 1)
        return out.joinToString("\n")
    }

    /** Clé de comparaison d'un nom : puces ôtées, forme NFKD, casse tombée, espaces serrés. */
    fun norm(s: String): String {
        // The bullet prefixes are removed only after trim, so indented bullets are handled too.
        var t = s.trim().removePrefix("- ").removePrefix("* ").removePrefix("")
        t = Normalizer.normalize(t, Normalizer.Form.NFKD).replace(Regex(""), "").lowercase()
        t = t.replace(Regex(""), " ").trim()
        return t.split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Retire une entrée du texte, hors des sections de consignes. */
    fun withoutName(text: String, name: String): String {
        val k = norm(name)
        var under: String? = null
        val out = mutableListOf<String>()
        for (line in clean(text).split(*charArrayOf())) {
            // Each heading is remembered in lowercase. Lines under a heading containing "consigne"
            // are kept even when they match. Lines before any heading have under null, so they can
            // be removed.
            if (line.startsWith("#")) under = line.lowercase()
            else if (line.isNotEmpty() && under?.contains("consigne") != true && norm(line) == k) continue
            out.add(line)
        }
        // Cleaning again removes the blank runs that a deleted line can leave behind.
        return clean(out.joinToString("\n"))
    }

    /**
     * Only non-empty cleaned lines, so blank separators never count as entries.
     */
    fun lines(text: String): List<String> = clean(text).split(*charArrayOf()).filter { it.isNotEmpty() }

    fun summary(c: Counts): String {
        // A zero count gives null and its part is dropped. A count of 1 takes the singular form,
        // and larger counts take the plural.
        fun n(count: Int, one: String, many: String) =
            if (count == 0) null else "$count ${if (count > 1) many else one}"
        val parts = listOfNotNull(
            n(c.names, "", "noms"),
            n(c.heard, "mal entendu", "mal entendus"),
            n(c.instructions, "consigne", "consignes"),
        )
        // When all three counts are zero, a localized empty-memory label is returned.
        return parts.joinToString("").ifEmpty { L.t(R.string.conclave_memory_vide) }
    }

    fun author(v: Version): String = when {
        // A revert takes precedence over the kind of author. The author's name is appended only
        // when byName is known.
        v.revertedTo != null ->
            L.t(R.string.conclave_memory_retour_version, v.revertedTo) +
                v.byName?.let { L.t(R.string.invitation_notices_par, it) }.orEmpty()
        v.by == "model" || v.by == "systeme" -> L.t(R.string.conclave_memory_mise_jour_par_conclave)
        v.by == "lexique" -> L.t(R.string.conclave_memory_reprise_ancien_lexique)
        v.by == "lexique-delai" -> L.t(R.string.conclave_memory_nom_ajoute_apres_24_h)
        else -> L.t(R.string.conclave_memory_modifiee_par, v.byName ?: L.t(R.string.share_sheet_membre))
    }

    fun delta(v: Version): String {
        // Only added, removed and withdrawn lines are counted; redacted is not shown here.
        val a = v.added.size; val r = v.removed.size; val w = v.withdrawn
        val parts = listOfNotNull(
            a.takeIf { it > 0 }?.let { L.t(R.string.conclave_memory_ligne_ajoutee, it, if (it > 1) "" else "", if (it > 1) "" else "") },
            r.takeIf { it > 0 }?.let { L.t(R.string.conclave_memory_retiree, it, if (it > 1) "" else "") },
            w.takeIf { it > 0 }?.let { L.t(R.string.conclave_memory_ligne_retiree_toutes_versions, it, if (it > 1) "" else "", if (it > 1) "" else "") },
        )
        // A version with no counted change gets a localized no-change label instead of an empty
        // string.
        return parts.joinToString("").ifEmpty { L.t(R.string.conclave_memory_aucune_ligne_changee) }
    }

    private val EMPTY = Scope("", 0, null, null, null, false, Counts(0, 0, 0), false, emptyList())

    /**
     * One storage key per scope, for example key(PERSONAL) gives "memory:personal".
     */
    fun key(scope: String) = "memory:$scope"

    /**
     * Both texts are cleaned before comparing, so differences only in line endings or blank lines
     * still count as shown.
     */
    fun shown(server: State, s: Sent) = clean(server.scope(s.scope).text) == clean(s.text)

    /**
     * Only the text of the target scope is replaced. The server's version, history, counts and
     * learned names stay, and an already shown write returns the same State unchanged.
     */
    fun applySent(server: State, s: Sent): State =
        if (shown(server, s)) server
        else server.with(s.scope, server.scope(s.scope).copy(text = clean(s.text)))

    /** Couche des changements persistés, rapprochés par `shown` et appliqués par `applySent`. */
    fun layer(store: PersistedChanges.Store): PersistedChanges<State, Sent> =
        PersistedChanges(store, codec, ::shown, ::applySent)
}
