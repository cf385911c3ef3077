package systems.belvivio.app.recorder

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.Normalizer
import kotlin.math.floor
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.app.ui.KeyWords

/**
 * Les corrections de transcription scellées : des ops JSON appliquées au
 * transcrit et à la fiche, puis rescellées pour les lecteurs, avec
 * l'empreinte du clair (plain_sha256).
 */
object SealedCorrection {

    const val MODE = "corrected"
    const val SUMMARY_MAX = 4000
    val FICHE_OPS = setOf("title", "summary")

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    val STALE: String get() = KeyWords.NEWER_TEXT

    /**
     * Les clés publiques des lecteurs `kids` : un lecteur radié (`gone`) sans
     * clé est laissé de côté, tout autre lecteur sans clé rend null.
     */
    fun readersOf(kids: Collection<String>, publics: Map<String, Pair<String, ByteArray>>,
                  gone: Set<String> = emptySet()): List<Pair<String, ByteArray>>? {
        val found = ArrayList<Pair<String, ByteArray>>()
        for (kid in kids) {
            val pub = publics[kid]
            if (pub != null) found += pub
            else if (kid in gone) continue      // radié : sans lui
            else return null                    // lecteur sans clé : pas de scellé
        }
        return found.ifEmpty { if (kids.isEmpty()) found else null }
    }

    class ReaderGone : IllegalStateException(READER_GONE)

    /** Les lecteurs radiés qui n'ont plus de clé publique : ils tombent du scellé. */
    fun droppedOf(kids: Collection<String>, publics: Map<String, Pair<String, ByteArray>>, gone: Set<String>): Set<String> =
        kids.filter { it !in publics && it in gone }.toSet()

    /** L'empreinte du clair (plain_sha256) de la version servie, ou null. */
    fun shownSha(body: String?): String? = runCatching {
        body?.let { JsonParser.parseString(it).asJsonObject.getAsJsonObject("")?.get("plain_sha256")?.asString }
    }.getOrNull()

    val READER_GONE: String get() =
        L.t(R.string.sealed_correction_pour_corriger_cette_version_touchez)

    val DETAIL: String get() = L.t(R.string.sealed_correction_rescelle_sur_ce_telephone)

    /** Le motif dit au journal quand des lecteurs tombent du scellé. */
    fun droppedLog(n: Int): String = L.t(
        R.string.sealed_correction_correction_cle_perdue_conclave_laissee, n,
    )

    /** Les noms posés par les ops « rename » : voix → nom. */
    fun namesIn(ops: List<JsonObject>): Map<String, String> =
        ops.filter { it.s("") == "rename" }
            .flatMap { it.getAsJsonObject("names").entrySet()
                .map { e -> e.key to e.value.asString } }
            .toMap()

    /** Les ops d'une correction faite à l'écran : noms des voix, lignes, titre. */
    fun opsOf(items: List<Correct.Item>): List<JsonObject> {
        val out = ArrayList<JsonObject>()
        val renames = items.filter { it.kind == "voice" && it.voice != null }
            .associate { it.voice!! to it.after }
        if (renames.isNotEmpty()) out += rename(renames)
        val edits = items.filter { it.kind == "line" && it.line != null }
            .map { Triple(it.line!!, it.after, null) } +
            items.filter { it.kind == "speaker" && it.line != null && it.voice != null }
                .map { Triple(it.line!!, null, it.voice) }
        if (edits.isNotEmpty()) out += edits(edits)
        items.find { it.kind == "title" }?.let { out += title(it.after) }
        return out
    }

    /**
     * Ouvre la proposition scellée avec la clé privée : ses items et ses
     * refus remplacent le scellé dans le corps JSON. Null si l'ouverture
     * échoue.
     */
    fun openProposal(body: String?, privateKey: ByteArray): String? = runCatching {
        if (body == null) return@runCatching null
        val root = JsonParser.parseString(body).asJsonObject
        val correction = root.getAsJsonObject("correction") ?: return@runCatching body
        val wrapper = correction.getAsJsonObject("sealed") ?: return@runCatching body
        val plain = JsonParser.parseString(
            String(SealedText.plain(wrapper, privateKey), Charsets.UTF_8),
        ).asJsonObject
        correction.add("items", plain.getAsJsonArray("items") ?: JsonArray())
        plain.get("refused")?.let { correction.add("refused", it) }
        correction.remove("sealed")
        root.toString()
    }.getOrNull()

    fun rename(names: Map<String, String>): JsonObject = op("rename").also { o ->
        val map = JsonObject()
        names.forEach { (k, v) -> map.addProperty(k, v) }
        o.add("names", map)
    }

