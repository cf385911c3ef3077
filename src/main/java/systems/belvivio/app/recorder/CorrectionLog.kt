package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.notes.CoffreLexique
import java.text.Normalizer
import java.time.Instant
import java.time.OffsetDateTime

/**
 * **Le journal des corrections**
 *
 * Chaque correction acceptée (un mot tapé à la place d'un autre) est un
 * exemple gratuit. Quand le même exemple revient depuis des lieux
 * différents, une règle de lexique est proposée.
 *
 * Ce fichier ne fait que la loi : quoi retenir, la clé d'un exemple, le
 * seuil de répétition, la borne et l'oubli, l'encodage du journal.
 */
object CorrectionLog {

    /** Nombre de lieux distincts à partir duquel une correction est proposée. */
    const val PROPOSE_AT = 2

    /** Seuil minimal pour qu'une proposition refusée reparaisse. */
    const val AGAIN_AT = 4

    /** Pas plus qu'autant d'entrées ne sont gardées. */
    const val KEEP = 500

    /** Les corrections plus vieilles que cela sont oubliées. */
    const val KEEP_DAYS = 90L

    /** On ne propose qu'une petite correction, quatre mots au plus. */
    const val MAX_WORDS = 4

    const val REF = "corrections:log"

    private val NOT_WORD = Regex("")
    private val MARK = Regex("")

    /** Un exemple : avant → après, sa date, son enregistrement, sa ligne, sa nature. */
    data class Entry(
        val before: String,
        val after: String,
        val at: String,
        val recording: String,
        val line: Int?,
        val kind: String,
    )

    /**
     * Le journal replié. [refused] garde le nombre de lieux auquel chaque
     * proposition déclinée avait été vue : elle ne reparaît qu'au-delà.
     */
    data class Doc(
        val entries: List<Entry> = emptyList(),
        val refused: Map<String, Int> = emptyMap(),
    )

    /** La règle proposée : ce qui a été entendu, ce qu'il faut comprendre, ses preuves, sa clé. */
    data class Proposal(
        val heard: String,
        val means: String,
        val count: Int,
        val key: String,
    )

