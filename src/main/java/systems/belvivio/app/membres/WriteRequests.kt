/*
 * Decodes pending write-approval batches from server JSON, turns them into display texts, encodes
 * one batch back to JSON, and reads the server's reply to a decision. Data goes through parse or
 * decode, then batch, then item, and malformed pieces are dropped along the way rather than
 * failing the whole read. title, spaceName and said build the texts for a card. next, together
 * with the process-wide Shown set, picks the first batch not yet shown. outcome maps the HTTP code
 * and body of a decision reply to an Outcome, which said then renders.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.reglages.SensitiveThemes

/**
 * Le modèle des **approbations d'écriture**, son décodage et son encodage.
 */
object WriteRequests {

    /**
     * The only two part values item accepts; any other part drops the item.
     */
    const val LEXICON = "lexicon"
    const val ROUTING = "routing"

    /**
     * Space identifiers that spaceName labels with fixed strings instead of the item's name.
     */
    const val CONCLAVE = "conclave"
    const val ME = "me"

    data class Item(
        val space: String,
        val name: String,
        val part: String,
        val before: String,
        val after: String,
        val added: List<String>,
        val removed: List<String>,
        val sensitive: Boolean,
    )

    data class Batch(
        val id: String,
        val assistant: String,
        val at: String?,
        val expires: String?,
        val items: List<Item>,
    )

    enum class Decision(val wire: String) {
        APPROVE("approve"),
        DENY("deny"),
    }

    enum class Status { APPLIED, DENIED, CONFLICT, GONE }

    /**
     * A null status means the reply could not be taken as a result, and error then holds the
     * reason; ok is true for every recognised status.
     */
    data class Outcome(val status: Status? = null, val changed: String? = null, val error: String? = null) {
        val ok: Boolean get() = status != null
    }

    /**
     * batch drops any batch whose id does not match this pattern, for example a prefix followed by
     * 15 hex digits or by uppercase hex.
     */
    private val ID = Regex("^wq_[0-9a-f]{16}$")

    /** Les *batches* d'un corps de réponse ; une liste vide s'il est absent ou illisible. */
    fun parse(body: String?): List<Batch> = try {
        // A malformed body or a root that is not an object throws, and the catch turns that into
        // an empty list.
        if (body == null) emptyList()
        else JsonParser.parseString(body).asJsonObject.let(::batches)
    } catch (e: Throwable) { emptyList() }

    /** Les *batches* contenus dans le tableau `writes` d'un corps de réponse. */
    fun batches(o: JsonObject): List<Batch> {
        val arr = o["writes"]
        if (arr == null || !arr.isJsonArray) return emptyList()
        // Entries that are not objects, or that batch rejects, are skipped, so one bad entry does
        // not hide the others.
        return arr.asJsonArray.mapNotNull { el -> el.obj()?.let(::batch) }
    }

    fun batch(o: JsonObject): Batch? {
        // The id is checked first, so an invalid id rejects the batch before its items are read.
        val id = o.str("id")?.takeIf { ID.matches(it) } ?: return null
        val items = o["items"]
        var list = emptyList<Item>()
        if (items != null && items.isJsonArray)
            list = items.asJsonArray.mapNotNull { el -> el.obj()?.let(::item) }
        // Un lot sans élément n'a rien à montrer : il est écarté.
        if (list.isEmpty()) return null
        return Batch(
            id = id,
            assistant = o.str("assistant")?.takeIf { it.isNotBlank() } ?: "Assistant",
            at = o.str("at"),
            expires = o.str("expires"),
            items = list,
        )
    }

    fun item(o: JsonObject): Item? {
        // An item needs a known part and a non-blank space; without either it is dropped.
        val part = o.str("part")?.takeIf { it == LEXICON || it == ROUTING } ?: return null
        val space = o.str("space")?.takeIf { it.isNotBlank() } ?: return null
        return Item(
            space = space,
            name = o.str("name")?.takeIf { it.isNotBlank() } ?: space,
            part = part,
            before = o.str("before") ?: "",
            after = o.str("after") ?: "",
            added = o.lines("added"),
            removed = o.lines("removed"),
            sensitive = o["sensitive"]?.takeIf { it.isJsonPrimitive }
                ?.runCatching { asBoolean }?.getOrDefault(false) ?: false,
        )
    }

    /** L'espace : « Conclave », « moi », un bloc protégé, ou son nom. */
    fun spaceName(i: Item, open: (space: String) -> String?): String = when {
        // The fixed spaces are tested before sensitive, so a sensitive item in the conclave or me
        // space still gets its fixed label. For other sensitive items, open may supply a name, and
        // a null from open falls back to the protected label.
        i.space == CONCLAVE -> L.t(R.string.spaces_conclave)
        i.space == ME -> L.t(R.string.spaces_me)
        i.sensitive -> open(i.space) ?: SensitiveThemes.PROTECTED
        else -> i.name
    }

    fun partName(i: Item): String =
        if (i.part == ROUTING) L.t(R.string.write_requests_part_description) else L.t(R.string.tab_pages_lexique)