    /** Fusionne la voix `from` dans la voix `into`. */
    fun merge(from: String, into: String): JsonObject =
        op("merge").apply { addProperty("from", from); addProperty("into", into) }

    /**
     * Sépare une voix : à partir de la phrase `line`, les phrases de la voix
     * `from` reçoivent `into` (jusqu'à la phrase `until` incluse si donnée).
     */
    fun split(line: Int, from: String, into: String, until: Int? = null): JsonObject =
        op("split").apply { addProperty("line", line); addProperty("from", from); addProperty("into", into)
            if (until != null) addProperty("until", until) }

    fun edits(list: List<Triple<Int, String?, String?>>): JsonObject = op("edit").also { o ->
        val arr = JsonArray()
        list.forEach { (i, text, speaker) ->
            arr.add(JsonObject().apply {
                addProperty("", i)
                text?.let { addProperty("text", it) }
                speaker?.let { addProperty("speaker", it) }
            })
        }
        o.add("edits", arr)
    }

    /** Remplace un nom partout : voix, lignes, titre et résumé. */
    fun replace(from: String, to: String): JsonObject = op("replace").apply {
        addProperty("from", from); addProperty("", to)
    }

    fun title(title: String): JsonObject = op("title").apply { addProperty("title", title) }

    /** Le résumé de la fiche, corrigé à la main. */
    fun summary(summary: String): JsonObject = op("summary").apply { addProperty("summary", summary) }

    /** Refuse le nom deviné pour une voix. */
    fun dismissGuess(voice: String): JsonObject = op("dismiss_guess").apply { addProperty("voice", voice) }

    /** Écarte l'indice posé sur une voix. */
    fun dismissHint(voice: String): JsonObject = op("dismiss_hint").apply { addProperty("voice", voice) }

    /** Les voix SPEAKER_nn dont l'indice a été écarté. */
    fun dismissedHintVoices(ops: List<JsonObject>): List<String> = ops
        .filter { it.s("") == "dismiss_hint" }
        .mapNotNull { it.s("voice") }
        .filter { SPEAKER_ID.matches(it) }
        .distinct()

    /** Les voix SPEAKER_nn dont le nom deviné a été refusé. */
    fun dismissedVoices(ops: List<JsonObject>): List<String> = ops
        .filter { it.s("") == "dismiss_guess" }
        .mapNotNull { it.s("voice") }
        .filter { SPEAKER_ID.matches(it) }
        .distinct()

    private fun op(op: String) = JsonObject().apply { addProperty("", op) }

