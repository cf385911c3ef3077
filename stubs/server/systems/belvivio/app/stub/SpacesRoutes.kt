/*
 * Endpoints of the Conclave stand-in for the spaces and what the space remembers: the
 * spaces (the Conclave, me, and each theme of the catalogue) with who corrects their lexicon and
 * when my recordings of a theme are shared, the Conclave's and my memory (text, versions, revert,
 * forget a name), and the lexicons page (my personal lexicon, the Conclave's, proposals to it and
 * the decision on them).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SpacesRoutes {
    private val WHENS = listOf("ask", "delay", "now")
    private val RIGHTS = setOf("creator", "members")

    class State {
        /** Who corrects each space's lexicon ("creator" or "members"). */
        val rights = ConcurrentHashMap<String, String>()
        /** When my recordings of a theme are shared: "ask", "delay" or "now". */
        val whens = ConcurrentHashMap<String, String>()
        /** Memory by scope ("conclave", "personal"): the versions, newest last. */
        val memory = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
        var personal = JsonObject()
        val conclaveHeard = CopyOnWriteArrayList<JsonObject>()
        val proposals = CopyOnWriteArrayList<JsonObject>()
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("spaces") { State() } as State

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun me(s: ConclaveServer) = s.store.members.firstOrNull()
    private fun admin(s: ConclaveServer) = me(s)?.str("role") == "admin"

    /** One space as the list gives it; null for an unknown id. */
    private fun space(s: ConclaveServer, id: String): JsonObject? {
        val tag = if (id == "conclave" || id == "me") null else s.store.tags.firstOrNull { (it["id"] ?: it["name"]).asString == id } ?: return null
        val right = state(s).rights[id] ?: "members"
        val mine = id == "me" || tag?.str("scope") == "personal" || admin(s)
        // The Conclave's lexicon: edited by admins, proposed by the others; mine: mine; a theme's: its right.
        val write: Any = when {
            id == "me" -> true
            id == "conclave" -> if (admin(s)) true else "propose"
            right == "creator" && !mine -> "propose"
            else -> true
        }
        return JsonObject().apply {
            addProperty("space", id)
            addProperty("name", tag?.let { (it["label"] ?: it["name"]).asString } ?: if (id == "me") "Me" else ManagementRoutes.state(s).name)
            addProperty("kind", if (tag == null) id else "theme")
            tag?.str("scope")?.let { addProperty("scope", it) }
            tag?.str("parent")?.let { addProperty("parent", it) }
            addProperty("sensitive", tag?.has("sealed_label") == true)
            add("parts", JsonObject().apply {
                if (write is Boolean) addProperty("lexicon", write) else addProperty("lexicon", write.toString())
                addProperty("routing", id != "conclave" || admin(s))
            })
            add("shared_with", JsonObject().apply {
                when (id) {
                    "conclave" -> addProperty("everyone", true)
                    "me" -> add("people", JsonArray())
                    else -> tag?.getAsJsonArray("members")?.let { ms -> add("people", JsonArray().apply { ms.forEach { m -> m.asJsonObject["name"]?.let { add(it) } } }) }
                        ?: addProperty("everyone", tag?.str("scope") != "personal")
                }
            })
            if (tag != null) add("sharing", sharing(s, id, tag))
        }
    }

    /** When and with whom my recordings of theme [id] are shared. */
    private fun sharing(s: ConclaveServer, id: String, tag: JsonObject) = JsonObject().apply {
        addProperty("when", state(s).whens[id] ?: "ask"); addProperty("when_default", "ask")
        add("when_options", JsonArray().apply { WHENS.forEach { add(it) } })
        addProperty("delay_hours", 24)
        val people = tag.getAsJsonArray("members")
        add("who", JsonObject().apply {
            addProperty("everyone", people == null && tag.str("scope") != "personal"); addProperty("admins", false)
            add("people", JsonArray().apply {
                people?.forEach { m -> val o = m.asJsonObject; add(JsonObject().apply { add("id", o["id"]); add("name", o["name"]); addProperty("you", o.str("id") == me(s)?.str("id")) }) }
            })
        })
        add("what", JsonObject().apply { addProperty("transcript", "complete"); addProperty("summary", true); addProperty("documents", true) })
        addProperty("can_manage_people", admin(s))
    }

    private fun ids(s: ConclaveServer) = listOf("conclave", "me") + s.store.tags.map { (it["id"] ?: it["name"]).asString }

    fun register(s: ConclaveServer) {
        val p = "/api/conclave/spaces"
        s.route("GET", p) { Reply.json(JsonObject().apply { add("spaces", Store.array(ids(s).mapNotNull { space(s, it) })) }) }
        s.route("GET", "$p/{id}") { c ->
            val sp = space(s, c.param("id")) ?: return@route Reply.notFound()
            // The detail carries each part as an object: its right and what the stand-in holds of it.
            val parts = sp.getAsJsonObject("parts")
            sp.add("parts", JsonObject().apply {
                add("lexicon", JsonObject().apply { add("write", parts["lexicon"]); addProperty("right", state(s).rights[c.param("id")] ?: "members") })
                add("routing", JsonObject().apply { add("write", parts["routing"]) })
            })
            Reply.json(sp)
        }
        s.route("PUT", "$p/{id}/rights") { c ->
            space(s, c.param("id")) ?: return@route Reply.notFound()
            if (!admin(s)) return@route Reply.error(403, "Admins only")
            val want = c.json().str("lexicon")?.takeIf { it in RIGHTS } ?: return@route Reply.error(400, "lexicon: creator or members")
            state(s).rights[c.param("id")] = want
            Reply.json(JsonObject().apply { addProperty("lexicon", want) })
        }
        s.route("PUT", "/api/conclave/my-themes/{id}/sharing") { c ->
            val tag = s.store.tags.firstOrNull { (it["id"] ?: it["name"]).asString == c.param("id") } ?: return@route Reply.notFound()
            val want = c.json().str("when")?.takeIf { it in WHENS } ?: return@route Reply.error(400, "when: ask, delay or now")
            state(s).whens[c.param("id")] = want
            Reply.json(sharing(s, c.param("id"), tag))
        }
        registerMemory(s)
        registerLexicon(s)
    }

    // ── memory ──

    private fun lines(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun scope(s: ConclaveServer, name: String) = JsonObject().apply {
        val versions = state(s).memory[name].orEmpty()
        val last = versions.lastOrNull()
        val text = last?.str("text").orEmpty()
        addProperty("text", text); addProperty("version", last?.get("version")?.asInt ?: 0)
        last?.let { add("updated_at", it["at"]); add("by_name", it["by_name"]) }
        addProperty("can_edit", name == "personal" || admin(s))
        // Names: the lines outside "#" headings and instruction sections; instructions: those inside.
        var instructions = false; var names = 0; var rules = 0
        for (l in lines(text)) when {
            l.startsWith("#") -> instructions = "consigne" in l.lowercase() || "instruction" in l.lowercase()
            instructions -> rules++
            else -> names++
        }
        add("counts", JsonObject().apply { addProperty("names", names); addProperty("heard", 0); addProperty("instructions", rules) })
        addProperty("queued", false)
        add("history", Store.array(versions.reversed()))
    }

    private fun memory(s: ConclaveServer) = JsonObject().apply {
        add("conclave", scope(s, "conclave")); add("personal", scope(s, "personal"))
        addProperty("learns_into", "conclave"); addProperty("learn_names", true)
    }

    private fun write(s: ConclaveServer, name: String, text: String, revertedTo: Int? = null): JsonObject {
        val versions = state(s).memory.getOrPut(name) { CopyOnWriteArrayList() }
        val before = lines(versions.lastOrNull()?.str("text").orEmpty())
        val after = lines(text)
        val v = JsonObject().apply {
            addProperty("version", (versions.lastOrNull()?.get("version")?.asInt ?: 0) + 1)
            addProperty("at", Store.now()); add("by_name", me(s)?.get("name")); addProperty("text", text.trim())
            add("added", JsonArray().apply { (after - before.toSet()).forEach { add(it) } })
            add("removed", JsonArray().apply { (before - after.toSet()).forEach { add(it) } })
            revertedTo?.let { addProperty("reverted_to", it) }
        }
        versions += v
        return v
    }

    private fun registerMemory(s: ConclaveServer) {
        val p = "/api/conclave/memory"
        fun known(name: String) = name == "conclave" || name == "personal"
        s.route("GET", p) { Reply.json(memory(s)) }
        s.route("PUT", "$p/{scope}") { c ->
            val name = c.param("scope").takeIf(::known) ?: return@route Reply.notFound()
            if (name == "conclave" && !admin(s)) return@route Reply.error(403, "Admins only")
            val b = c.json()
            val text = b.str("text") ?: return@route Reply.error(400, "text missing")
            val current = state(s).memory[name]?.lastOrNull()?.get("version")?.asInt ?: 0
            // Written over another version than the latest: a conflict, the page shows both.
            b["version"]?.asInt?.let { if (it != current) return@route Reply.json(memory(s).apply { addProperty("error", "Changed meanwhile") }, 409) }
            write(s, name, text)
            Reply.json(memory(s))
        }
        s.route("POST", "$p/{scope}/revert") { c ->
            val name = c.param("scope").takeIf(::known) ?: return@route Reply.notFound()
            val to = c.json()["version"]?.asInt ?: return@route Reply.error(400, "version missing")
            val old = state(s).memory[name]?.firstOrNull { it["version"].asInt == to } ?: return@route Reply.notFound()
            write(s, name, old.str("text").orEmpty(), revertedTo = to)
            Reply.json(memory(s))
        }
        s.route("POST", "$p/{scope}/forget") { c ->
            val name = c.param("scope").takeIf(::known) ?: return@route Reply.notFound()
            val forget = c.json().str("name")?.trim()?.lowercase() ?: return@route Reply.error(400, "name missing")
            val text = state(s).memory[name]?.lastOrNull()?.str("text").orEmpty()
            val kept = text.lines().filter { it.trim().removePrefix("- ").removePrefix("* ").trim().lowercase() != forget }
            if (kept.size == text.lines().size) return@route Reply.notFound()
            write(s, name, kept.joinToString("\n"))
            Reply.json(memory(s))
        }
    }

    // ── lexicons ──

    private fun lexique(s: ConclaveServer) = JsonObject().apply {
        val st = state(s)
        add("personal", st.personal)
        add("conclave", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("name", ManagementRoutes.state(s).name); addProperty("count", st.conclaveHeard.size)
                addProperty("seed", false); addProperty("always", true)
                add("lexicon", JsonObject().apply { add("heard", Store.array(st.conclaveHeard)) })
            })
        })
        add("packs", JsonArray())
        add("proposals", Store.array(st.proposals))
    }

    private fun registerLexicon(s: ConclaveServer) {
        val p = "/api/conclave/lexicon"
        s.route("GET", p) { Reply.json(lexique(s)) }
        s.route("PUT", "$p/personal") { c ->
            val lex = c.json().getAsJsonObject("lexicon") ?: return@route Reply.error(400, "lexicon missing")
            state(s).personal = lex
            Reply.json(JsonObject().apply { add("personal", lex) })
        }
        s.route("POST", "$p/proposals") { c ->
            val b = c.json()
            val heard = b.str("as")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route Reply.error(400, "as missing")
            val means = b.str("means")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route Reply.error(400, "means missing")
            val st = state(s)
            if (st.conclaveHeard.any { it.str("as") == heard && it.str("means") == means }) return@route Reply.error(409, "Already in the lexicon")
            st.proposals += JsonObject().apply {
                addProperty("id", "prop-" + UUID.randomUUID().toString().take(8)); addProperty("as", heard); addProperty("means", means)
                add("by", me(s)?.get("name")); b.str("recording_id")?.let { addProperty("recording_id", it) }; addProperty("at", Store.now())
            }
            Reply.ok()
        }
        s.route("POST", "$p/proposals/{id}") { c ->
            if (!admin(s)) return@route Reply.error(403, "Admins only")
            val st = state(s)
            val prop = st.proposals.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()
            when (c.json().str("decision")) {
                "accept" -> st.conclaveHeard += JsonObject().apply { add("as", prop["as"]); add("means", prop["means"]) }
                "reject" -> Unit
                else -> return@route Reply.error(400, "decision: accept or reject")
            }
            st.proposals.remove(prop)
            Reply.ok()
        }
    }
}
