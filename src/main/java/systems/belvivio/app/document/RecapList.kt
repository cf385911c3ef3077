/*
 * Turns the server's document rows for a recording into what the screen lists and labels, and
 * keeps a JSON copy of them for the cache. Server JSON passes through parse or decode into Recap
 * rows, then of, shown and newestFirst, and step assigns each row its label. Documents asked for
 * locally are stored as Asked entries through codec and key. Through layer, applyAsked adds each
 * one as a local queued row until shown finds it on the server. step and place read the whole list
 * because a row's rank depends on the rows around it.
 */
package systems.belvivio.app.document

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.HubJson
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.QueuePlace

/**
 * La liste des documents d'un enregistrement : lecture de la réponse du serveur,
 * sérialisation pour le cache, libellés d'état affichés, et demandes locales encore
 * absentes de la liste du serveur.
 */
object RecapList {

    /** Une demande de document envoyée, pas encore forcément visible côté serveur. */
    data class Asked(val id: String?, val format: String, val consigne: String?)

    /**
     * Sérialise une demande en JSON ([Asked]) ; un texte illisible se relit en null.
     */
    val codec: PersistedChanges.Codec<Asked> = object : PersistedChanges.Codec<Asked> {
        /**
         * The id and consigne keys are left out when null, and decode reads a missing key back as
         * null.
         */
        override fun encode(c: Asked): String = JsonObject().apply {
            c.id?.let { addProperty("id", it) }
            addProperty("format", c.format)
            c.consigne?.let { addProperty("consigne", it) }
        }.toString()

        /**
         * Any failure gives null rather than an exception, such as text that is not a JSON object
         * or a missing format, whose null element throws on asString.
         */
        override fun decode(text: String): Asked? = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            Asked(
                id = o.get("id")?.takeUnless { it.isJsonNull }?.asString,
                format = o.get("format").asString,
                consigne = o.get("consigne")?.takeUnless { it.isJsonNull }?.asString,
            )
        }.getOrNull()
    }

    /**
     * La réponse brute redevenue des lignes. Absent ≠ vide : sans tableau « recaps »,
     * on rend null plutôt qu'une liste vide.
     */
    fun parse(obj: JsonObject?): List<ServerApi.Recap>? {
        // A null object, or a "recaps" member that is missing or not an array, returns null, so
        // callers can tell an absent list from an empty one.
        val rows = obj?.get("recaps")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        // Elements that are not objects are skipped, and so are objects for which parseRecap
        // returns null.
        return rows.filter { it.isJsonObject }.mapNotNull { HubJson.parseRecap(it.asJsonObject) }
    }

    /**
     * La liste du serveur quand elle existe, sinon le seul document connu (ou rien).
     */
    fun of(list: List<ServerApi.Recap>?, single: ServerApi.Recap?): List<ServerApi.Recap> =
        list ?: listOfNotNull(single)

    /**
     * Ce que l'on montre : la liste du poste, moins le raté remplacé par une relance parue
     * depuis, demandée comme lui pour la même version.
     */
    fun shown(list: List<ServerApi.Recap>): List<ServerApi.Recap> = list.filterIndexed { i, doc ->
        !(doc.status == "failed" && list.drop(i + 1).any { later ->
            later.format == doc.format && (later.consigne ?: "") == (doc.consigne ?: "")
        })
    }

    /**
     * Vrai pour une transcription non scellée.
     */
    fun printedOnRead(d: ServerApi.Recap): Boolean =
        d.format == RecapDocument.Format.TRANSCRIPTION.id && !d.sealed

    /**
     * Les formats proposés : le menu complet hors lecture seule ; en lecture seule,
     * la transcription seule, ou rien si l'enregistrement est scellé.
     */
    fun offered(readOnly: Boolean, sealed: Boolean): List<RecapDocument.Format> =
        if (!readOnly) RecapDocument.Format.MENU
        else if (sealed) emptyList()
        else listOf(RecapDocument.Format.TRANSCRIPTION)

    /**
     * La liste dans l'ordre inverse.
     */
    fun newestFirst(list: List<ServerApi.Recap>): List<ServerApi.Recap> = list.reversed()

    /**
     * Le rang d'une génération manuelle en file : les générations en cours d'abord, puis
     * sa position parmi les demandes en file, à partir de 1. Null si elle n'est pas en file,
     * si elle est automatique, ou introuvable.
     */
    fun place(list: List<ServerApi.Recap>, doc: ServerApi.Recap): Int? {
        // Automatic generations and rows in any other status get no rank.
        if (doc.status != "queued" || doc.auto) return null
        // Only manual queued rows are counted in the queue, while running rows of any kind,
        // automatic included, are counted ahead of them.
        val queued = list.filter { it.status == "queued" && !it.auto }
        val running = list.count { it.status == "running" }
        // The document matches by identity, or by id when it has one, so a local row without an id
        // is found only as the same instance.
        val i = queued.indexOfFirst { it === doc || (doc.id != null && it.id == doc.id) }
        // Example: with 2 running rows and doc as the second manual queued row, i is 1 and the
        // result is 2 + 1 + 1 = 4.
        return if (i >= 0) running + i + 1 else null
    }

    /** Libellé d'un document à demander à nouveau. */
    val TO_ASK: String get() = L.t(R.string.recap_list_demander)

    /**
     * This is the same condition under which step shows TO_ASK, with the added need for a known
     * format to ask for.
     */
    fun toAsk(doc: ServerApi.Recap, sealedFull: Boolean): Boolean = sealedFull && doc.waiting && doc.format != null

    /**
     * Le libellé d'état d'une ligne : attente, mise à jour automatique, échec d'une mise
     * à jour automatique, sinon l'état tiré du statut.
     */
    fun step(list: List<ServerApi.Recap>, doc: ServerApi.Recap, sealedFull: Boolean = false): String? {
        // Waiting is checked first and wins over every other state.
        if (doc.waiting) return if (sealedFull) TO_ASK else WAITING_DEEP
        // The automatic-update labels apply only to rows that are already readable.
        if (doc.auto && doc.busy && doc.readable) return UPDATING
        if (doc.auto && doc.status == "failed" && doc.readable) return NOT_UPDATED
        return stepOf(list, doc)
    }

    val WAITING_DEEP: String get() = L.t(R.string.recap_list_apres_version_approfondie)

    val UPDATING: String get() = L.t(R.string.update_mise_jour)

    val NOT_UPDATED: String get() = L.t(R.string.recap_list_non_mis_jour)

    /** Libellé d'une transcription en cours. */
    val PRINTING: String get() = L.t(R.string.recap_list_mise_page)

    /**
     * For queued rows the running count is taken back out of place, so only the rank among manual
     * queued rows is shown; in the example above, 4 − 2 gives inQueue(2). Rows with no rank fall
     * back to the generic waiting label, and unknown statuses get no label.
     */
    private fun stepOf(list: List<ServerApi.Recap>, doc: ServerApi.Recap): String? = when (doc.status) {
        "queued" -> place(list, doc)?.let { QueuePlace.inQueue(it - list.count { d -> d.status == "running" }) }
            ?: L.t(R.string.devices_page_attente)
        "attente_telephone" -> L.t(R.string.main_activity_envoi_conclave)
        "running" -> if (doc.format == RecapDocument.Format.TRANSCRIPTION.id) PRINTING
            else L.t(R.string.recap_list_redaction)
        "failed" -> L.t(R.string.recap_list_non_redige)
        else -> null
    }

    /** La clé de cache d'un document ; sans id, celle de l'enregistrement. */
    fun cacheKey(recordingId: String, docId: String?): String =
        if (docId.isNullOrBlank()) recordingId else "$recordingId.doc.$docId"

    /**
     * L'id du premier document terminé et non automatique, dans l'ordre de la liste.
     */
    fun legacyHolder(list: List<ServerApi.Recap>): String? =
        list.firstOrNull { it.done && !it.auto }?.id

    /** Un document automatique terminé dont la date de mise à jour diffère de celle enregistrée. */
    fun stale(d: ServerApi.Recap, saved: String?): Boolean =
        d.auto && d.done && saved != null && saved != d.updatedAt

    // La liste sérialisée en JSON, relue par decode.
    fun encode(list: List<ServerApi.Recap>): String = JsonArray().apply {
        // Each row is written with toJson, so the text stays a JSON array that decode can read.
        list.forEach { add(toJson(it)) }
    }.toString()

    fun decode(text: String?): List<ServerApi.Recap>? {
        // Null or blank text means nothing is cached, and the result is null, not an empty list.
        if (text.isNullOrBlank()) return null
        // Text that is not a JSON array is caught here and also gives null.
        return runCatching {
            JsonParser.parseString(text).asJsonArray
                .filter { it.isJsonObject }
                .mapNotNull { HubJson.parseRecap(it.asJsonObject) }
        }.getOrNull()
    }

    /**
     * Null fields are left out, and the boolean flags are written only when true.
     */
    private fun toJson(r: ServerApi.Recap): JsonObject = JsonObject().apply {
        addProperty("status", r.status)
        r.id?.let { addProperty("id", it) }
        r.where?.let { addProperty("where", it) }
        r.format?.let { addProperty("format", it) }
        r.consigne?.let { addProperty("consigne", it) }
        r.requestedAt?.let { addProperty("requested_at", it) }
        r.updatedAt?.let { addProperty("updated_at", it) }
        r.error?.let { addProperty("error", it) }
        r.pages?.let { addProperty("pages", it) }
        r.model?.let { addProperty("model", it) }
        r.title?.let { addProperty("title", it) }
        if (r.auto) addProperty("auto", true)
        if (r.updating) addProperty("updating", true)
        if (r.sealed) addProperty("sealed", true)
        if (r.unread) addProperty("unread", true)
    }

    /**
     * Vrai si la demande figure déjà côté serveur : même id, ou, sans id, même format et
     * même consigne sur une ligne qui n'a pas échoué.
     */
    fun shown(server: List<ServerApi.Recap>, a: Asked): Boolean {
        // When the request has an id, only an id match counts, whatever the row's status.
        val id = a.id
        // Without an id, a null format or consigne and an empty one count as equal, and a failed row does
        // not count, so a retry of a failed document keeps its local queued row.
        return if (id != null) server.any { it.id == id }
        else server.any { it.format.orEmpty() == a.format && (it.consigne ?: "") == (a.consigne ?: "") && it.status != "failed" }
    }

    /** Ajoute la demande comme ligne locale en file tant que le serveur ne la montre pas. */
    fun applyAsked(server: List<ServerApi.Recap>, a: Asked): List<ServerApi.Recap> =
        if (shown(server, a)) server
        else server + ServerApi.Recap(
            status = "queued", where = "local", format = a.format, consigne = a.consigne, id = a.id,
        )

    /**
     * Requests without an id are keyed by format and consigne; format "a" with no consigne gives
     * "recap:a:".
     */
    fun key(a: Asked): String = "recap:" + (a.id ?: "${a.format}:${a.consigne ?: ""}")

    /**
     * ::shown takes the two-argument overload with an Asked, because the one-argument list filter
     * cannot fit a function of two parameters.
     */
    fun layer(store: PersistedChanges.Store) = PersistedChanges(store, codec, ::shown, ::applyAsked)
}