    /**
     * Applique les ops dans l'ordre au transcrit et à la fiche. Une op
     * invalide (titre ou résumé vide, edit mal formé, voix attendue
     * absente, op inconnue) lève IllegalArgumentException.
     */
    fun apply(transcript: JsonObject, fiche: JsonObject?, ops: List<JsonObject>, at: String,
              base: String, merges: Map<String, String> = emptyMap()): Result {
        val out = transcript.deepCopy()
        val fout = fiche?.deepCopy() ?: JsonObject()
        // Les fusions connues, complétées au fil des ops pour les séparations.
        val nat = merges.toMutableMap()
        val ancestors = LinkedHashMap<String, String>()
        var texts = 0; var voices = 0; var titleChanged = false; var summaryChanged = false
        for (op in ops) {
            when (op.s("")) {
                "title" -> {
                    val t = words(op.s("title") ?: "").take(200)
                    if (t.isEmpty()) throw IllegalArgumentException(L.t(R.string.sealed_correction_titre_vide))
                    if (t != fout.s("title")) {
                        fout.addProperty("title", t); out.addProperty("title", t); titleChanged = true
                    }
                }
                "dismiss_hint" -> {
                    val voice = op.s("voice") ?: ""
                    if (!SPEAKER_ID.matches(voice)) throw IllegalArgumentException("dismiss_hint : voice SPEAKER_nn attendu")
                    out.get("speaker_hints")?.takeIf { it.isJsonObject }?.asJsonObject?.remove(voice)
                }
                // Un nom refusé tombe du proposé et des devinettes.
                "dismiss_guess" -> {
                    val voice = op.s("voice") ?: ""
                    if (!SPEAKER_ID.matches(voice)) throw IllegalArgumentException("dismiss_guess : voice SPEAKER_nn attendu")
                    dropGuess(out, voice)
                }
                // Résumé relu à la main : marqué comme écrit par l'utilisateur.
                "summary" -> {
                    val s = (op.s("summary") ?: "").trim().take(SUMMARY_MAX)
                    if (s.isEmpty()) throw IllegalArgumentException("résumé vide")
                    if (s != fout.s("summary")) {
                        fout.addProperty("summary", s); fout.addProperty("summary_by", "user")
                        summaryChanged = true
                    }
                }
                // Un nom corrigé partout : textes, voix, titre et résumé.
                "replace" -> {
                    val from = RenameEverywhere.clean(op.s("from") ?: "")
                    val to = RenameEverywhere.clean(op.s("") ?: "")
                    if (RenameEverywhere.check(from, to) != null)
                        throw IllegalArgumentException("remplacement invalide")
                    val renames = renamesOf(voicesIn(out), from, to)
                    val (next, hits) = textWith(out, from, to, renames)
                    replaceAll(out, next)
                    texts += hits; voices += renames.size
                    for (field in listOf("title", "summary")) {
                        val text = fout.s(field) ?: continue
                        val (new, n) = RenameEverywhere.replace(text, from, to)
                        if (n > 0) {
                            fout.addProperty(field, new)
                            if (field == "title") titleChanged = true else summaryChanged = true
                        }
                    }
                }
                // Plusieurs noms de voix à la fois.
                "rename" -> {
                    val names = buildMap<String, String> {
                        op.getAsJsonObject("names")?.entrySet()?.forEach { (id, el) ->
                            val name = if (el.isJsonPrimitive) el.asString else el.toString()
                            if (name.isNotBlank()) put(id, words(name).take(80))
                        }
                    }
                    if (renameVoices(out, names) > 0) voices += names.size
                }
                "edit" -> {
                    val edits = cleanEdits(op.get("edits"))
                        ?: throw IllegalArgumentException("edit invalide")
                    val segs = out.getAsJsonArray("segments") ?: JsonArray()
                    var edited = false
                    for (e in edits) {
                        val seg = ((if (e.i < segs.size()) segs.get(e.i) else null)
                            ?.takeIf { it.isJsonObject }?.asJsonObject)
                            ?: continue
                        for (f in applyEdit(out, seg, e)) {
                            if (f == "text") { texts++; edited = true } else voices++
                        }
                    }
                    if (edited) rejoin(out)
                }
                "merge" -> {
                    val mg = mergeVoices(out, op.s("from") ?: "", op.s("into") ?: "")
                    if (mg != null) { nat[mg.srcKey] = mg.intoKey; ancestors[mg.srcKey] = mg.intoKey; voices++ }
                }
                "split" -> {
                    val until = op.get("until")?.let { if (it.isJsonNull) null else it.asInt }
                    val res = splitVoice(out, nat, op["line"].asInt, op.s("from") ?: "",
                                         op.s("into") ?: "", until)
                    if (res != null && res.second.isNotEmpty()) voices++
                }
                else -> throw IllegalArgumentException("op inconnue")
            }
        }
        out.addProperty("created_at", at)
        out.addProperty("method", "retouche")
        out.addProperty("base", base)
        return Result(out, fout, Counts(texts, voices, titleChanged, summaryChanged, ancestors))
    }

    data class Edit(val i: Int, val text: String?, val speaker: String?)

    data class Counts(val lines: Int, val voices: Int, val title: Boolean, val summary: Boolean,
                      /** Les fusions de cette version : source → cible. */
                      val merges: Map<String, String>) {
        fun json() = JsonObject().apply {
            addProperty("lines", lines); addProperty("voices", voices)
            addProperty("title", title); addProperty("summary", summary)
        }
    }

    data class Result(val transcript: JsonObject, val fiche: JsonObject, val counts: Counts)

    /** Le texte réduit à ses mots, séparés d'une espace. */
    private fun words(s: String) = s.trim().split(SPACES).filter { it.isNotEmpty() }.joinToString(" ")

    private val SPEAKER_ID = Regex("^SPEAKER_\\d+$")

    private fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.nz(k: String): String? = s(k)?.ifEmpty { null }
    private fun JsonObject.segs() = (getAsJsonArray("segments") ?: JsonArray())
        .filter { it.isJsonObject }.map { it.asJsonObject }
    private fun JsonObject.speakers() = (get("speakers")?.takeIf { it.isJsonArray }
        ?.asJsonArray ?: JsonArray()).filter { it.isJsonObject }.map { it.asJsonObject }

    private fun key(s: JsonObject): String? = s.nz("speaker_id") ?: s.nz("speaker")
    private fun setDefault(o: JsonObject, k: String, v: JsonElement?) {
        if (!o.has(k)) o.add(k, v ?: JsonNull.INSTANCE)
    }