    /** Le titre d'une carte : un seul élément est nommé, plusieurs sont comptés. */
    fun title(b: Batch, open: (space: String) -> String?): String {
        val name = ReadRequests.shortName(b.assistant)
        // singleOrNull is null when there are two or more items. Three items, for example, give
        // the "many" title with the count 3.
        val one = b.items.singleOrNull()
            ?: return L.t(R.string.write_requests_title_many, name, b.items.size)
        val space = spaceName(one, open)
        return if (one.part == ROUTING)
            L.t(R.string.write_requests_title_routing, name, space)
        else
            L.t(R.string.write_requests_title_lexicon, name, space)
    }

    fun connection(b: Batch): String? {
        val short = ReadRequests.shortName(b.assistant)
        // Returns null when shortName gives back the assistant unchanged, so the connection line
        // appears only when the short form differs.
        return if (b.assistant == short) null
        else L.t(R.string.assistant_reads_connexion, b.assistant)
    }

    /** Le message à montrer pour une issue. */
    fun said(o: Outcome, name: (String) -> String = { it }): String = when (o.status) {
        Status.APPLIED -> L.t(R.string.write_requests_applied)
        Status.DENIED -> L.t(R.string.write_requests_denied)
        // A missing changed field passes an empty string to name.
        Status.CONFLICT -> L.t(R.string.write_requests_conflict, name(o.changed ?: ""))
        Status.GONE -> NoticeTarget.Texts.REQUEST_GONE
        // With no status, the error, or a default "impossible" text, goes through
        // ServerApi.sentence into the kept message.
        null -> L.t(R.string.write_requests_kept, ServerApi.sentence(o.error ?: L.t(R.string.read_requests_reponse_impossible)))
    }

    /** Le suivant à montrer, en ignorant les *batches* déjà vus ; `null` s'il n'y a plus rien. */
    fun next(batches: List<Batch>, shown: Set<String>): Batch? =
        batches.firstOrNull { it.id !in shown }

    /**
     * Writes the same keys that batch and item read, so decode gives back an equal Batch. at and
     * expires are left out when null, and decode reads them back as null.
     */
    fun encode(b: Batch): String {
        val o = JsonObject()
        o.addProperty("id", b.id)
        o.addProperty("assistant", b.assistant)
        b.at?.let { o.addProperty("at", it) }
        b.expires?.let { o.addProperty("expires", it) }
        val arr = JsonArray()
        for (i in b.items) {
            val x = JsonObject()
            x.addProperty("space", i.space)
            x.addProperty("name", i.name)
            x.addProperty("part", i.part)
            x.addProperty("before", i.before)
            x.addProperty("after", i.after)
            x.addProperty("sensitive", i.sensitive)
            x.add("added", JsonArray().also { a -> i.added.forEach { a.add(it) } })
            x.add("removed", JsonArray().also { a -> i.removed.forEach { a.add(it) } })
            arr.add(x)
        }
        o.add("items", arr)
        return o.toString()
    }

    /**
     * A null text gives null, and a parse failure or a rejected batch also gives null.
     */
    fun decode(text: String?): Batch? =
        try { text?.let { JsonParser.parseString(it).asJsonObject.let(::batch) } } catch (e: Throwable) { null }

    /**
     * Ce qui a déjà été **montré** depuis le lancement.
     */
    object Shown {
        /**
         * all copies the set while holding its lock, because iterating a synchronized set needs
         * that lock. add and forget use the set's own locking.
         */
        private val ids = Collections.synchronizedSet(mutableSetOf<String>())
        fun all(): Set<String> = synchronized(ids) { ids.toSet() }
        fun add(id: String) { ids.add(id) }
        fun forget(id: String) { ids.remove(id) }
    }

    /**
     * Lit la réponse du serveur et renvoie ce qu'il en advient.
     */
    fun outcome(code: Int, body: String?, error: String?): Outcome {
        // These codes are checked before error, so they map to GONE even when an error is also
        // given.
        if (code == 410 || code == 404 || code == 409)
            return Outcome(Status.GONE)
        if (error != null) return Outcome(error = error)
        val write = try {
            // A null body becomes "", which parses to JSON null. asJsonObject then throws, and the
            // reply counts as unreadable.
            JsonParser.parseString(body ?: "").asJsonObject.getAsJsonObject("write")
        } catch (e: Throwable) { null }
            ?: return Outcome(error = L.t(R.string.membres_api_reponse_serveur_illisible))
        return when (write.str("status")) {
            "applied" -> Outcome(Status.APPLIED)
            "denied" -> Outcome(Status.DENIED)
            "conflict" -> Outcome(Status.CONFLICT, changed = write.str("changed"))
            "expired" -> Outcome(Status.GONE)
            else -> Outcome(error = L.t(R.string.membres_api_reponse_serveur_illisible))
        }
    }

    private fun JsonElement.obj(): JsonObject? = if (isJsonObject) asJsonObject else null
    /**
     * Returns null for a missing or non-primitive value, while a number comes back as its text.
     */
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.lines(k: String): List<String> {
        val e = get(k)
        if (e == null || !e.isJsonArray) return emptyList()
        // Entries that are not primitives are dropped, and the others are kept as strings.
        return e.asJsonArray.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
    }
}
