/*
 * Stand-in endpoints of one recording's detail (part of the Conclave stand-in, see ConclaveServer):
 * speakers (rename, merge, split, guesses), line edits (proposal/decide), rename everywhere (count, then replace), rule-based "AI"
 * correction (ask/apply/dismiss; instruction lines "a -> b"; re-listening, the automatic pass's 409, the sealed
 * route over the text the phone opened), history and restore, the lexicon a recording's names go to, redactions,
 * sensitive passages, annotations (segment tags) and the tag libraries (mine, each theme's), comments, follow state,
 * context re-transcription (queued, with the context's new names offered for my lexicon, and their filing), recap documents (a generated one-page PDF; a sealed text is refused with texte_chiffre and taken on the sealed route, never opened; a test can refuse every request or hold them unlisted), access (with each stored version's production) and
 * access journal (a SHA-256 chain), attached files (with the name-token table that gives an assistant's file its names back) and the audio as uploaded (RecorderRoutes), or its
 * playable frame, and a sealed recording's view of its passes and readers, the passes the phone seals again and the
 * retouch it asks with the text handed over.
 * Everything works on the Store's transcripts; nothing is sealed here (plain forms only, sealed ones kept as sent).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin

object RecordingRoutes {
    private const val R = "/api/audio/recordings/{id}"

    /** Per-recording state kept beside the Store's rows. */
    class Detail {
        val history = mutableListOf<JsonObject>()
        val snapshots = mutableMapOf<String, Map<String, JsonObject>>()
        var correction: JsonObject? = null
        var proposal: JsonArray? = null
        var proposedSummary: String? = null
        /** The follow pass's proposed title and summary, and the texts a taken proposal replaced (its undo). */
        var followProposal: JsonObject? = null
        var followBefore: JsonObject? = null
        val redactions = JsonArray()
        val hidden = mutableMapOf<Double, String>()
        var annotations = JsonArray()
        val comments = JsonArray()
        val recaps = JsonArray()
        val pdfs = mutableMapOf<String, ByteArray>()
        val files = JsonArray()
        val fileBodies = mutableMapOf<String, JsonObject>()
        val events = mutableListOf<JsonObject>()
        val sensitive = JsonArray()
        val dismissed = mutableSetOf<String>()
        /** Access rows of what went out (sortie, ref {recording, objet}, empreinte), added by a test. */
        val exits = mutableListOf<JsonObject>()
    }

    private var seq = 0

    /** Writes the documents held under Store.extra "recap_held" and stops holding. */
    @Suppress("UNCHECKED_CAST")
    fun release(store: Store) = (store.extra.remove("recap_held") as? List<() -> Unit>)?.forEach { it() }

    /** The detail state of recording [id], kept in the store's [Store.extra]. */
    fun detail(store: Store, id: String): Detail = store.extra.getOrPut("recording-detail:$id") { Detail() } as Detail

    /** The follow pass proposes a new [title] and/or [summary] for recording [id]: the app shows it, takes or keeps it. */
    fun propose(store: Store, id: String, title: String?, summary: String?) {
        detail(store, id).followProposal = JsonObject().apply { addProperty("title", title); addProperty("summary", summary) }
        val row = store.recordings.getValue(id)
        val follows = row.getAsJsonObject("follows") ?: JsonObject().also { row.add("follows", it) }
        follows.add("proposal", JsonObject().apply { addProperty("title", title != null); addProperty("summary", summary != null); addProperty("at", Store.now()) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun library(store: Store) = store.extra.getOrPut("segment-tags:me") { mutableListOf<String>() } as MutableList<String>

    /** The themes' shared tag libraries: theme id → its tags. */
    @Suppress("UNCHECKED_CAST")
    fun themeTags(store: Store) = store.extra.getOrPut("segment-tags:themes") { java.util.concurrent.ConcurrentHashMap<String, MutableList<String>>() } as MutableMap<String, MutableList<String>>

    fun register(s: ConclaveServer) {
        val store = s.store
        fun modes(c: Call) = store.transcripts[c.param("id")]
        fun each(c: Call, f: (JsonObject) -> Unit) = modes(c)?.values?.forEach(f)
        fun segs(t: JsonObject): List<JsonObject> = t.getAsJsonArray("segments")?.map { it.asJsonObject }.orEmpty()
        fun key(o: JsonObject) = (o["speaker_id"] ?: o["speaker"])?.takeIf { !it.isJsonNull }?.asString
        fun ok(c: Call, what: String) = Reply.json(JsonObject().apply { addProperty("ok", true); addProperty("recording", c.param("id")); addProperty("done", what) })
        fun log(c: Call, kind: String, action: String, label: String) = record(store, c.param("id"), kind, action, label, c.device?.name ?: "?")

        /** Keeps a history entry (with a snapshot of every mode) after a change. */
        fun changed(c: Call, source: String, who: String, lines: Int, voices: Int, title: Boolean = false) {
            val d = detail(store, c.param("id"))
            d.history.forEach { it.addProperty("current", false) }
            val id = "h${++seq}"
            d.snapshots[id] = modes(c).orEmpty().mapValues { it.value.deepCopy() }
            d.history += JsonObject().apply {
                addProperty("id", id); addProperty("at", Store.now()); addProperty("source", source); addProperty("who", who)
                add("counts", JsonObject().apply { addProperty("lines", lines); addProperty("voices", voices); addProperty("title", title); addProperty("summary", false) })
                addProperty("current", true)
            }
            log(c, "edit", source, "Transcript changed")
        }

        // ── Speakers ──
        s.route("POST", "$R/speakers") { c ->
            val names = c.json().getAsJsonObject("names") ?: return@route Reply.error(400, "Missing names")
            var n = 0
            each(c) { t ->
                segs(t).forEach { o -> key(o)?.let(names::get)?.let { o.addProperty("speaker", it.asString); n++ } }
                names.keySet().forEach { t.getAsJsonObject("speaker_guesses")?.remove(it) }
            }
            changed(c, "edit", "author", 0, names.size())
            Reply.json(JsonObject().apply { add("voice_names", JsonObject()); addProperty("lines", n) })
        }
        s.route("POST", "$R/speakers/merge") { c ->
            val b = c.json(); val from = b["from"]?.asString; val into = b["into"]?.asString ?: return@route Reply.error(400, "Missing into")
            var moved = 0
            each(c) { t ->
                val target = segs(t).firstOrNull { key(it) == into }
                segs(t).filter { key(it) == from }.forEach { o ->
                    o.add("speaker", target?.get("speaker") ?: JsonParser.parseString("\"$into\"")); target?.get("speaker_id")?.let { o.add("speaker_id", it) } ?: o.remove("speaker_id"); moved++
                }
            }
            if (moved == 0) return@route Reply.error(404, "Unknown voice")
            changed(c, "edit", "author", 0, 1)
            Reply.json(JsonObject().apply { addProperty("moved", moved) })
        }
        s.route("POST", "$R/speakers/split") { c ->
            val b = c.json(); val line = b["line"]?.asInt ?: return@route Reply.error(400, "Missing line")
            val from = b["from"]?.asString; val into = b["into"]?.asString ?: return@route Reply.error(400, "Missing into")
            val until = b["until"]?.asInt
            each(c) { t ->
                val all = segs(t)
                var i = line
                while (i < all.size && key(all[i]) == from && (until == null || i <= until)) {
                    all[i].addProperty("speaker", into); all[i].remove("speaker_id"); i++
                    if (until == null && i > line) break
                }
            }
            changed(c, "edit", "author", 1, 1)
            Reply.json(JsonObject().apply { addProperty("speaker", into) })
        }
        s.route("POST", "$R/speakers/guesses/dismiss") { c ->
            val voice = c.json()["voice"]?.asString ?: return@route Reply.error(400, "Missing voice")
            each(c) { t -> t.getAsJsonObject("speaker_guesses")?.remove(voice); t.getAsJsonObject("speaker_hints")?.remove(voice) }
            ok(c, "dismissed")
        }

        // ── The card's pin: kept or not ──
        s.route("POST", "$R/keep") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.error(404, "No recording")
            row.addProperty("keep", c.json()["keep"]?.asBoolean == true)
            ok(c, "kept")
        }

        // ── Line edits: a proposal, then its decision ──
        s.route("POST", "$R/proposal") { c ->
            detail(store, c.param("id")).proposal = c.json().getAsJsonArray("edits") ?: JsonArray()
            detail(store, c.param("id")).proposedSummary = c.json()["summary"]?.asString
            ok(c, "proposed")
        }
        s.route("POST", "$R/proposal/decide") { c ->
            val edits = detail(store, c.param("id")).proposal ?: return@route Reply.error(409, "No proposal")
            detail(store, c.param("id")).proposal = null
            val summary = detail(store, c.param("id")).proposedSummary
            each(c) { t ->
                summary?.let { t.addProperty("summary", it) }
                val all = segs(t)
                edits.map { it.asJsonObject }.forEach { e ->
                    all.getOrNull(e["i"].asInt)?.let { o ->
                        o.addProperty("text", e["text"].asString); e["speaker"]?.let { o.addProperty("speaker", it.asString) }
                    }
                }
                t.addProperty("text", all.joinToString(" ") { it["text"].asString })
            }
            changed(c, "edit", "author", edits.size(), 0)
            ok(c, "applied")
        }

        // ── Rename everywhere: counts what "from" names (title, summary, lines, voices, documents' titles), then, unless
        // it is a preview, writes "to" in its place; a body that does not give both names is refused.
        s.route("POST", "$R/rename-everywhere") { c ->
            val b = c.json()
            val from = b["from"]?.asString?.trim().orEmpty()
            val to = b["to"]?.asString?.trim().orEmpty()
            if (from.isEmpty() || to.isEmpty()) return@route Reply.error(400, "Both names needed")
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val all = modes(c)?.values.orEmpty()
            val recaps = detail(store, c.param("id")).recaps.map { it.asJsonObject }
            fun named(o: JsonObject, key: String) = o[key]?.takeIf { it.isJsonPrimitive }?.asString?.contains(from, true) == true
            val counts = JsonObject().apply {
                addProperty("title", named(row, "title")); addProperty("summary", all.any { named(it, "summary") })
                addProperty("lines", all.sumOf { t -> segs(t).count { named(it, "text") } })
                addProperty("voices", all.flatMap { t -> segs(t).filter { named(it, "speaker") }.map { it["speaker"].asString } }.distinct().size)
                addProperty("documents", recaps.count { named(it, "title") })
            }
            val apply = b["preview"]?.asBoolean != true
            if (apply) {
                fun swap(o: JsonObject, key: String) { if (named(o, key)) o.addProperty(key, o[key].asString.replace(from, to, true)) }
                swap(row, "title"); recaps.forEach { swap(it, "title") }
                all.forEach { t -> listOf("title", "summary", "text").forEach { swap(t, it) }; segs(t).forEach { o -> swap(o, "text"); swap(o, "speaker") } }
                counts.add("new_title", row["title"])
                changed(c, "rename", "author", counts["lines"].asInt, counts["voices"].asInt, counts["title"].asBoolean)
            }
            Reply.json(JsonObject().apply { addProperty("applied", apply); add("counts", counts) })
        }

        // ── Correction ("a -> b" lines of the instruction are the rules the stand-in applies) ──
        // A request with "relisten" waits as "relistening" until its next read; one sent while the automatic pass
        // ("retouched") waits or runs is refused (409 auto_running) unless it asks to interrupt it.
        s.route("GET", "$R/correct") { c ->
            val corr = detail(store, c.param("id")).correction
            if (corr?.get("status")?.asString == "relistening") corr.addProperty("status", "ready")
            Reply.json(JsonObject().apply { add("correction", corr ?: JsonNull.INSTANCE) })
        }
        fun ask(c: Call, base: JsonObject?): Reply {
            val b = c.json()
            val auto = store.recordings[c.param("id")]?.getAsJsonObject("transcripts")?.getAsJsonObject("retouched")?.get("status")?.asString
            if (auto in setOf("queued", "running") && b["interrupt"]?.asBoolean != true)
                return Reply.json(JsonObject().apply { addProperty("error", "An automatic correction is running"); addProperty("auto_running", true) }, 409)
            val instruction = b["instruction"]?.asString.orEmpty()
            val rules = instruction.lines().mapNotNull { l -> l.split("->").takeIf { it.size == 2 }?.map(String::trim)?.takeIf { it[0].isNotEmpty() } }
            base ?: return Reply.notFound()
            val items = JsonArray()
            segs(base).forEachIndexed { i, o ->
                val before = o["text"].asString
                val after = rules.fold(before) { acc, r -> acc.replace(r[0], r[1]) }
                if (after != before) items.add(JsonObject().apply {
                    addProperty("n", items.size()); addProperty("kind", "line"); addProperty("i", i)
                    addProperty("before", before); addProperty("after", after); add("speaker", o["speaker"])
                })
            }
            val relisten = b["relisten"]?.asBoolean == true
            val corr = JsonObject().apply {
                addProperty("id", "c${++seq}"); addProperty("kind", "ai"); addProperty("status", if (relisten) "relistening" else "ready")
                addProperty("instruction", instruction); add("items", items); if (relisten) addProperty("relisten", true)
                if (c.path.endsWith("/sealed")) addProperty("sealed", true)
            }
            detail(store, c.param("id")).correction = corr
            return Reply.json(JsonObject().apply { add("correction", corr) })
        }
        s.route("POST", "$R/correct") { c -> ask(c, modes(c)?.let { it["corrected"] ?: it["deep"] ?: it["fast"] ?: it.values.firstOrNull() }) }
        // The sealed route: the phone sends the text it opened ({transcript, e2e}); the stand-in corrects it as a plain one.
        s.route("POST", "$R/correct/sealed") { c -> ask(c, c.json().getAsJsonObject("text")?.let { it.getAsJsonObject("transcript") ?: it }) }
        s.route("POST", "$R/correct/apply") { c ->
            val d = detail(store, c.param("id"))
            val corr = d.correction?.takeIf { it["status"].asString == "ready" } ?: return@route Reply.error(409, "No correction to apply")
            val accept = c.json().getAsJsonArray("accept")?.map { it.asInt }?.toSet().orEmpty()
            val all = modes(c) ?: return@route Reply.notFound()
            val base = (all["corrected"] ?: all["deep"] ?: all["fast"] ?: all.values.first()).deepCopy()
            val items = corr.getAsJsonArray("items").map { it.asJsonObject }.filter { it["n"].asInt in accept }
            items.forEach { e -> segs(base).getOrNull(e["i"].asInt)?.addProperty("text", e["after"].asString) }
            base.addProperty("mode", "corrected")
            base.addProperty("text", segs(base).joinToString(" ") { it["text"].asString })
            all["corrected"] = base
            store.recordings[c.param("id")]?.let { row ->
                val ts = row["transcripts"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { row.add("transcripts", it) }
                ts.add("corrected", JsonObject().apply { addProperty("status", "done") })
            }
            corr.addProperty("status", "applied")
            changed(c, "correct", "ai", items.size, 0)
            Reply.json(JsonObject().apply { addProperty("applied", items.size); add("correction", corr) })
        }
        s.route("POST", "$R/correct/dismiss") { c ->
            detail(store, c.param("id")).correction?.addProperty("status", "dismissed") ?: return@route Reply.error(409, "No correction")
            ok(c, "dismissed")
        }
        s.route("GET", "$R/history") { c -> Reply.json(JsonObject().apply { add("history", Store.array(detail(store, c.param("id")).history)) }) }
        s.route("POST", "$R/history/restore") { c ->
            val d = detail(store, c.param("id"))
            val entry = c.json()["id"]?.asString
            val snap = d.snapshots[entry] ?: return@route Reply.error(404, "Unknown version")
            store.transcripts[c.param("id")]?.let { m -> m.clear(); snap.forEach { (k, v) -> m[k] = v.deepCopy() } }
            changed(c, "restore", "author", 0, 0)
            d.history.last().addProperty("restored_from", entry)
            ok(c, "restored")
        }

        // ── Follow state, retranscription ──
        // Title and summary of a recording, and setting them (row and every mode) from such an object.
        fun texts(c: Call) = JsonObject().apply {
            add("title", store.recordings[c.param("id")]?.get("title")); add("summary", modes(c)?.values?.firstOrNull()?.get("summary"))
        }
        fun setTexts(c: Call, o: JsonObject) {
            o["title"]?.takeIf { !it.isJsonNull }?.let { v -> store.recordings[c.param("id")]?.add("title", v); each(c) { it.add("title", v) } }
            o["summary"]?.takeIf { !it.isJsonNull }?.let { v -> each(c) { it.add("summary", v) } }
        }
        s.route("POST", "$R/follow") { c ->
            val b = c.json(); val d = detail(store, c.param("id"))
            val follows = store.recordings[c.param("id")]?.let { r -> r.getAsJsonObject("follows") ?: JsonObject().also { r.add("follows", it) } } ?: return@route Reply.notFound()
            when {
                b["proposal"]?.asString == "take" -> {
                    val p = d.followProposal ?: return@route Reply.error(409, "No proposal")
                    d.followBefore = texts(c); setTexts(c, p); d.followProposal = null
                    follows.remove("proposal"); follows.add("undo", JsonObject().apply { addProperty("at", Store.now()) })
                }
                b["proposal"]?.asString == "keep" -> { d.followProposal = null; follows.remove("proposal") }
                b["undo"]?.asBoolean == true -> {
                    setTexts(c, d.followBefore ?: return@route Reply.error(409, "Nothing to undo")); d.followBefore = null
                    follows.remove("undo")
                }
            }
            ok(c, "follow")
        }
        s.route("GET", "$R/follow/proposal") { c -> Reply.json(JsonObject().apply { add("proposal", detail(store, c.param("id")).followProposal ?: JsonNull.INSTANCE) }) }
        s.route("POST", "$R/retranscribe") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val context = c.json()["context"]?.asString?.trim().orEmpty()
            if (context.isEmpty()) return@route Reply.error(400, "Give some context")
            val ts = row["transcripts"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { row.add("transcripts", it) }
            ts.add("context", JsonObject().apply { addProperty("status", "queued"); addProperty("context", context) })
            // Names the context brings (capitalised words) that no version of the text holds, offered for my lexicon.
            val said = store.transcripts[c.param("id")]?.values?.joinToString(" ").orEmpty().lowercase()
            val names = Regex("""\b\p{Lu}[\p{L}'-]+""").findAll(context).map { it.value }.filter { it.lowercase() !in said }.distinct()
            Reply.json(JsonObject().apply {
                addProperty("status", "queued"); addProperty("position", 1)
                add("lexicon_suggestions", JsonArray().apply { names.forEach { n -> add(JsonObject().apply { addProperty("name", n); addProperty("kind", "terms") }) } })
                add("lexicons", JsonArray().apply { add(JsonObject().apply { addProperty("id", "personal"); addProperty("label", "My lexicon") }) })
            })
        }
        // The lexicons a recording's names may be filed in (the stand-in suggests no names of its own: no language model).
        s.route("GET", "$R/lexicon-suggestions") { Reply.json(JsonObject().apply {
            add("lexicon_suggestions", JsonArray())
            add("lexicons", JsonArray().apply { add(JsonObject().apply { addProperty("id", "personal"); addProperty("label", "My lexicon") }) })
        }) }
        // Files each picked name into my lexicon (SpacesRoutes keeps it): added, or known already.
        s.route("POST", "$R/lexicon-suggestions") { c ->
            val personal = SpacesRoutes.state(s).personal
            val items = JsonArray()
            c.json().getAsJsonArray("items")?.map { it.asJsonObject }?.forEach { i ->
                val name = i["name"].asString
                val list = personal.getAsJsonArray(i["kind"].asString) ?: JsonArray().also { personal.add(i["kind"].asString, it) }
                val known = list.any { it.asString.equals(name, true) }
                if (!known) list.add(name)
                items.add(JsonObject().apply { addProperty("name", name); add("lexicon", i["lexicon"]); addProperty("status", if (known) "known" else "added") })
            }
            Reply.json(JsonObject().apply { add("items", items) })
        }

        // ── Redactions: ranges hide the text of the lines they cover ──
        fun redactionView(c: Call) = JsonObject().apply {
            add("redactions", detail(store, c.param("id")).redactions)
            // A sealed recording's view: its sealed passes, whether its card is sealed too, and their readers.
            val boxes = modes(c).orEmpty().filterValues { it.has("sealed") }
            addProperty("sealed", boxes.isNotEmpty())
            if (boxes.isNotEmpty()) {
                add("passes", JsonArray().apply { (boxes.keys - "fiche").forEach { add(it) } }); addProperty("fiche", "fiche" in boxes)
                AudioKeyRoutes.readersOf(store, boxes.values.map { it.getAsJsonObject("sealed") }).entrySet().forEach { (k, v) -> add(k, v) }
            }
            add("shared", JsonObject().apply { addProperty("conclave", false) })
        }
        s.route("GET", "$R/redactions") { c -> modes(c)?.let { Reply.json(redactionView(c)) } ?: Reply.notFound() }
        s.route("PUT", "$R/redactions") { c ->
            val d = detail(store, c.param("id"))
            val ranges = c.json().getAsJsonArray("redactions") ?: return@route Reply.error(400, "Missing redactions")
            d.redactions.asList().clear(); ranges.forEach { d.redactions.add(it) }
            val spans = ranges.map { it.asJsonObject["start"].asDouble to it.asJsonObject["end"].asDouble }
            each(c) { t ->
                segs(t).forEach { o ->
                    val start = o["start"].asDouble
                    val hit = spans.any { (a, b) -> start >= a && start < b }
                    if (hit && !o.has("redacted")) { d.hidden[start] = o["text"].asString; o.addProperty("redacted", true); o.addProperty("text", "") }
                    if (!hit && o.has("redacted")) { o.remove("redacted"); o.addProperty("text", d.hidden[start].orEmpty()) }
                }
            }
            log(c, "edit", "redact", "Lines hidden")
            Reply.json(redactionView(c))
        }
        // Passes the phone sealed again (a sealed correction, names carried from the fast version, themes taken out): kept
        // as sent, never opened, each pass then listed done and sealed on the recording, with a history entry.
        s.route("PUT", "$R/sealed-passes") { c ->
            val all = modes(c) ?: return@route Reply.notFound()
            val b = c.json()
            val passes = b.getAsJsonObject("passes")?.takeIf { it.size() > 0 } ?: return@route Reply.error(400, "Missing passes")
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val ts = row["transcripts"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { row.add("transcripts", it) }
            passes.entrySet().forEach { (pass, box) ->
                all[pass] = JsonObject().apply { add("sealed", box) }
                AudioKeyRoutes.sealed(store).getOrPut(c.param("id")) { java.util.concurrent.ConcurrentHashMap() }[pass] = box.asJsonObject
                if (pass != "fiche") ts.add(pass, JsonObject().apply { addProperty("status", "done"); addProperty("sealed", true) })
            }
            val counts = b.getAsJsonObject("counts")
            changed(c, b["change"]?.asString ?: "edit", "author", counts?.get("lines")?.asInt ?: 0, counts?.get("voices")?.asInt ?: 0)
            Reply.json(JsonObject().apply { add("passes", JsonArray().apply { passes.keySet().forEach { add(it) } }) })
        }
        // The automatic retouch of a sealed recording, asked by the author's phone with the text it sealed for the box
        // (never opened here): the waiting retouch is queued.
        s.route("POST", "$R/retouch/sealed") { c ->
            c.json().getAsJsonObject("text") ?: return@route Reply.error(400, "Missing text")
            val retouched = store.recordings[c.param("id")]?.getAsJsonObject("transcripts")?.getAsJsonObject("retouched")
                ?.takeIf { it["status"]?.asString in setOf("none", "failed") } ?: return@route Reply.error(409, "No retouch waits")
            retouched.addProperty("status", "queued")
            retouched.add("handover_last", JsonObject().apply { addProperty("at", Store.now()); addProperty("outcome", "running") })
            Reply.json(JsonObject().apply { addProperty("status", "queued") }, 202)
        }
        s.route("GET", "$R/sensitive") { c ->
            val d = detail(store, c.param("id"))
            Reply.json(JsonObject().apply {
                addProperty("sealed", false)
                add("passages", JsonArray().apply { d.sensitive.forEach { p -> add(p.deepCopy().asJsonObject.apply { addProperty("dismissed", this["id"].asString in d.dismissed) }) } })
                add("dismissed", JsonArray().apply { d.dismissed.forEach { add(it) } })
            })
        }
        s.route("POST", "$R/sensitive/dismiss") { c ->
            val b = c.json(); val p = b["id"]?.asString ?: return@route Reply.error(400, "Missing id")
            val d = detail(store, c.param("id"))
            if (b["undo"]?.asBoolean == true) d.dismissed -= p else d.dismissed += p
            ok(c, "dismissed")
        }

        // ── Segment tags and their library ──
        s.route("GET", "$R/annotations") { c ->
            modes(c) ?: return@route Reply.error(404, "Unknown transcription")
            Reply.json(JsonObject().apply { addProperty("sealed", false); addProperty("can_edit", true); add("annotations", detail(store, c.param("id")).annotations) })
        }
        s.route("PUT", "$R/annotations") { c ->
            val list = c.json().getAsJsonArray("annotations") ?: return@route Reply.error(400, "Missing annotations")
            list.forEachIndexed { i, a -> if (!a.asJsonObject.has("id")) a.asJsonObject.addProperty("id", "a${++seq}") }
            detail(store, c.param("id")).annotations = list
            Reply.json(JsonObject().apply { addProperty("sealed", false); addProperty("can_edit", true); add("annotations", list) })
        }
        fun libraryJson() = JsonObject().apply {
            add("mine", JsonArray().apply { library(store).forEach { add(it) } })
            add("themes", Store.array(themeTags(store).map { (theme, tags) -> JsonObject().apply {
                addProperty("id", theme)
                add("tags", Store.array(tags.map { JsonObject().apply { addProperty("label", it); addProperty("removable", true) } }))
            } }))
        }
        s.route("GET", "/api/conclave/segment-tags") { Reply.json(libraryJson()) }
        s.route("POST", "/api/conclave/segment-tags/me") { c ->
            c.json()["label"]?.asString?.let { if (it !in library(store)) library(store) += it }
            Reply.json(libraryJson())
        }
        s.route("DELETE", "/api/conclave/segment-tags/me/{label}") { c -> library(store) -= c.param("label"); Reply.json(libraryJson()) }
        s.route("POST", "/api/conclave/segment-tags/themes/{theme}") { c ->
            val tags = themeTags(store).getOrPut(c.param("theme")) { mutableListOf() }
            c.json()["label"]?.asString?.let { if (it !in tags) tags += it }
            Reply.json(libraryJson())
        }
        s.route("DELETE", "/api/conclave/segment-tags/themes/{theme}/{label}") { c ->
            themeTags(store)[c.param("theme")]?.remove(c.param("label")) ?: return@route Reply.notFound()
            Reply.json(libraryJson())
        }

        // ── Comments ──
        fun commentsView(c: Call) = JsonObject().apply {
            addProperty("sealed", false)
            add("comments", JsonArray().apply {
                detail(store, c.param("id")).comments.forEach { e -> add(e.deepCopy().asJsonObject.apply { addProperty("mine", this["author_device"]?.asString == c.device?.id) }) }
            })
        }
        s.route("GET", "$R/comments") { c -> modes(c)?.let { Reply.json(commentsView(c)) } ?: Reply.error(404, "Unknown recording") }
        s.route("POST", "$R/comments") { c ->
            val b = c.json()
            val text = b["text"]?.asString?.trim()?.takeIf { it.isNotEmpty() } ?: return@route Reply.error(400, "Empty comment")
            detail(store, c.param("id")).comments.add(JsonObject().apply {
                addProperty("id", b["id"]?.asString ?: "k${++seq}"); add("start", b["start"]); add("end", b["end"])
                addProperty("text", text); addProperty("author", c.device?.name); addProperty("author_device", c.device?.id); addProperty("at", Store.now())
            })
            Reply.json(commentsView(c))
        }
        s.route("DELETE", "$R/comments/{cid}") { c ->
            val list = detail(store, c.param("id")).comments
            val hit = list.firstOrNull { it.asJsonObject["id"].asString == c.param("cid") } ?: return@route Reply.error(404, "Commentaire inconnu")
            list.remove(hit)
            Reply.json(commentsView(c))
        }

        // ── Documents (recaps) ──
        fun recapsJson(c: Call) = JsonObject().apply {
            val list = detail(store, c.param("id")).recaps
            add("recaps", list); add("recap", if (list.size() > 0) list.last() else JsonNull.INSTANCE)
        }
        s.route("GET", "$R/recap") { c -> Reply.json(recapsJson(c)) }
        s.route("GET", "$R/recaps") { c -> Reply.json(recapsJson(c)) }
        /** Writes the asked document (a one-page PDF of [lines] under its title) into the recording's list. */
        fun written(c: Call, b: JsonObject, title: String, lines: List<String>): Reply {
            val d = detail(store, c.param("id"))
            val docId = "d${++seq}"
            d.pdfs[docId] = pdf(listOf(title) + lines)
            d.recaps.add(JsonObject().apply {
                addProperty("id", docId); addProperty("status", "done"); addProperty("where", "local"); add("format", b["format"])
                b["consigne"]?.let { add("consigne", it) }; addProperty("title", title); addProperty("pages", 1)
                addProperty("requested_at", Store.now()); addProperty("updated_at", Store.now()); addProperty("model", "stand-in")
            })
            log(c, "recap", "write", "Recap written")
            return Reply.json(recapsJson(c))
        }
        s.route("POST", "$R/recap") { c ->
            // While Store.extra "recap_refused" holds a code, the document service refuses with it.
            (store.extra["recap_refused"] as? Int)?.let { return@route Reply.error(it, "Document service unavailable") }
            val t = modes(c)?.let { it["corrected"] ?: it["deep"] ?: it["fast"] ?: it.values.firstOrNull() } ?: return@route Reply.notFound()
            // A sealed text can't be read here: the phone must send it sealed for the box.
            if (t.has("sealed")) return@route Reply.json(JsonObject().apply { addProperty("error", "The text is sealed"); addProperty("texte_chiffre", true) }, 409)
            val b = c.json()
            val title = (store.recordings[c.param("id")]?.get("title")?.asString ?: "Recording") + (b["format"]?.asString?.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
            val write = { written(c, b, title, segs(t).map { "${it["speaker"]?.takeIf { s -> !s.isJsonNull }?.asString ?: "?"}: ${it["text"].asString}" }) }
            // While Store.extra "recap_held" holds a list, the document waits there, unlisted, until [release].
            @Suppress("UNCHECKED_CAST")
            (store.extra["recap_held"] as? MutableList<() -> Unit>)?.let { it += { write() }; return@route Reply.json(JsonObject().apply { addProperty("queued", true) }, 202) }
            write()
        }
        // The text comes sealed for the box, which the stand-in never opens: the document holds the plain title and the
        // size of the text sealed, as its envelope says.
        s.route("POST", "$R/recap/sealed") { c ->
            val b = c.json()
            val sealed = b.getAsJsonObject("text") ?: return@route Reply.error(400, "Missing text")
            val title = (b["title"]?.asString ?: "Recording") + (b["format"]?.asString?.takeIf { it.isNotEmpty() }?.let { " - $it" } ?: "")
            written(c, b, title, listOf("Sealed text: ${sealed.getAsJsonObject("envelope")?.get("plain_bytes")} bytes"))
        }
        s.route("GET", "$R/recaps/{doc}") { c ->
            detail(store, c.param("id")).pdfs[c.param("doc")]?.let { log(c, "recap", "open", "Recap opened"); Reply.bytes(it, "application/pdf") } ?: Reply.notFound()
        }

        // ── Access, journal, proof ──
        s.route("GET", "$R/access") { c ->
            val rows = detail(store, c.param("id")).events.map { e ->
                JsonObject().apply { add("at", e["at"]); add("who", e.getAsJsonObject("actor")["name"]); addProperty("via", "app"); addProperty("scope", "complet"); add("what", e["kind"]) }
            }
            // Each stored version, as the transcription that produced it: its mode and model.
            val produced = modes(c).orEmpty().map { (mode, t) ->
                JsonObject().apply {
                    addProperty("at", Store.now()); addProperty("who", "Conclave"); addProperty("via", "conclave"); addProperty("scope", "complet")
                    addProperty("what", "transcription produite"); addProperty("mode", mode)
                    add("modeles", JsonArray().apply { t["model"]?.takeIf { it.isJsonPrimitive }?.let { add(it) } })
                }
            }
            Reply.json(JsonObject().apply { add("access", Store.array(rows + detail(store, c.param("id")).exits + produced)) })
        }
        s.route("GET", "$R/access-log") { c ->
            val events = detail(store, c.param("id")).events
            var prev = ""
            val verified = events.all { e -> val ok = e["hash"].asString == chain(prev, e); prev = e["hash"].asString; ok }
            Reply.json(JsonObject().apply {
                add("events", Store.array(events))
                add("integrity", JsonObject().apply { addProperty("verified", verified); addProperty("count", events.size); addProperty("head", prev) })
            })
        }
        // The audio as it was uploaded; ?playable=1 frames it as CPL1 | u32be(length) | the stored envelope | the sealed body, never opened here.
        s.route("GET", "$R/audio") { c ->
            val up = RecorderRoutes.uploads(store)[c.param("id")] ?: return@route Reply.notFound()
            val envelope = up.metadata.getAsJsonObject("envelope")?.toString()?.toByteArray()
            if (c.query["playable"] != "1" || envelope == null) return@route Reply.bytes(up.bytes, "application/octet-stream")
            Reply.bytes("CPL1".toByteArray() + ByteBuffer.allocate(4).putInt(envelope.size).array() + envelope + up.bytes, "application/octet-stream")
        }

        // ── Worn microphones: who wears each track ──
        s.route("PATCH", "$R/tracks/{track}") { c ->
            val wearer = c.json()["wearer"]?.asString?.trim().orEmpty()
            var hit = false
            each(c) { t ->
                t.getAsJsonArray("worn_tracks")?.map { it.asJsonObject }?.filter { it["id"]?.asString == c.param("track") }?.forEach {
                    hit = true
                    if (wearer.isEmpty()) { it.remove("wearer"); it.remove("wearer_source") } else { it.addProperty("wearer", wearer); it.addProperty("wearer_source", "declared") }
                }
            }
            if (hit) ok(c, "wearer") else Reply.error(404, "Unknown track")
        }

        // ── Attached files ──
        fun filesJson(c: Call) = JsonObject().apply {
            val files = detail(store, c.param("id")).files
            add("files", files)
            add("limits", JsonObject().apply { addProperty("max_file_mb", 25); addProperty("max_recording_mb", 100) })
            addProperty("used", files.sumOf { it.asJsonObject["bytes"].asLong })
        }
        s.route("GET", "$R/files") { c -> modes(c)?.let { Reply.json(filesJson(c)) } ?: Reply.notFound() }
        s.route("POST", "$R/files") { c ->
            val b = c.json()
            val name = b["name"]?.asString ?: return@route Reply.error(400, "Missing name")
            val sealed = b.getAsJsonObject("sealed") ?: return@route Reply.error(400, "Missing sealed content")
            val d = detail(store, c.param("id"))
            val file = JsonObject().apply {
                addProperty("id", "f${++seq}"); addProperty("name", name); add("kind", b["kind"]); addProperty("bytes", sealed.toString().length)
                addProperty("via", "app"); addProperty("by", c.device?.name); addProperty("at", Store.now()); b["source"]?.let { add("source", it) }
                b["restored"]?.let { add("restored", it) }; b["unknown"]?.let { add("unknown", it) }
            }
            d.files.add(file); d.fileBodies[file["id"].asString] = sealed
            log(c, "file", "add", "File added")
            Reply.json(JsonObject().apply { add("file", file) })
        }
        s.route("GET", "$R/files/{fid}") { c ->
            detail(store, c.param("id")).fileBodies[c.param("fid")]?.let { Reply.json(JsonObject().apply { add("sealed", it) }) } ?: Reply.notFound()
        }
        s.route("DELETE", "$R/files/{fid}") { c ->
            val d = detail(store, c.param("id"))
            val hit = d.files.firstOrNull { it.asJsonObject["id"].asString == c.param("fid") } ?: return@route Reply.notFound()
            d.files.remove(hit); d.fileBodies.remove(c.param("fid"))
            ok(c, "deleted")
        }
        // The Conclave's table of name tokens, as Store.extra "sas_table" holds it (seeded by a test: no names here).
        s.route("GET", "/api/conclave/sas/table") { _ ->
            Reply.json(JsonObject().apply { add("entries", Store.array((store.extra["sas_table"] as? List<*>).orEmpty().filterIsInstance<JsonObject>())) })
        }
        s.route("POST", "$R/files/{fid}/export") { c ->
            if (detail(store, c.param("id")).fileBodies[c.param("fid")] == null) return@route Reply.notFound()
            log(c, "file", "export", "File exported"); ok(c, "exported")
        }
    }

    /** Adds a journal event, chained to the previous one by SHA-256. */
    fun record(store: Store, id: String, kind: String, action: String, label: String, who: String) {
        val events = detail(store, id).events
        val e = JsonObject().apply {
            addProperty("seq", events.size + 1); addProperty("at", Store.now()); addProperty("kind", kind)
            addProperty("action", action); addProperty("label", label)
            add("actor", JsonObject().apply { addProperty("kind", "member"); addProperty("name", who) })
        }
        e.addProperty("hash", chain(events.lastOrNull()?.get("hash")?.asString.orEmpty(), e))
        events += e
    }

    private fun chain(prev: String, e: JsonObject): String =
        sha(prev + "|" + e["seq"] + "|" + e["at"] + "|" + e["kind"] + "|" + e["action"] + "|" + e["label"])

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A one-page PDF with the given lines of text (Helvetica). */
    fun pdf(lines: List<String>): ByteArray {
        fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").filter { it.code in 32..126 }
        val text = StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL\n")
        lines.take(50).forEach { text.append("(").append(esc(it)).append(") '\n") }
        text.append("ET")
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Ten seconds of a 440 Hz tone, 8 kHz mono 16-bit WAV. */
    fun wav(seconds: Int = 10, rate: Int = 8000): ByteArray {
        val n = seconds * rate
        val data = ByteArrayOutputStream()
        for (i in 0 until n) {
            val v = (sin(2 * PI * 440 * i / rate) * 8000).toInt()
            data.write(v and 0xff); data.write((v shr 8) and 0xff)
        }
        val pcm = data.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int) = repeat(4) { out.write((v shr (8 * it)) and 0xff) }
        fun short(v: Int) = repeat(2) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + pcm.size); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(pcm.size); out.write(pcm)
        return out.toByteArray()
    }

    @Suppress("unused")
    private fun JsonElement?.str(): String? = this?.takeIf { it.isJsonPrimitive }?.asString
}