    // Le nom et la clé SPEAKER_nn d'une voix, cherchés dans speakers[] puis
    // dans les segments.
    fun resolveSpeaker(t: JsonObject, wanted: String): Pair<String, String?> {
        t.speakers().forEach { sp ->
            if (wanted == sp.s("") || wanted == sp.s("name"))
                return (sp.nz("name") ?: sp.nz("") ?: wanted) to sp.nz("")
        }
        val hit = t.segs().firstOrNull { it.s("speaker_id") == wanted }
            ?: t.segs().firstOrNull { it.s("speaker") == wanted }
        if (hit != null) {
            val id = hit.nz("speaker_id")
                ?: hit.s("speaker")?.takeIf { SPEAKER_ID.containsMatchIn(it) }
            return (hit.nz("speaker") ?: wanted) to id
        }
        return wanted to wanted.takeIf { SPEAKER_ID.containsMatchIn(it) }
    }

    /**
     * Fusionne la voix `src` dans `into`. Le nom qui reste est celui de
     * `into`, sauf s'il n'est qu'une clé SPEAKER_nn et que `src` est nommée.
     * Null si les deux sont la même voix ou si l'une manque.
     */
    fun mergeVoices(t: JsonObject, src: String, into: String): Merged? {
        val segs = t.segs()
        val (srcWanted, srcId) = resolveSpeaker(t, src)
        val (intoWanted, intoId) = resolveSpeaker(t, into)
        val srcKey = srcId?.ifEmpty { null } ?: srcWanted
        val intoKey = intoId?.ifEmpty { null } ?: intoWanted
        if (srcKey == intoKey) return null
        if (segs.isEmpty()) return null
        if (segs.none { key(it) == srcKey }) return null
        if (segs.none { key(it) == intoKey }) return null
        val srcName = segs.firstOrNull { key(it) == srcKey }?.nz("speaker") ?: srcWanted.ifEmpty { srcKey }
        val intoName0 = segs.firstOrNull { key(it) == intoKey }?.nz("speaker") ?: intoWanted.ifEmpty { intoKey }
        val finalName = if (!isNamed(intoName0) && isNamed(srcName)) srcName else intoName0

        var moved = 0
        segs.forEach { s ->
            when (key(s)) {
                srcKey -> {
                    setDefault(s, "asr_speaker", s["speaker"])
                    setDefault(s, "asr_speaker_id", s["speaker_id"])
                    s.addProperty("merged_from", srcKey)
                    if (intoId.isNullOrEmpty()) s.remove("speaker_id") else s.addProperty("speaker_id", intoId)
                    s.remove("speaker_guess")
                    s.addProperty("speaker", finalName)
                    moved++
                }
                intoKey -> s.addProperty("speaker", finalName)
            }
            s.get("overlap_with")?.takeIf { it.isJsonArray }?.asJsonArray?.let { arr ->
                val remapped = arr.map { e ->
                    if (e.isJsonPrimitive && listOf(srcName, srcKey, intoName0).contains(e.asString))
                        JsonPrimitive(finalName) else e
                }.toSet()
                // garde les non-chaînes telles quelles
                val out = JsonArray()
                remapped.forEach { out.add(it) }
                s.add("overlap_with", out)
            }
        }
        t.speakers().forEach { sp ->
            if (srcKey == sp.s("") || srcKey == sp.s("name"))
                sp.addProperty("merged_into", intoKey)
            else if ((intoKey == sp.s("") || intoKey == sp.s("name"))
                     && finalName != sp.s("name"))
                sp.addProperty("name", finalName)
        }
        (t.get("speaker_guesses")?.takeIf { it.isJsonObject }?.asJsonObject)?.let { guesses ->
            guesses.keySet().filter { it == srcKey || it == srcName }.forEach { guesses.remove(it) }
        }
        return Merged(moved, finalName, intoKey, srcKey)
    }

    private fun isNamed(s: String?) = !s.isNullOrEmpty() && !SPEAKER_ID.containsMatchIn(s)
    data class Merged(val moved: Int, val name: String, val intoKey: String, val srcKey: String)

    /** Toutes les clés SPEAKER_nn déjà utilisées dans le transcrit et les fusions. */
    private fun voiceIds(t: JsonObject, merges: Map<String, String>): Set<String> = buildSet {
        t.segs().forEach { s -> listOf("speaker_id", "asr_speaker_id", "speaker",
            "asr_speaker", "split_from").forEach { k -> s.s(k)?.let { add(it) } } }
        t.speakers().forEach { sp -> listOf("", "merged_into").forEach { k -> sp.s(k)?.let { add(it) } } }
        merges.forEach { (a, b) -> add(a); add(b) }
    }.filter { SPEAKER_ID.containsMatchIn(it) }.toSet()

