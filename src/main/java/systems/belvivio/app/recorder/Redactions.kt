/*
 * Reads the server's redaction view, decides which transcript segments fall inside redacted time
 * ranges, and rebuilds the sealed payloads to match. `parseView` turns the response into a `View`,
 * and `rangeOf`, `hits` and `covering` do the time-overlap arithmetic. `split` and `merged` move
 * segments between a pass's public list and a hidden list. `reseal` chains them: it restores
 * earlier hidden segments, splits by the current ranges and seals the public part for the pass
 * readers. It seals the hidden part for the author's keys only, and rewrites the fiche when ranges
 * were added. `withPrivate` reverses the hiding on the client by decrypting the author's private
 * part and merging it back.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.audio.AudioEnvelope

/**
 * Masquage de plages d'un enregistrement : lecture de la vue, séparation des segments
 * masqués et re-scellement des passes.
 */
object Redactions {

    /** Longueur minimale d'une réplique retirée d'un titre. */
    private const val QUOTE_MIN = 12

    /** Lit la vue des masquages renvoyée par le serveur. */
    fun parseView(body: String): View {
        // The body must be a JSON object or parsing throws. A missing or non-object `shared`
        // becomes an empty object, so its flags read false and its counts read zero.
        val root = JsonParser.parseString(body).asJsonObject
        val shared = root["shared"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        return View(
            ranges = root["redactions"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
                // Entries that are not objects, or lack a numeric start or end, are dropped
                // silently; `id` stays optional and may be null.
                val o = it.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val s = o.num("start") ?: return@mapNotNull null
                val e = o.num("end") ?: return@mapNotNull null
                Range(o.str("id"), s, e)
            } ?: emptyList(),
            sealed = root.flag("sealed"),
            sharedConclave = shared.flag("conclave"),
            sharedMembers = shared.stringList("members"),
            links = shared.num("links")?.toInt() ?: 0,
            documents = root.num("documents")?.toInt() ?: 0,
            passes = root.stringList("passes"),
            readers = root["readers"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
                // A reader is kept only when both `kid` and `public` are present; name and member
                // default to empty strings.
                val o = it.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                Reader(
                    kid = o.str("kid") ?: return@mapNotNull null,
                    name = o.str("name").orEmpty(),
                    member = o.str("member").orEmpty(),
                    device = o.flag("device"),
                    `public` = o.str("public") ?: return@mapNotNull null,
                )
            } ?: emptyList(),
            unknownReaders = root.stringList("unknown_readers"),
            authorKeys = root.stringList("author_keys"),
            `private` = root["private"]?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                ?.mapNotNull { e ->
                    e.value.takeIf { it.isJsonObject }?.asJsonObject?.let { e.key to it }
                }?.toMap() ?: emptyMap(),
            base = root.stringMap("base_sha256"),
            consented = root.stringList("consented"),
            merges = root.stringMap("merges"),
            box = root.stringList("box"),
            fiche = root.flag("fiche"),
            learnNames = root.flag("learn_names"),
        )
    }

    /** Vrai si `after` contient une plage absente de `before` (mêmes début et fin). */
    fun added(before: List<Range>, after: List<Range>): Boolean =
        after.any { a -> before.none { it.start == a.start && it.end == a.end } }

    /** Texte substitué aux répliques masquées citées dans un titre. */
    val QUOTE: String get() = L.t(R.string.redactions_replique_confidentielle)

    /**
     * Collapses every whitespace run to one space and trims the ends, for example "  a\n  b "
     * becomes "a b", so quotes match titles regardless of line breaks.
     */
    private fun norm(text: String): String =
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Remplace dans un titre les répliques citées (d'au moins QUOTE_MIN caractères) par
     * QUOTE, les plus longues d'abord. Renvoie le titre d'origine si rien ne change.
     */
    fun titleWithout(title: String?, lines: List<String>): String? {
        // A null title passes through as null.
        if (title == null) return null
        var out = norm(title)
        var hits = 0
        // Longest lines are replaced first, so a short line that is a substring of a longer one
        // cannot split the longer match. Lines shorter than QUOTE_MIN after normalisation are
        // ignored.
        for (line in lines.map(::norm).filter { it.length >= QUOTE_MIN }.sortedByDescending { it.length }) {
            if (out.contains(line)) {
                out = out.replace(line, QUOTE)
                hits++
            }
        }
        // With no replacement, the untouched title is returned rather than its
        // whitespace-normalised form.
        return if (hits > 0) out else title
    }

    /** Plage d'un segment : sa fin, sinon le début du suivant, sinon cinq secondes après son début. */
    fun rangeOf(seg: ServerApi.Segment, next: ServerApi.Segment?): Range {
        // An end not after the start is ignored. For start 10 with no end: a next segment at 14
        // gives 14, and no next segment gives 15.
        val end = seg.end?.takeIf { it > seg.start }
            ?: next?.start?.takeIf { it > seg.start }
            ?: (seg.start + 5.0)
        return Range(null, seg.start, end)
    }

    /** Vrai si l'intervalle recouvre une plage sur au moins la moitié de la plus courte des deux durées. */
    fun hits(start: Double?, end: Double?, ranges: List<Range>): Boolean {
        // A missing bound never matches.
        if (start == null || end == null) return false
        return ranges.any { r ->
            val overlap = minOf(end, r.end) - maxOf(start, r.start)
            // The first duration is floored at 1e-6 so that a zero or negative interval length
            // cannot make the threshold zero or negative.
            overlap > 0.0 &&
                overlap * 2 >= minOf(maxOf(end - start, 1e-6), r.end - r.start)
        }
    }

    /** Plages qui recouvrent le segment, dans un sens ou dans l'autre. */
    fun covering(seg: ServerApi.Segment, next: ServerApi.Segment?, ranges: List<Range>): List<Range> {
        // The segment's span comes from `rangeOf`, so segments without an end still get a width.
        val range = rangeOf(seg, next)
        // Each range is tested twice, once with the segment as the interval and once with the
        // range as the interval, and is kept if either test hits.
        return ranges.filter { hits(range.start, range.end, listOf(it)) || hits(it.start, it.end, listOf(range)) }
    }

    /** Sépare une passe en `(publique, segments masqués)`, sans marque `redacted`. */
    fun split(t: JsonObject, ranges: List<Range>): Pair<JsonObject, JsonArray> {
        // Without a segments array, the whole pass is public and nothing is hidden.
        val segments = t["segments"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return t to JsonArray()
        val kept = JsonArray()
        val gone = JsonArray()
        for ((i, el) in segments.withIndex()) {
            // Non-object elements and segments without a numeric start always stay in the public
            // list.
            val o = el.takeIf { it.isJsonObject }?.asJsonObject
            // The end follows `rangeOf`: own end, else the next segment's start, else five seconds.
            val start = o?.num("start")
            val end = start?.let { s ->
                o.num("end")?.takeIf { it > s }
                    ?: (segments.elementAtOrNull(i + 1) as? JsonObject)?.num("start")?.takeIf { it > s }
                    ?: (s + 5.0)
            }
            if (o != null && hits(start, end, ranges)) {
                // The cast holds because `o` is non-null only when the element is an object.
                gone.add(el.deepCopy().apply { (this as JsonObject).remove("redacted") })
            } else {
                kept.add(el.deepCopy().apply { if (isJsonObject) asJsonObject.remove("redacted") })
            }
        }
        // The input pass is deep-copied, so the caller's object is never modified.
        val out = t.deepCopy().apply {
            add("segments", kept)
            // `text` est un champ autonome : sans ce recalcul l'oublié reste lisible là.
            if (has("text")) {
                // The rebuilt text is the trimmed texts of the kept segments joined by single
                // spaces; segments without text are skipped.
                addProperty("text", kept.mapNotNull {
                    (it as? JsonObject)?.str("text")?.trim()
                }.joinToString(" ").trim())
            }
        }
        return out to gone
    }

    /** Réinsère les segments masqués, marqués `redacted`, dans la passe, triés par début. */
    fun merged(t: JsonObject, gone: JsonArray): JsonObject {
        // With nothing to merge back, the same instance is returned, not a copy.
        if (gone.size() == 0) return t
        val existing = t["segments"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val all = existing.map { el -> el.deepCopy() } +
            gone.map { el -> el.deepCopy().apply { if (isJsonObject) asJsonObject.addProperty("redacted", true) } }
        // The sort is stable, and segments without a numeric start sort as 0.0, ahead of timed
        // ones.
        val merged = all.sortedBy { (it as? JsonObject)?.num("start") ?: 0.0 }
        val out = t.deepCopy()
        val array = JsonArray()
        merged.forEach(array::add)
        out.add("segments", array)
        return out
    }

    /**
     * Réintègre dans la passe du corps les segments privés déchiffrés ; renvoie le corps
     * inchangé si rien n'est à réintégrer ou en cas d'échec.
     */
    fun withPrivate(body: String, view: () -> String, key: ByteArray): String {
        return try {
            // The body's `mode` selects which private entry of the view applies; without it the
            // body is returned before `view` is ever called.
            val mine = JsonParser.parseString(body).asJsonObject
            val lens = mine.str("mode") ?: return body
            val seen = parseView(view() ?: return body)
            val part = seen.`private`[lens] ?: return body
            // This decrypts with the caller's key. Any failure here or below, including a missing
            // `transcript` object, falls through to the catch and returns the body unchanged.
            val plain = SealedText.plain(part, key)
            val restored = JsonParser.parseString(String(plain)).asJsonObject
                .get("segments")?.takeIf { it.isJsonArray }?.asJsonArray ?: return body
            // Restored segments come back marked `redacted` and sorted in among the visible ones.
            mine.add("transcript", merged(mine.getAsJsonObject("transcript"), restored))
            mine.toString()
        } catch (_: Throwable) {
            body
        }
    }

    /** Corps de requête ne contenant que les plages. */
    fun body(ranges: List<Range>): JsonObject =
        JsonObject().apply { add("redactions", rangesJson(ranges)) }

    /**
     * Serialises ranges in the same shape `parseView` reads; a null id is omitted rather than
     * written as null.
     */
    private fun rangesJson(ranges: List<Range>): JsonArray = JsonArray().apply {
        ranges.forEach { r ->
            add(JsonObject().apply {
                r.id?.let { addProperty("id", it) }
                addProperty("start", r.start)
                addProperty("end", r.end)
            })
        }
    }

    /** Lecteurs des kids donnés ; lève si aucun n'est trouvé. */
    private fun readersOf(
        publics: Map<String, Pair<String, ByteArray>>,
        gone: Set<String>,
        kids: List<String>,
    ): List<Pair<String, ByteArray>> {
        // Throws IllegalStateException when the lookup yields null or an empty list, so no pass is
        // ever sealed to nobody.
        return SealedCorrection.readersOf(kids, publics, gone)
            ?.takeIf { it.isNotEmpty() }
            ?: error("lecteur inconnu")
    }

    /**
     * Re-scelle chaque passe sans ses segments masqués, scelle ceux-ci pour l'auteur seul,
     * et re-scelle la fiche si des plages ont été ajoutées.
     */
    fun reseal(
        recordingId: String,
        ranges: List<Range>,
        opened: Map<String, Opened>,
        privateBefore: Map<String, JsonArray>,
        publics: Map<String, Pair<String, ByteArray>>,
        mine: List<String>,
        fiche: Opened? = null,
        added: Boolean = false,
        gone: Set<String> = emptySet(),
    ): JsonObject {
        // Passes and private parts are keyed by the same `objet` names taken from `opened`.
        val passes = JsonObject()
        val privateOut = JsonObject()
        // Textes masqués, retirés ensuite du titre de la fiche.
        val fiched = mutableListOf<String>()
        for ((objet, o) in opened) {
            // Segments hidden by earlier ranges are merged back first, so removing a range makes
            // its segments public again on this reseal.
            val mergedOut = merged(o.transcript, privateBefore[objet] ?: JsonArray())
            // The `redacted` marks added by `merged` are stripped here, leaving every segment
            // equal before `split` decides again.
            val out = mergedOut.deepCopy().apply {
                val all = JsonArray()
                mergedOut.getAsJsonArray("segments")?.forEach { el ->
                    all.add(el.deepCopy().also { if (it.isJsonObject) it.asJsonObject.remove("redacted") })
                }
                if (has("segments")) add("segments", all)
            }
            val (public, gonePart) = split(out, ranges)
            // Texts of the hidden segments are collected for the fiche title rewrite below.
            gonePart.mapNotNull { (it as? JsonObject)?.str("text") }.forEach(fiched::add)
            // When ranges were added, the summary is removed, because it may have been written
            // from text that is now hidden.
            if (added) public.remove("summary")
            // The ref pairs the recording id with the pass name; readers are the pass's kids after
            // `readersOf` excludes the `gone` set.
            passes.add(objet, sealJson(
                payload = SealedCorrection.withoutThemes(public, objet),
                readers = readersOf(publics, gone, o.kids),
                ref = "$recordingId:$objet",
                objet = objet,
            ))
            // A pass with nothing hidden gets no private entry.
            if (gonePart.size() > 0) {
                // Aucune clé de l'auteur : lève, une liste vide scellerait un objet illisible.
                val authors = mine.mapNotNull(publics::get).takeIf { it.isNotEmpty() }
                    ?: error("aucune clé de l'auteur")
                privateOut.add(objet, sealJson(
                    JsonObject().apply { add("segments", gonePart) },
                    authors,
                    "$recordingId:redacted-$objet",
                    "redacted-$objet",
                ))
            }
        }
        // The result carries the ranges, every public pass and the private parts, plus the fiche
        // only in the case below.
        val out = JsonObject().apply {
            add("redactions", rangesJson(ranges))
            add("passes", passes)
            add("private", privateOut)
        }
        // The fiche is resealed only when ranges were added and a fiche was opened; otherwise the
        // result has no `fiche` key.
        if (added && fiche != null) {
            // Le résumé est effacé et les répliques masquées sont retirées du titre.
            val now = fiche.transcript.deepCopy()
            // The summary is set to an explicit JSON null, not removed.
            now.add("summary", JsonNull.INSTANCE)
            now.str("title")?.let {
                // Quotes of the hidden texts with at least QUOTE_MIN characters are replaced in
                // the title; if none appear, the title is rewritten unchanged.
                titleWithout(it, fiched)?.let { title -> now.addProperty("title", title) }
            }
            out.add("fiche", sealJson(
                SealedCorrection.withoutThemes(now, "fiche"),
                readersOf(publics, gone, fiche.kids), "$recordingId:fiche", "fiche",
            ))
        }
        return out
    }

    /** Kids des passes et de la fiche que `SealedCorrection.droppedOf` écarte. */
    fun dropped(
        opened: Collection<Opened>,
        fiche: Opened?,
        publics: Map<String, Pair<String, ByteArray>>,
        gone: Set<String>,
    ): Set<String> =
        (opened + listOfNotNull(fiche)).flatMap { SealedCorrection.droppedOf(it.kids, publics, gone) }.toSet()

    private fun sealJson(
        payload: JsonObject,
        readers: List<Pair<String, ByteArray>>,
        ref: String,
        objet: String,
    ): JsonObject {
        // The same bytes are both sealed and hashed, so `plain_sha256` matches exactly what a
        // reader decrypts.
        val plain = payload.toString().toByteArray()
        return AccessKeys.seal(plain, readers, ref).apply {
            addProperty("objet", objet)
            addProperty("plain_sha256", SealedText.sha256(plain))
        }
    }

    /** Kids des destinataires de l'enveloppe d'un objet scellé. */
    fun kids(sealed: JsonObject): List<String> =
        WrapEntries.readerKids(sealed.getAsJsonObject("envelope")?.getAsJsonArray("recipients"))

    fun b64(text: String): ByteArray = AudioEnvelope.unb64u(text)

    /**
     * Only numeric primitives count; a number given as a JSON string yields null.
     */
    internal fun JsonObject.num(key: String): Double? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * Any primitive is accepted, so a number or boolean comes back as its string form.
     */
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Gson gives true only for a boolean true or a string that parses as "true"; anything else,
     * including a missing key, gives false.
     */
    private fun JsonObject.flag(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    /**
     * Non-primitive items in the array are skipped rather than failing the whole list.
     */
    private fun JsonObject.stringList(key: String): List<String> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString } ?: emptyList()

    /**
     * Entries whose values are not primitives are dropped; a missing or non-object key gives an
     * empty map.
     */
    private fun JsonObject.stringMap(key: String): Map<String, String> =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
            ?.mapNotNull { (k, v) -> v.takeIf { e -> e.isJsonPrimitive }?.asString?.let { k to it } }?.toMap()
            ?: emptyMap()

    /** Vue des masquages d'un enregistrement. */
    data class View(
        val ranges: List<Range>,
        val sealed: Boolean,
        val sharedConclave: Boolean,
        val sharedMembers: List<String>,
        val links: Int,
        val documents: Int,
        val passes: List<String>,
        val readers: List<Reader>,
        val unknownReaders: List<String>,
        val authorKeys: List<String>,
        val `private`: Map<String, JsonObject>,
        val base: Map<String, String> = emptyMap(),
        val consented: List<String> = emptyList(),
        val merges: Map<String, String> = emptyMap(),
        val box: List<String> = emptyList(),
        val fiche: Boolean = false,
        val learnNames: Boolean = false,
    ) { val shared get() = sharedConclave || sharedMembers.isNotEmpty() || links > 0 }

    /**
     * Built only by `parseView`, which guarantees that `kid` and `public` were present in the
     * response.
     */
    data class Reader(
        val kid: String,
        val name: String,
        val member: String,
        val device: Boolean,
        val `public`: String,
    )

    /** Passe déchiffrée et kids de ses lecteurs. */
    data class Opened(val transcript: JsonObject, val kids: List<String>)

    /** Un passage masqué : de [start] à [end] secondes ; [id] est celui du serveur, s'il en a un. */
    data class Range(val id: String?, val start: Double, val end: Double)
}
