/*
 * Endpoints of the Conclave stand-in for the space settings (part 12): the themes catalogue
 * (read, create, general rules, one theme's changes, rename, delete) and the member's own switch
 * on a Conclave theme. The tags live in Store.tags; a seed entry given as {name, count} gets its
 * name as id and label. Every change answers the whole catalogue, as the app expects.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ReglagesRoutes {
    private val COLORS = listOf("blue", "green", "orange", "purple", "red", "teal")

    private class Meta {
        var general: String? = null
        var generalAt: String? = null
        var next = 1
    }

    private fun meta(s: ConclaveServer) = s.store.extra.getOrPut("reglages") { Meta() } as Meta

    private fun idOf(t: JsonObject): String = (t["id"] ?: t["name"]).asString

    private fun find(s: ConclaveServer, id: String): JsonObject? = s.store.tags.firstOrNull { idOf(it) == id }

    /** The catalogue as GET /api/conclave/tags gives it; [created] names a new tag. */
    fun catalogue(s: ConclaveServer, created: String? = null): JsonObject = JsonObject().apply {
        val m = meta(s)
        add("tags", JsonArray().apply {
            s.store.tags.forEachIndexed { i, t ->
                add(t.deepCopy().apply {
                    val id = idOf(t)
                    addProperty("id", id)
                    if (!has("label")) addProperty("label", t["name"]?.asString ?: id)
                    if (!has("color")) addProperty("color", COLORS[i % COLORS.size])
                })
            }
        })
        add("enforcement", JsonObject().apply { addProperty("visibility", "serveur"); addProperty("mcp", "serveur") })
        addProperty("can_edit", true)
        add("colors", JsonArray().apply { COLORS.forEach { add(it) } })
        m.general?.let { addProperty("general", it) }
        m.generalAt?.let { addProperty("general_at", it) }
        created?.let { add("created", JsonObject().apply { addProperty("id", it) }) }
    }

    fun register(s: ConclaveServer) {
        val tags = s.store.tags
        s.route("POST", "/api/conclave/tags") { c ->
            val body = c.json()
            val path = body["label"]?.asString?.trim().orEmpty()
            if (path.isEmpty()) return@route Reply.error(400, "label missing")
            if (tags.any { (it["path"] ?: it["label"] ?: it["name"]).asString == path }) return@route Reply.error(409, "This theme already exists")
            val parentPath = path.substringBeforeLast('/', "").trim()
            val parent = if (parentPath.isEmpty()) null
                else tags.firstOrNull { (it["path"] ?: it["label"] ?: it["name"]).asString == parentPath } ?: return@route Reply.error(400, "Unknown parent")
            val id = "t" + meta(s).next++
            tags += JsonObject().apply {
                addProperty("id", id)
                addProperty("label", path.substringAfterLast('/').trim())
                addProperty("path", path)
                body["color"]?.let { add("color", it) }
                parent?.let { addProperty("parent", idOf(it)); addProperty("depth", (it["depth"]?.asInt ?: 0) + 1) }
                val personal = body["scope"]?.asString == "personal"
                addProperty("scope", if (personal) "personal" else "conclave")
                addProperty("mine", personal)
            }
            Reply.json(catalogue(s, id))
        }
        s.route("PATCH", "/api/conclave/tags") { c ->
            val m = meta(s)
            m.general = c.json()["general"]?.asString
            m.generalAt = Store.now()
            Reply.json(catalogue(s))
        }
        s.route("PATCH", "/api/conclave/tags/{id}") { c ->
            val t = find(s, c.param("id")) ?: return@route Reply.notFound()
            c.json().entrySet().forEach { (k, v) ->
                when (k) {
                    "conclave" -> {
                        val o = v.asJsonObject
                        if (o["on"]?.asBoolean == true) t.add("conclave_theme", JsonObject().apply {
                            val imposed = o["imposed"]?.asBoolean == true
                            addProperty("imposed", imposed); addProperty("enabled_for_me", true); addProperty("can_disable", !imposed)
                        }) else t.remove("conclave_theme")
                    }
                    "members" -> t.add("members", JsonArray().apply {
                        v.asJsonArray.forEach { m ->
                            val member = s.store.members.firstOrNull { it["id"].asString == m.asString }
                            add(JsonObject().apply { addProperty("id", m.asString); member?.get("name")?.let { add("name", it) } })
                        }
                    })
                    else -> t.add(k, v)
                }
            }
            Reply.json(catalogue(s))
        }
        s.route("POST", "/api/conclave/tags/{id}/rename") { c ->
            val t = find(s, c.param("id")) ?: return@route Reply.notFound()
            val label = c.json()["label"]?.asString?.trim().orEmpty()
            if (label.isEmpty()) return@route Reply.error(400, "label missing")
            t.addProperty("label", label)
            t.addProperty("path", (t["path"]?.asString?.substringBeforeLast('/', "")?.let { if (it.isEmpty()) "" else "$it/" } ?: "") + label)
            Reply.json(catalogue(s))
        }
        s.route("DELETE", "/api/conclave/tags/{id}") { c ->
            val id = c.param("id")
            if (!tags.removeIf { idOf(it) == id }) return@route Reply.notFound()
            Reply.json(catalogue(s))
        }
        s.route("PUT", "/api/conclave/my-themes/{id}") { c ->
            val theme = find(s, c.param("id"))?.getAsJsonObject("conclave_theme") ?: return@route Reply.notFound()
            if (theme["can_disable"]?.asBoolean == false) return@route Reply.error(409, "This theme is imposed")
            theme.addProperty("enabled_for_me", c.json()["enabled"]?.asBoolean ?: true)
            Reply.ok()
        }
    }
}