    /**
     * Sépare une voix : de `line` à la fin de son bloc contigu (ou jusqu'à
     * `until` inclus), les phrases de `src` reçoivent `hint`, remplacé par une
     * clé SPEAKER_nn libre s'il n'en est pas une ou s'il est déjà pris.
     * Rend (clé, phrases déplacées) ; null si la voix ne parle pas ailleurs.
     */
    fun splitVoice(t: JsonObject, merges: Map<String, String>, line: Int, src: String,
                   hint: String, until: Int? = null): Pair<String?, List<Int>>? {
        var src = src; var hint = hint
        val segs = t.segs()
        if (line !in segs.indices) return null
        // `src` peut être un nom : on le ramène à sa clé.
        resolveSpeaker(t, src).let { (_, id) -> if (!id.isNullOrEmpty()) src = id }
        // Une phrase déjà séparée de `src` : rien à refaire.
        val lineKey = key(segs[line])
        if (lineKey != src)
            return if (segs[line].s("split_from") == src) lineKey to emptyList() else null
        // Le bloc contigu de `src` à partir de `line`, borné par `until` si fourni.
        var hi = line
        while (hi < segs.size && key(segs[hi]) == src) hi++
        if (until != null && until >= line) hi = minOf(hi, until + 1)
        // La voix doit parler ailleurs que dans ce bloc.
        if (segs.withIndex().none { key(it.value) == src && it.index !in line until hi }) return null
        val ids = voiceIds(t, merges)
        if (!SPEAKER_ID.containsMatchIn(hint) || hint in ids)
            hint = "SPEAKER_%02d".format(ids.map { it.substringAfter("_").toInt() }.plus(-1).max() + 1)
        for (i in line until hi) {
            val s = segs[i]
            setDefault(s, "asr_speaker", s["speaker"])
            setDefault(s, "asr_speaker_id", s["speaker_id"])
            s.addProperty("speaker", hint)
            s.addProperty("speaker_id", hint)
            s.addProperty("split_from", src)
            s.addProperty("manual_speaker", true)
            s.remove("speaker_guess")
        }
        // speakers[] suit : la nouvelle voix existe, nommée par sa clé.
        val speakers = JsonArray(); t.speakers().forEach { speakers.add(it) }
        speakers.add(JsonObject().apply {
            addProperty("", hint); addProperty("name", hint); addProperty("split_from", src)
        })
        t.add("speakers", speakers)
        return hint to (line until hi).toList()
    }

    /** Valide les edits : null si l'un est mal formé. */
    fun cleanEdits(raw: JsonElement?): List<Edit>? {
        val out = sortedMapOf<Int, Edit>() // un seul edit par ligne, ordre croissant
        val arr = raw?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        for (el in arr) {
            if (!el.isJsonObject) return null
            val o = el.asJsonObject
            val id = o.get("")?.takeIf {
                it.isJsonPrimitive && it.asJsonPrimitive.isNumber
            }?.asDouble ?: return null
            val i = id.takeIf { it == floor(it) && it >= 0 }?.toInt() ?: return null
            val speaker = o.get("speaker")?.takeIf { !it.isJsonNull }?.let {
                SPACES.replace(if (it.isJsonPrimitive) it.asString else it.toString(), " ").trim().take(60)
            } ?: ""
            val textEl = o.get("text")?.takeIf { !it.isJsonNull }
            val hasText = textEl?.isJsonPrimitive == true && textEl.asJsonPrimitive.isString
            if (!hasText && speaker.isEmpty()) return null
            if (!hasText && textEl != null) return null
            val text = textEl?.takeIf { hasText }?.asString?.let {
                SPACES.replace(it, " ").trim().take(SealedCorrection.SUMMARY_MAX)
            }
            out[i] = Edit(i, text, speaker.ifEmpty { null })
        }
        return out.values.toList()
    }

    /** Applique un edit à un segment ; rend les champs changés. */
    fun applyEdit(t: JsonObject, seg: JsonObject, e: Edit): List<String> {
        val done = ArrayList<String>()
        e.speaker?.let { spk ->
            val (wanted, id) = resolveSpeaker(t, spk)
            val ent = wanted
            val ang = id
            if (ent != seg.s("speaker") || (ang?.ifEmpty { null }) != seg.nz("speaker_id")) {
                setDefault(seg, "asr_speaker", seg["speaker"])
                seg.addProperty("speaker", ent)
                if (ang.isNullOrEmpty()) seg.remove("speaker_id") else seg.addProperty("speaker_id", ang)
                seg.remove("speaker_guess")
                seg.addProperty("manual_speaker", true)
                done += "speaker"
            }
        }
        e.text?.let { text ->
            if (text != (seg.nz("text") ?: "").trim()) {
                done += "text"
                seg.addProperty("text", text)
                seg.addProperty("author_text", true)
            }
        }
        return done
    }