    /** Forme repliée : NFKD, marques retirées, minuscules, non-mots remplacés par des blancs. */
    fun fold(s: String?): String {
        val plain = Normalizer.normalize(s ?: "", Normalizer.Form.NFKD).replace(MARK, "")
        return NOT_WORD.replace(plain.lowercase(), " ").split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** La clé d'une paire, ou `null` si un bout est vide, si les deux sont égaux ou trop longs. */
    fun key(before: String?, after: String?): String? {
        val h = fold(before)
        val v = fold(after)
        if (h.isEmpty() || v.isEmpty() || h == v) return null
        val short = h.split(*charArrayOf()).size <= MAX_WORDS && v.split(*charArrayOf()).size <= MAX_WORDS
        return if (short) h + "" + v else null
    }

    private fun whenOf(e: Entry): Instant? = runCatching {
        OffsetDateTime.parse(e.at.replace("", "+00:00")).toInstant()
    }.getOrNull() ?: runCatching { Instant.parse(e.at) }.getOrNull()

    /**
     * La tenue : les vieilles corrections s'oublient ; on ne garde que les
     * plus récentes, triées par date.
     */
    fun bounded(entries: List<Entry>, now: Instant): List<Entry> {
        val horizon = now.minusSeconds(KEEP_DAYS * 24 * 3600)
        return entries.mapNotNull { e -> whenOf(e)?.let { e to it } }
            .filter { (_, at) -> !at.isBefore(horizon) }
            .sortedBy { it.second }
            .map { it.first }
            .takeLast(KEEP)
    }

    /**
     * La porte : sont proposées les corrections ressassées par des lieux
     * **différents**, pas déjà au lexique, et que rien n'a fait se taire.
     * Triées par fréquence, puis la clé.
     */
    fun proposals(
        entries: List<Entry>,
        known: List<Pair<String, String>>,
        refused: Map<String, Int>,
        now: Instant,
    ): List<Proposal> {
        val alreadyKnown = known.mapNotNull { (h, v) -> key(h, v) }.toSet()
        val groups = linkedMapOf<String, MutableSet<Pair<String, String>>>()
        val sample = linkedMapOf<String, Entry>()
        for (e in bounded(entries, now)) {
            val k = key(e.before, e.after) ?: continue
            val where = groups.getOrPut(k) { mutableSetOf() }
            where += e.recording to (e.line?.toString() ?: "")
            sample[k] = e
        }
        return groups.mapNotNull { (k, leads) ->
            val count = leads.size
            if (k in alreadyKnown || count < PROPOSE_AT) return@mapNotNull null
            val refusedAt = refused[k]
            if (refusedAt != null && count < maxOf(AGAIN_AT, refusedAt + 1)) return@mapNotNull null
            val e = sample.getValue(k)
            Proposal(e.before.trim(), e.after.trim(), count, k)
        }.sortedWith(compareBy({ -it.count }, { it.key }))
    }

    /** Les propositions que les corrections qui viennent d'être ajoutées rendent possibles. */
    fun triggered(
        doc: Doc,
        added: List<Entry>,
        known: List<Pair<String, String>>,
        now: Instant,
    ): List<Proposal> {
        val made = added.mapNotNull { key(it.before, it.after) }.toSet()
        return proposals(doc.entries, known, doc.refused, now).filter { it.key in made }
    }

    /**
     * Les corrections mémorisables entre deux versions d'un document : les
     * lignes modifiées et les voix renommées, quand le nombre de segments
     * n'a pas changé.
     */
    fun transitions(
        before: JsonObject,
        after: JsonObject,
        ops: List<JsonObject>,
        recording: String,
        at: String,
    ): List<Entry> {
        val replaced = ops.any { it.get("")?.asString == "replace" }
        val before0 = FollowReplace.segments(before)
        val after0 = FollowReplace.segments(after)
        val voices = mutableListOf<Entry>()
        val renamed = linkedMapOf<String, String>()
        if (before0.size == after0.size) {
            for (i in before0.indices) {
                if (before0[i].text != after0[i].text) {
                    voices += lineEntries(
                        before0[i].text, after0[i].text, recording, i,
                        if (replaced) "replace" else "line", at,
                    )
                }
                if (before0[i].speaker != after0[i].speaker) {
                    renamed.putIfAbsent(before0[i].speaker, after0[i].speaker)
                }
            }
        }
        return voices + voiceEntries(renamed, recording, at)
    }

    /** Les diffs de tokens, par blocs remplacés quand il y en a. */
    fun lineEntries(
        before: String, after: String, recording: String, line: Int, kind: String, at: String,
    ): List<Entry> {
        val spans = FollowReplace.replacedRuns(before, after)
        if (spans.isNotEmpty()) {
            return spans.map { (b, a) ->
                Entry(b.joinToString(" ") { it.raw }, a.joinToString(" ") { it.raw }, at, recording, line, kind)
            }
        }
        val b = FollowReplace.tokens(before)
        val a = FollowReplace.tokens(after)
        val bn = b.map { it.n }
        val an = a.map { it.n }
        if (bn == an) return emptyList()
        val common = minOf(b.size, a.size)
        var lead = 0
        while (lead < common && b[lead].n == a[lead].n) lead++
        var tail = 0
        while (tail < common - lead && b[b.size - 1 - tail].n == a[a.size - 1 - tail].n) tail++
        // Le diff garde un jeton de contexte : avant le changement s'il y a
        // un préfixe commun, sinon après.
        val b0 = if (lead > 0) lead - 1 else lead
        val a0 = b0
        val b1 = if (lead > 0) b.size - tail else minOf(b.size, b.size - tail + 1)
        val a1 = if (lead > 0) a.size - tail else minOf(a.size, a.size - tail + 1)
        val before2 = b.subList(b0, maxOf(b0, b1)).joinToString(" ") { it.raw }
        val after2 = a.subList(a0, maxOf(a0, a1)).joinToString(" ") { it.raw }
        if (before2.isEmpty() || after2.isEmpty()) return emptyList()
        return listOf(Entry(before2, after2, at, recording, line, kind))
    }

    /** **Renommages de voix** — sans ligne. */
    fun voiceEntries(renamed: Map<String, String>, recording: String, at: String): List<Entry> =
        renamed.filter { (b, a) -> b.isNotBlank() && a.isNotBlank() }.map { (b, a) ->
            Entry(b, a, at, recording, null, "voice")
        }

    /** Le journal en JSON : [entries] dans l'ordre, puis les refus. */
    fun encode(doc: Doc): String {
        val entries = JsonArray()
        for (e in doc.entries) {
            entries.add(
                JsonObject().apply {
                    addProperty("before", e.before)
                    addProperty("after", e.after)
                    addProperty("", e.at)
                    addProperty("recording", e.recording)
                    if (e.line != null) addProperty("line", e.line) else add("line", JsonNull.INSTANCE)
                    addProperty("kind", e.kind)
                },
            )
        }
        val refused = JsonObject()
        for ((k, v) in doc.refused) refused.addProperty(k, v)
        return JsonObject().apply { add("entries", entries); add("refused", refused) }.toString()
    }

    fun decode(text: String?): Doc {
        if (text == null) return Doc()
        return runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            val entries = o.getAsJsonArray("entries")?.mapNotNull { el ->
                val j = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                fun s(k: String) = j.get(k)?.takeIf { it.isJsonPrimitive }?.asString
                Entry(
                    before = s("before") ?: return@mapNotNull null,
                    after = s("after") ?: return@mapNotNull null,
                    at = s("") ?: return@mapNotNull null,
                    recording = s("recording") ?: "",
                    // `line` absent ou non primitif : correction sans ligne.
                    line = j.get("line")?.takeIf { it.isJsonPrimitive }?.asNumber?.toInt(),
                    kind = s("kind") ?: "line",
                )
            }.orEmpty()
            val refused = o.getAsJsonObject("refused")?.entrySet()
                ?.mapNotNull { (k, v) -> v.takeIf { it.isJsonPrimitive }?.let { k to it.asInt } }
                ?.toMap().orEmpty()
            Doc(entries = entries, refused = refused)
        }.getOrDefault(Doc())
    }

    /** L'effet pur : ajoute, borne, et note les propositions refusées avec leur compte. */
    fun with(doc: Doc, added: List<Entry>, now: Instant, refusedNow: List<Proposal> = emptyList()): Doc =
        Doc(
            entries = bounded(doc.entries + added, now),
            refused = doc.refused + refusedNow.associate { it.key to it.count },
        )

    /**
     * Les paires déjà au lexique : chaque graphie entendue vers sa forme.
     * Les puces en tête de ligne sont retirées.
     */
    fun knownPairs(lexicon: String?): List<Pair<String, String>> = (lexicon ?: "")
        .split(*charArrayOf())
        .flatMap { line ->
            val body = line.removePrefix("- ").removePrefix("* ")
                .removePrefix("").trim()
            CoffreLexique.heardOf(body)?.let { (forme, graphies) ->
                graphies.map { it to forme }
            }.orEmpty()
        }
}
