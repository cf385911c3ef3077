/*
 * Endpoints of the Conclave stand-in for the notes: knowledge bases, their notes with
 * versions (put, delete, revert, history, search, raw file), each base's lexicon (text, versions,
 * proposals, forget, withdraw) and the caller's contributions, and a space's lexicon. Everything
 * lives in memory; a conclave base and a personal base are created empty at start.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object NotesRoutes {
    /** One stored version of a note; [markdown] or [content] (a file) holds it, neither once deleted. */
    class Version(val version: String, val markdown: String?, val content: ByteArray?, val at: String, val by: String, val message: String?)

    class Lexicon(var text: String = "", var version: Int = 0, var updatedAt: String? = null, var byName: String? = null) {
        val history = mutableListOf<JsonObject>()
        val proposals = mutableListOf<JsonObject>()
        val learned = mutableListOf<JsonObject>()
    }

    class Base(val json: JsonObject) {
        val id: String get() = json["id"].asString
        val notes = ConcurrentHashMap<String, MutableList<Version>>()
        val lexicon = Lexicon()
    }

    @Suppress("UNCHECKED_CAST")
    fun bases(s: ConclaveServer): MutableMap<String, Base> =
        s.store.extra.getOrPut("notes.bases") { ConcurrentHashMap<String, Base>() } as MutableMap<String, Base>

    @Suppress("UNCHECKED_CAST")
    private fun spaces(s: ConclaveServer): MutableMap<String, Lexicon> =
        s.store.extra.getOrPut("notes.spaces") { ConcurrentHashMap<String, Lexicon>() } as MutableMap<String, Lexicon>

    /** Adds a base ([kind] notes, conclave or theme) the caller may write to. */
    fun addBase(s: ConclaveServer, id: String, kind: String, name: String, canWrite: Boolean = true, proposes: Boolean = false): Base =
        Base(JsonObject().apply {
            addProperty("id", id); addProperty("kind", kind); addProperty("name", name)
            addProperty("can_write", canWrite); addProperty("can_manage", canWrite); addProperty("proposes", proposes)
            addProperty("auto_learning", true)
        }).also { bases(s)[id] = it }

    private var counter = 0
    @Synchronized private fun nextVersion() = "v" + (++counter)

    fun register(s: ConclaveServer) {
        if (bases(s).isEmpty()) {
            addBase(s, "conclave", "conclave", "Conclave")
            addBase(s, "notes", "notes", "Mes notes")
        }
        val p = "/api/conclave/bases"
        s.route("GET", p) { Reply.json(JsonObject().apply { add("bases", Store.array(bases(s).values.map { baseJson(it) })) }) }
        s.route("GET", "$p/contributions") { c -> Reply.json(contributions(s, c)) }
        s.route("GET", "$p/search") { c -> Reply.json(search(s, c.query["q"].orEmpty(), c.query["base"], c.query["limit"]?.toIntOrNull() ?: 40)) }
        s.route("PATCH", "$p/{b}") { c ->
            val b = bases(s)[c.param("b")] ?: return@route Reply.notFound()
            c.json()["auto_learning"]?.let { b.json.addProperty("auto_learning", it.asBoolean) }
            Reply.json(JsonObject().apply { add("base", baseJson(b)) })
        }
        s.route("GET", "$p/{b}/notes") { c -> bases(s)[c.param("b")]?.let { Reply.json(tree(it)) } ?: Reply.notFound() }
        // A note path may hold folders: one route per depth.
        for (depth in 1..4) {
            val tail = (1..depth).joinToString("/") { "{p$it}" }
            fun path(c: Call) = (1..depth).joinToString("/") { c.param("p$it") }
            s.route("GET", "$p/{b}/notes/$tail") { c -> note(s, c, path(c)) }
            s.route("PUT", "$p/{b}/notes/$tail") { c -> put(s, c, path(c)) }
            s.route("DELETE", "$p/{b}/notes/$tail") { c -> delete(s, c, path(c)) }
            s.route("GET", "$p/{b}/files/$tail") { c ->
                val v = bases(s)[c.param("b")]?.notes?.get(path(c))?.lastOrNull() ?: return@route Reply.notFound()
                when {
                    v.content != null -> Reply.bytes(v.content, "application/octet-stream")
                    v.markdown != null -> Reply.bytes(v.markdown.toByteArray(), "text/markdown")
                    else -> Reply.notFound()
                }
            }
        }
        s.route("GET", "$p/{b}/history") { c ->
            val b = bases(s)[c.param("b")] ?: return@route Reply.notFound()
            val versions = b.notes[c.query["path"].orEmpty()] ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { add("versions", Store.array(versions.reversed().map { change(it) })) })
        }
        s.route("POST", "$p/{b}/revert") { c ->
            val b = bases(s)[c.param("b")] ?: return@route Reply.notFound()
            val body = c.json()
            val versions = b.notes[body["path"]?.asString.orEmpty()] ?: return@route Reply.notFound()
            val old = versions.firstOrNull { it.version == body["version"]?.asString } ?: return@route Reply.notFound()
            val v = Version(nextVersion(), old.markdown, old.content, Store.now(), who(c), "revert to ${old.version}")
            versions += v
            Reply.json(JsonObject().apply { addProperty("version", v.version) })
        }
        lexiconRoutes(s, p, "b") { c -> bases(s)[c.param("b")]?.lexicon }
        lexiconRoutes(s, "/api/conclave/spaces", "t") { c -> spaces(s).getOrPut("theme:" + c.param("t")) { Lexicon() } }
    }

    private fun who(c: Call) = c.device?.name ?: "?"

    private fun baseJson(b: Base) = b.json.deepCopy().apply {
        val live = b.notes.values.mapNotNull { it.lastOrNull() }.filter { it.markdown != null || it.content != null }
        addProperty("notes", live.count { it.markdown != null })
        addProperty("files", live.size)
        addProperty("proposals", b.lexicon.proposals.size)
        live.maxByOrNull { it.at }?.let { add("updated", change(it)) }
    }

    private fun change(v: Version) = JsonObject().apply {
        addProperty("version", v.version); addProperty("at", v.at); addProperty("message", v.message)
        add("by", JsonObject().apply { addProperty("name", v.by) })
    }

    private fun tree(b: Base) = JsonObject().apply {
        addProperty("base", b.id)
        val live = b.notes.filterValues { it.lastOrNull()?.let { v -> v.markdown != null || v.content != null } == true }
        add("notes", Store.array(live.map { (path, versions) ->
            val v = versions.last()
            JsonObject().apply {
                addProperty("path", path)
                addProperty("size", (v.markdown?.toByteArray()?.size ?: v.content?.size ?: 0))
                add("updated", change(v))
            }
        }))
        add("folders", Store.array(live.keys.filter { '/' in it }.map { it.substringBeforeLast('/') }.distinct().map { f ->
            JsonObject().apply { addProperty("path", f) }
        }))
    }

    private fun note(s: ConclaveServer, c: Call, path: String): Reply {
        val b = bases(s)[c.param("b")] ?: return Reply.notFound()
        val versions = b.notes[path] ?: return Reply.notFound()
        val v = c.query["version"]?.let { want -> versions.firstOrNull { it.version == want } } ?: versions.last()
        if (v.markdown == null && v.content == null) return Reply.notFound()
        return Reply.json(JsonObject().apply {
            addProperty("path", path); addProperty("version", v.version)
            addProperty("versions", versions.size); add("updated", change(v))
            if (v.markdown != null) addProperty("markdown", v.markdown)
            else addProperty("content_b64", Base64.getEncoder().encodeToString(v.content))
        })
    }

    private fun put(s: ConclaveServer, c: Call, path: String): Reply {
        val b = bases(s)[c.param("b")] ?: return Reply.notFound()
        val body = c.json()
        val versions = b.notes.getOrPut(path) { mutableListOf() }
        val current = versions.lastOrNull()?.takeIf { it.markdown != null || it.content != null }
        val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
        val isFile = body.has("content_b64")
        if (!isFile && current != null && from != current.version) return conflict(current.version)
        if (!isFile && current == null && from != null && versions.isNotEmpty()) return conflict(null)
        if (!b.json["can_write"].asBoolean) {
            if (!b.json["proposes"].asBoolean) return Reply.error(403, "Read only")
            b.lexicon.proposals += JsonObject().apply { addProperty("id", "p" + b.lexicon.proposals.size); addProperty("path", path) }
            return Reply.json(JsonObject().apply { add("proposal", JsonObject().apply { addProperty("path", path) }) }, 202)
        }
        val v = Version(nextVersion(), body["markdown"]?.asString, body["content_b64"]?.asString?.let { Base64.getDecoder().decode(it) },
            Store.now(), who(c), body["message"]?.asString)
        versions += v
        return Reply.json(JsonObject().apply { addProperty("version", v.version) })
    }

    private fun conflict(current: String?) = Reply.json(JsonObject().apply {
        addProperty("error", "A newer version exists"); addProperty("current", current)
    }, 409)

    private fun delete(s: ConclaveServer, c: Call, path: String): Reply {
        val b = bases(s)[c.param("b")] ?: return Reply.notFound()
        val versions = b.notes[path] ?: return Reply.notFound()
        val current = versions.last()
        val from = c.json()["version"]?.asString
        if (from != null && from != current.version) return conflict(current.version)
        versions += Version(nextVersion(), null, null, Store.now(), who(c), c.json()["message"]?.asString)
        return Reply.ok()
    }

    private fun search(s: ConclaveServer, q: String, base: String?, limit: Int): JsonObject {
        val needle = q.trim().lowercase()
        val hits = JsonArray()
        for (b in bases(s).values) {
            if (base != null && b.id != base) continue
            for ((path, versions) in b.notes) {
                val md = versions.last().markdown ?: continue
                val at = md.lowercase().indexOf(needle)
                if (needle.isEmpty() || at < 0) continue
                hits.add(JsonObject().apply {
                    addProperty("base", b.id); addProperty("base_name", b.json["name"].asString); addProperty("path", path)
                    addProperty("snippet", md.substring((at - 40).coerceAtLeast(0), (at + needle.length + 40).coerceAtMost(md.length)))
                })
                if (hits.size() >= limit) return JsonObject().apply { add("notes", hits) }
            }
        }
        return JsonObject().apply { add("notes", hits) }
    }

    // ── Lexicons ────────────────────────────────────────────────────────────────
    private fun lexiconJson(l: Lexicon, base: String) = JsonObject().apply {
        add("lexicon", JsonObject().apply {
            addProperty("base", base); addProperty("text", l.text); addProperty("version", l.version)
            addProperty("updated_at", l.updatedAt); addProperty("by_name", l.byName); addProperty("can_edit", true)
            addProperty("can_propose", true); addProperty("learns", true)
            add("history", Store.array(l.history)); add("proposals", Store.array(l.proposals)); add("learned", Store.array(l.learned))
        })
    }

    // What a version changed from [old], line by line.
    private fun lines(t: String) = t.lines().map { it.trim() }.filter { it.isNotEmpty() }
    private fun JsonObject.delta(old: String, text: String) {
        add("added", JsonArray().apply { (lines(text) - lines(old).toSet()).forEach(::add) })
        add("removed", JsonArray().apply { (lines(old) - lines(text).toSet()).forEach(::add) })
    }

    private fun edit(l: Lexicon, text: String, c: Call, extra: JsonObject.() -> Unit = {}) {
        l.text = text; l.version++; l.updatedAt = Store.now(); l.byName = who(c)
        l.history += JsonObject().apply {
            addProperty("version", l.version); addProperty("at", l.updatedAt); addProperty("by_name", l.byName); addProperty("text", text); extra()
        }
    }

    private fun lexiconRoutes(s: ConclaveServer, prefix: String, key: String, of: (Call) -> Lexicon?) {
        // A theme's lexicon also says who corrects it (SpacesRoutes keeps the right).
        fun answer(c: Call, l: Lexicon) = Reply.json(lexiconJson(l, if (key == "t") "theme:" + c.param("t") else c.param("b")).apply {
            if (key == "t") addProperty("right", SpacesRoutes.state(s).rights[c.param("t")] ?: "members")
        })
        s.route("GET", "$prefix/{$key}/lexicon") { c -> of(c)?.let { answer(c, it) } ?: Reply.notFound() }
        s.route("PUT", "$prefix/{$key}/lexicon") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val body = c.json()
            val from = body["version"]?.asInt
            if (from != null && from != l.version) return@route Reply.error(409, "The lexicon changed meanwhile")
            val text = body["text"]?.asString.orEmpty()
            val old = l.text
            edit(l, text, c) { delta(old, text) }
            answer(c, l)
        }
        s.route("POST", "$prefix/{$key}/lexicon/revert") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val want = c.json()["version"]?.asInt
            val old = l.history.firstOrNull { it["version"].asInt == want } ?: return@route Reply.notFound()
            val was = l.text
            edit(l, old["text"].asString, c) { addProperty("reverted_to", want); delta(was, old["text"].asString) }
            answer(c, l)
        }
        s.route("POST", "$prefix/{$key}/lexicon/forget") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val name = c.json()["name"]?.asString.orEmpty()
            l.learned.removeAll { it["name"]?.asString == name }
            edit(l, l.text.lines().filterNot { it.trim().removePrefix("- ").trim() == name }.joinToString("\n"), c) {
                add("removed", JsonArray().apply { add(name) })
            }
            answer(c, l)
        }
        s.route("POST", "$prefix/{$key}/lexicon/withdraw") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val body = c.json()
            val name = body["name"]?.asString.orEmpty()
            val gone = l.learned.removeAll { it["name"]?.asString == name }
            if (!gone) return@route Reply.notFound()
            if (body["narrow"]?.asBoolean == true) return@route Reply.json(JsonObject().apply { addProperty("narrowed", true); addProperty("name", name) })
            edit(l, l.text.lines().filterNot { it.trim().removePrefix("- ").trim() == name }.joinToString("\n"), c) { addProperty("withdrawn", 1) }
            answer(c, l)
        }
        s.route("POST", "$prefix/{$key}/lexicon/proposals") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val line = c.json()["line"]?.asString?.trim().orEmpty()
            if (line.isEmpty()) return@route Reply.error(400, "Empty line")
            l.proposals += JsonObject().apply { addProperty("id", "lp" + (l.proposals.size + 1) + "-" + l.version); addProperty("line", line); addProperty("by", who(c)) }
            answer(c, l)
        }
        s.route("POST", "$prefix/{$key}/lexicon/proposals/{id}") { c ->
            val l = of(c) ?: return@route Reply.notFound()
            val p = l.proposals.firstOrNull { it["id"]?.asString == c.param("id") } ?: return@route Reply.notFound()
            l.proposals -= p
            if (c.json()["decision"]?.asString == "accept") edit(l, (l.text.trimEnd() + "\n" + p["line"].asString).trim(), c) {
                add("added", JsonArray().apply { add(p["line"].asString) })
            }
            answer(c, l)
        }
    }

    /** What the caller's corrections taught the bases: one entry per learned name. */
    private fun contributions(s: ConclaveServer, c: Call) = JsonObject().apply {
        add("contributions", Store.array(bases(s).values.flatMap { b ->
            b.lexicon.learned.map { l ->
                l.deepCopy().apply {
                    add("base", JsonObject().apply { addProperty("id", b.id); addProperty("name", b.json["name"].asString); addProperty("kind", b.json["kind"].asString) })
                    addProperty("mine", l["by"]?.asString == c.device?.name); addProperty("can_withdraw", true)
                }
            }
        }))
    }

    /** Records that the caller's correction taught [name] to base [base] (what contributions list). */
    fun learn(s: ConclaveServer, base: String, name: String, by: String) {
        val l = bases(s)[base]?.lexicon ?: return
        l.learned += JsonObject().apply { addProperty("name", name); addProperty("provenance", "correction"); addProperty("by", by); addProperty("at", Store.now()) }
        l.text = (l.text.trimEnd() + "\n" + name).trim()
    }
}