    /** Oublie le nom deviné pour cette voix. */
    fun dropGuess(t: JsonObject, voice: String) {
        t.get("speaker_guesses")?.takeIf { it.isJsonObject }?.asJsonObject?.remove(voice)
        t.speakers().forEach { if (it.s("") == voice) it.remove("speaker_guess") }
    }

    fun renameVoices(t: JsonObject, names: Map<String, String>): Int {
        var renamed = 0
        t.segs().forEach { s ->
            val k = key(s) ?: return@forEach
            val to = names[k] ?: return@forEach
            if (s.s("speaker") == to) return@forEach
            s.addProperty("speaker", to)
            renamed++
        }
        return renamed
    }

    /** Les noms des voix : ceux des segments, puis ceux de speakers[]. */
    fun voicesIn(t: JsonObject): List<String> =
        t.segs().mapNotNull { it.nz("speaker") } +
        t.speakers().mapNotNull { it.nz("name") }

    /** Les noms touchés par le remplacement : ancien → nouveau. */
    fun renamesOf(names: List<String>, src: String, dst: String): Map<String, String> =
        names.toSortedSet().mapNotNull { name ->
            val (new, n) = RenameEverywhere.replace(name, src, dst)
            if (n > 0) name to new else null
        }.toMap()

    /**
     * Une copie du transcrit où `src` devient `dst` dans les voix, les lignes,
     * le résumé et le titre ; avec le nombre de lignes touchées.
     */
    fun textWith(t: JsonObject, src: String, dst: String,
                 voices: Map<String, String>): Pair<JsonObject, Int> {
        var lines = 0; var touched = false
        val out = t.deepCopy()
        out.segs().forEach { s ->
            s.s("speaker")?.let { name -> voices[name]?.let { s.addProperty("speaker", it); touched = true } }
        }
        out.speakers().forEach { sp ->
            sp.s("name")?.let { name -> voices[name]?.let { sp.addProperty("name", it); touched = true } }
        }
        out.segs().forEach { s ->
            val text = s.s("text") ?: return@forEach
            val (new, n) = RenameEverywhere.replace(text, src, dst)
            if (n > 0) {
                lines++; touched = true
                s.addProperty("text", new)
                s.addProperty("author_text", true)
            }
        }
        listOf("summary", "title").forEach { field ->
            val text = out.s(field) ?: return@forEach
            val (new, n) = RenameEverywhere.replace(text, src, dst)
            if (n > 0) { touched = true; out.addProperty(field, new) }
        }
        if (touched) rejoin(out)
        return out to lines
    }

    /** Le texte complet est reconstruit à partir des segments. */
    private fun rejoin(out: JsonObject) =
        out.addProperty("text", out.segs().mapNotNull { it.nz("text")?.trim() }.filter { it.isNotEmpty() }.joinToString(" "))

    private fun replaceAll(target: JsonObject, from: JsonObject) {
        target.keySet().toList().forEach { target.remove(it) }
        from.entrySet().forEach { (k, v) -> target.add(k, v) }
    }

    /** Les KIDs des lecteurs nommés par l'enveloppe du scellé. */
    fun kids(sealed: JsonObject?): Set<String> =
        WrapEntries.readerKids(sealed?.getAsJsonObject("envelope")?.getAsJsonArray("recipients")).toSet()

    /** L'objet sans ses thèmes. */
    fun withoutThemes(obj: JsonObject, objet: String): JsonObject = obj.deepCopy().also {
        if (objet == "fiche") it.add("themes", JsonArray())
        else { it.remove("projects"); it.remove("themes") }
    }

    fun hasThemes(obj: JsonObject, objet: String): Boolean =
        if (objet == "fiche") obj.hasThemesNonEmpty("themes")
        else obj.has("projects") || obj.has("themes")

    private fun JsonObject.hasThemesNonEmpty(k: String): Boolean =
        get(k)?.let { !(it.isJsonArray && it.asJsonArray.size() == 0) && !it.isJsonNull } == true

    /** Les thèmes et projets des objets ouverts, sans doublon. */
    fun themesIn(opened: Map<String, JsonObject>): List<String> =
        opened.values.flatMap { obj ->
            listOf("themes", "projects").flatMap { k ->
                val arr = obj.get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: return@flatMap emptyList()
                arr.filter { it.isJsonPrimitive }.mapNotNull { it.asString.trim().takeIf { s -> s.isNotEmpty() } }
            }
        }.distinct()

    /**
     * Si la fiche est ouverte : la fiche et les objets qui portent des
     * thèmes, thèmes retirés. Sinon rien.
     */
    fun themesOut(opened: Map<String, JsonObject>): Map<String, JsonObject> {
        if (!opened.containsKey("fiche")) return emptyMap()
        val stripped = opened.filter { (objet, obj) -> objet == "fiche" || hasThemes(obj, objet) }
        return stripped.mapValues { (objet, obj) -> withoutThemes(obj, objet) }
    }

    /** Scelle l'objet pour les lecteurs, avec l'empreinte du clair (plain_sha256). */
    fun seal(obj: JsonObject, readers: List<Pair<String, ByteArray>>, id: String, objet: String): JsonObject {
        val plain = gson.toJson(obj).toByteArray(Charsets.UTF_8)
        return AccessKeys.seal(plain, readers, "$id:$objet")
            .also { it.addProperty("plain_sha256", SealedText.sha256(plain))
                     it.addProperty("objet", objet) }
    }

    /** Même personne : accents et casse ignorés, un prénom seul vaut le nom complet. */
    fun samePerson(a: String, b: String): Boolean {
        fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKD)
            .replace(Regex("[^\\p{ASCII}]"), "").lowercase()
            .replace(Regex(""), " ").trim()
        val x = fold(a); val y = fold(b)
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y
            || (x.split(* charArrayOf()).size == 1 && y.startsWith("$x "))
            || (y.split(* charArrayOf()).size == 1 && x.startsWith("$y "))
    }

    /** Les profils consentis rapprochés des noms des voix. */
    fun profileNames(names: Map<String, String>, consented: List<String>): Map<String, String> =
        names.mapNotNull { (id, ent) ->
            consented.firstOrNull { samePerson(ent, it) }?.let { id to it }
        }.toMap()

    /**
     * Un nom propre plausible, ou null : 2 à 80 caractères, six mots au plus,
     * au moins une majuscule, pas un libellé générique ni un mot exclu.
     */
    fun plausibleName(raw: String): String? {
        val s = words(raw).trim(* charArrayOf())
        if (s.length !in 2..80 || s.split(' ').size > 6 || GENERIC.matches(s)) return null
        if (s.none { it.isUpperCase() } || s.none { it.isLetter() }) return null
        if (Regex("").containsMatchIn(s)) return null
        if (s.lowercase() in NOT_NAMES) return null
        return s
    }

    private val GENERIC = Regex("^(?:speaker[ _-]?\\d+|(?:intervenant|intervenante|locuteur|locutrice|voix|personne|participant|participante|invité|invitée|inconnu|inconnue|interlocuteur|interlocutrice|orateur|oratrice|homme|femme|moi|unknown|guest|me)(?:\\s*(?:n°\\s*)?\\d+)?)$",
        RegexOption.IGNORE_CASE)
    private val NOT_NAMES = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
    )

    private fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFKD)
        .replace(Regex(""), "").lowercase()
        .replace(Regex(""), " ").trim()
        .split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
    private val NAME = Regex("")
    private val SPACES = Regex("")

    /** Les noms plausibles écrits dans `after` et absents de `before`. */
    fun typedNames(before: String, after: String): List<String> {
        val own = " ${fold(before)} "
        val out = ArrayList<String>()
        for (m in NAME.findAll(after)) {
            val tokens = m.value.split(Regex(""))
                .dropWhile { it.lowercase() in NOT_NAMES }
            val name = plausibleName(tokens.joinToString(" ")) ?: continue
            if (" ${fold(name)} " in own) continue
            // Un seul mot à majuscule initiale ne compte pas en début de texte
            // ni après certains signes.
            if (name != name.uppercase() && name.split(* charArrayOf()).size == 1) {
                val before = after.substring(0, m.range.first).trimEnd()
                if (before.isEmpty() || before.last() in "") continue
            }
            // Un même nom, autrement écrit, n'est proposé qu'une fois.
            if (out.none { fold(it) == fold(name) }) out += name
        }
        return out
    }

    private fun bare(s: String) = s.trim(* charArrayOf())

    /**
     * Le passage changé entre `before` et `after`, mots communs du début et
     * de la fin retirés : (avant, après), ou null si l'un est vide.
     */
    fun changedSpan(before: String, after: String): Pair<String, String>? {
        val bw = before.trim().split(Regex("")).filter { it.isNotEmpty() }
        val aw = after.trim().split(Regex("")).filter { it.isNotEmpty() }
        var p = 0
        while (p < bw.size && p < aw.size && fold(bare(bw[p])) == fold(bare(aw[p]))) p++
        var s = 0
        while (s < bw.size - p && s < aw.size - p
            && fold(bare(bw[bw.size - 1 - s])) == fold(bare(aw[aw.size - 1 - s]))) s++
        val heard = bare(bw.subList(p, bw.size - s).joinToString(" "))
        val logged = bare(aw.subList(p, aw.size - s).joinToString(" "))
        return if (heard.isNotEmpty() && logged.isNotEmpty()) heard to logged else null
    }

    /** Ce qui était écrit dans `before` à la place du nom `name`, ou null. */
    fun heardFor(before: String, after: String, name: String): String? {
        val (heard, logged) = changedSpan(before, after) ?: return null
        // Un passage changé trop long n'est plus un nom.
        if (heard.length > 80 || heard.split(' ').size > 6) return null
        val F = ::fold
        val l = F(logged)
        val n = F(name)
        if (l.isEmpty() || n.isEmpty()) return null
        if (l == n) return heard.takeIf { F(heard) != n }
        if (" $l " !in " $n ") return null      // on ne coupe ni au milieu d'un mot
        val mistake = " $n ".replaceFirst(" $l ", " ${F(heard)} ").trim()
        if (mistake.isEmpty() || mistake == n) return null
        val bw = before.trim().split(Regex(""))
        val words = mistake.split(* charArrayOf()).size
        for (i in 0..(bw.size - words))
            bare(bw.subList(i, i + words).joinToString(" "))
                .takeIf { F(it) == mistake }?.let { return it }
        return null
    }

    /** Les noms posés par les ops, sans doublon, au plus 12. */
    fun memoryNames(before: JsonObject, ops: List<JsonObject>): List<String> {
        return buildList {
            val segs = before.segs()
            ops.forEach { op ->
                when (op.s("") ?: return@forEach) {
                    "rename" -> op.getAsJsonObject("names")?.entrySet()
                        ?.forEach { (_, v) -> if (v.isJsonPrimitive) plausibleName(v.asString)?.let { add(it) } }
                    "edit" -> cleanEdits(op.get("edits"))?.forEach { e ->
                        val was = segs.getOrNull(e.i)?.s("text") ?: ""
                        e.text?.let { addAll(typedNames(was, it)) }
                        e.speaker?.let { if (!SPEAKER_ID.matches(it)) plausibleName(it)?.let { n -> add(n) } }
                    }
                    "replace" -> addAll(replacedNames(op.s("from") ?: "", op.s("") ?: ""))
                }
            }
        }.distinctBy { fold(it) }.take(12)
    }

    /** Le nom de remplacement s'il est plausible et nouveau, sinon les noms écrits. */
    private fun replacedNames(from: String, to: String): List<String> {
        val typed = plausibleName(to)?.takeIf { fold(it) != fold(from) }
        return if (typed != null) listOf(typed) else typedNames(from, to)
    }

    /** Les paires (écrit avant, nom) tirées des ops, au plus 12. */
    fun memoryReplacements(before: JsonObject, ops: List<JsonObject>): List<Pair<String, String>> {
        val names = memoryNames(before, ops)
        return buildList {
            val segs = before.segs()
            ops.forEach { op ->
                when (op.s("")) {
                    "replace" -> {
                        val from = op.s("from") ?: ""; val to = op.s("") ?: ""
                        val left = plausibleName(to)?.takeIf { fold(it) != fold(from) }
                        if (left != null) {
                            addReplacement(names, this, from, left)
                        } else typedNames(from, to).forEach { addReplacement(names, this, heardFor(from, to, it), it) }
                    }
                    "edit" -> cleanEdits(op.get("edits"))?.forEach { e ->
                        val was = segs.getOrNull(e.i)?.s("text") ?: ""
                        e.text?.let { after -> typedNames(was, after).forEach { addReplacement(names, this, heardFor(was, after, it), it) } }
                    }
                }
            }
        }.take(12)
    }

    /** Ajoute (entendu, nom) si le nom est connu et la paire nouvelle. */
    private fun addReplacement(names: List<String>, out: MutableList<Pair<String, String>>,
                               heard: String?, name: String) {
        val h = heard?.let { bare(it) } ?: return
        if (h.isEmpty() || fold(h) == fold(name)) return
        val given = names.find { fold(it) == fold(name) } ?: return
        if (out.none { fold(it.first) == fold(h) && it.second == given }) out.add(h to given)
    }
}
