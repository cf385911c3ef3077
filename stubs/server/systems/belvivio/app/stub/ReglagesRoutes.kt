/*
 * Endpoints of the Conclave stand-in for the space settings: the themes catalogue
 * (read, create, general rules, one theme's changes, rename, merge, delete, a sealed label's
 * wraps; a sensitive theme is kept with its sealed label as sent and lists the members with a key
 * it holds no wrap for, and is classified once it holds its recognition sealed for the box), the member's own switch
 * on a Conclave theme, the auto-share settings with the pending shares (a recording of mine filed
 * under a theme and not yet shared with the Conclave, due its delay after its start), the corrections memory ([correct] records one)
 * and the sensitive-passages policy (a partial PUT: the switch, the kinds, or one theme's choice). The tags live in Store.tags; a seed entry given as {name, count} gets its
 * name as id and label. Every change answers the whole catalogue, as the app expects.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64

object ReglagesRoutes {
    private val COLORS = listOf("blue", "green", "orange", "purple", "red", "teal")

    private class Meta {
        var general: String? = null
        var generalAt: String? = null
        var next = 1
        var autoDefault = false
        var memberCanChange = true
        var autoMine: Boolean? = null
        val declined = mutableSetOf<String>()
        var shareCorrections = true
        /** Corrections: heard ("as"), meant ("means"), recording, by whom. */
        val corrections = mutableListOf<JsonObject>()
        val sensitive = JsonObject().apply {
            addProperty("on", true)
            add("kinds", JsonArray().apply { listOf("health", "money", "private", "conflict", "aside").forEach { add(it) } })
            add("themes", JsonObject())
        }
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
                    getAsJsonObject("sealed_label")?.let { addProperty("sensitive", true); add("sealed_label_missing", unwrapped(s, it)) }
                    // Its recognition sealed for the Conclave's box: the Conclave classifies under it.
                    if (has("sealed_recognition")) addProperty("classified", true)
                })
            }
        })
        add("enforcement", JsonObject().apply { addProperty("visibility", "serveur"); addProperty("mcp", "serveur") })
        addProperty("can_edit", true)
        add("colors", JsonArray().apply { COLORS.forEach { add(it) } })
        addProperty("general", m.general.orEmpty())
        m.generalAt?.let { addProperty("general_updated_at", it) }
        created?.let { add("created", JsonObject().apply { addProperty("id", it) }) }
    }

    /** Members with a published key that a sealed label holds no wrap for (by kid; nothing is opened). */
    private fun unwrapped(s: ConclaveServer, label: JsonObject): JsonArray {
        val kids = (label.getAsJsonObject("envelope")?.getAsJsonArray("recipients") ?: JsonArray()).mapNotNull { it.asJsonObject["kid"]?.asString } +
            label.getAsJsonObject("wraps")?.keySet().orEmpty()
        return JsonArray().apply {
            s.store.members.forEach { m ->
                val pub = m["public"]?.asString ?: return@forEach
                val kid = "x25519:" + MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(pub)).take(8).joinToString("") { "%02x".format(it) }
                if (kid !in kids) add(m["id"])
            }
        }
    }

    /** Records that [by] corrected [heard] into [means] in [recording]. */
    fun correct(s: ConclaveServer, heard: String, means: String, recording: String, by: String) {
        meta(s).corrections += JsonObject().apply {
            addProperty("as", heard); addProperty("means", means); addProperty("recording", recording); addProperty("by", by)
        }
    }

    private fun setting(m: Meta) = JsonObject().apply {
        addProperty("default", m.autoDefault); addProperty("member_can_change", m.memberCanChange)
        m.autoMine?.let { addProperty("mine", it) }
        addProperty("effective", if (m.memberCanChange) m.autoMine ?: m.autoDefault else m.autoDefault)
        addProperty("delay_hours", 24)
    }

    /** My recordings filed under a theme, not declined nor shared with the Conclave yet, each due 24 h after its start. */
    private fun autoShares(s: ConclaveServer, dueOnly: Boolean) = JsonObject().apply {
        val m = meta(s)
        val now = Instant.now()
        val rows = if (!(setting(m)["effective"].asBoolean)) emptyList() else s.store.sortedRecordings().mapNotNull { r ->
            val id = r["id"].asString
            val theme = r.getAsJsonArray("projects")?.firstOrNull()?.asString ?: return@mapNotNull null
            if (r["mine"]?.asBoolean != true || id in m.declined || AccessRoutes.state(s).shares[id]?.has("conclave_at") == true) return@mapNotNull null
            val due = Instant.parse(r["start_at"]?.asString ?: return@mapNotNull null).plus(Duration.ofHours(24))
            JsonObject().apply {
                addProperty("recording_id", id); addProperty("theme", theme); addProperty("due_at", due.toString())
                addProperty("due", !due.isAfter(now)); addProperty("sealed", r["sealed"]?.asBoolean ?: false)
            }
        }
        add("setting", setting(m))
        add("pending", Store.array(if (dueOnly) emptyList() else rows.filter { !it["due"].asBoolean }))
        add("due", Store.array(rows.filter { it["due"].asBoolean }))
        addProperty("now", now.toString())
    }

    private fun stats(items: List<JsonObject>, s: ConclaveServer) = JsonObject().apply {
        addProperty("rows", items.size)
        val texts = s.store.transcripts.values.flatMap { it.values }.joinToString(" ") { it["text"]?.asString.orEmpty() }.lowercase()
        add("words", Store.array(items.groupBy { it["as"].asString }.map { (word, list) ->
            val seen = Regex("\\b" + Regex.escape(word.lowercase()) + "\\b").findAll(texts).count() + list.size
            JsonObject().apply {
                addProperty("word", word); addProperty("replaced", list.size); addProperty("seen", seen)
                addProperty("rate", list.size.toDouble() / seen)
            }
        }))
        add("transitions", Store.array(items.groupBy { it["as"].asString to it["means"].asString }.map { (k, list) ->
            JsonObject().apply {
                addProperty("as", k.first); addProperty("means", k.second); addProperty("count", list.size)
                addProperty("recordings", list.map { it["recording"].asString }.distinct().size)
            }
        }))
    }

    private fun corrections(s: ConclaveServer, c: Call) = JsonObject().apply {
        val m = meta(s)
        val me = c.device?.name
        val mine = m.corrections.filter { it["by"].asString == me }
        val shared = m.corrections.filter { it["by"].asString != me || m.shareCorrections }
        addProperty("partage", m.shareCorrections)
        add("moi", stats(mine, s))
        add("apport", stats(if (m.shareCorrections) mine else emptyList(), s))
        add("conclave", stats(shared, s))
        addProperty("membres", shared.map { it["by"].asString }.distinct().size)
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/auto-shares") { Reply.json(autoShares(s, false)) }
        s.route("GET", "/api/conclave/auto-shares/due") { Reply.json(autoShares(s, true)) }
        s.route("PUT", "/api/conclave/auto-shares/settings") { c ->
            val m = meta(s)
            val body = c.json()
            m.autoDefault = body["default"]?.asBoolean ?: m.autoDefault
            m.memberCanChange = body["member_can_change"]?.asBoolean ?: m.memberCanChange
            Reply.json(JsonObject().apply { add("setting", setting(m)) })
        }
        s.route("PUT", "/api/conclave/auto-shares/mine") { c ->
            val m = meta(s)
            if (!m.memberCanChange) return@route Reply.error(403, "Set by the administrator")
            val on = c.json()["on"]
            m.autoMine = if (on == null || on.isJsonNull) null else on.asBoolean
            Reply.json(JsonObject().apply { add("setting", setting(m)) })
        }
        s.route("POST", "/api/conclave/auto-shares/{id}/decline") { c ->
            if (s.store.recordings[c.param("id")] == null) return@route Reply.notFound()
            meta(s).declined += c.param("id")
            Reply.ok()
        }
        s.route("GET", "/api/conclave/sensitive-passages") { Reply.json(JsonObject().apply { add("setting", meta(s).sensitive) }) }
        s.route("PUT", "/api/conclave/sensitive-passages") { c ->
            val setting = meta(s).sensitive
            val body = c.json()
            val theme = body["theme"]?.asString
            val on = body["on"]
            when {
                theme != null -> setting.getAsJsonObject("themes").apply { if (on == null || on.isJsonNull) remove(theme) else addProperty(theme, on.asBoolean) }
                else -> {
                    if (on != null && !on.isJsonNull) setting.addProperty("on", on.asBoolean)
                    body.getAsJsonArray("kinds")?.let { setting.add("kinds", it) }
                }
            }
            Reply.json(JsonObject().apply { add("setting", setting) })
        }
        s.route("GET", "/api/conclave/corrections") { c -> Reply.json(corrections(s, c)) }
        s.route("PUT", "/api/conclave/corrections") { c ->
            meta(s).shareCorrections = c.json()["partage"]?.asBoolean ?: true
            Reply.json(corrections(s, c))
        }
        val tags = s.store.tags
        s.route("POST", "/api/conclave/tags") { c ->
            val body = c.json()
            // A sensitive theme comes with its own id and its label sealed: kept as sent, never read.
            if (body["sensitive"]?.asBoolean == true) {
                val id = body["id"]?.asString ?: return@route Reply.error(400, "id missing")
                val label = body.getAsJsonObject("sealed_label") ?: return@route Reply.error(400, "sealed_label missing")
                if (find(s, id) != null) return@route Reply.error(409, "This theme already exists")
                tags += JsonObject().apply {
                    addProperty("id", id); add("sealed_label", label); body["sealed_recognition"]?.let { add("sealed_recognition", it) }
                    body["parent"]?.let { add("parent", it) }; addProperty("scope", "conclave")
                }
                return@route Reply.json(catalogue(s, id))
            }
            val path = body["label"]?.asString?.trim().orEmpty()
            if (path.isEmpty()) return@route Reply.error(400, "label missing")
            if (tags.any { (it["path"] ?: it["label"] ?: it["name"])?.asString == path }) return@route Reply.error(409, "This theme already exists")
            val parentPath = path.substringBeforeLast('/', "").trim()
            val parent = if (parentPath.isEmpty()) null
                else tags.firstOrNull { (it["path"] ?: it["label"] ?: it["name"])?.asString == parentPath } ?: return@route Reply.error(400, "Unknown parent")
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
                    "sensitive" -> v.asJsonObject.entrySet().forEach { (part, sealed) -> t.add(part, sealed) }
                    // A move: the theme's path follows its new parent's.
                    "parent" -> {
                        val p = if (v.isJsonNull) null else find(s, v.asString) ?: return@route Reply.error(400, "Unknown parent")
                        if (p == null) t.remove("parent") else t.add(k, v)
                        t.addProperty("depth", (p?.get("depth")?.asInt ?: -1) + 1)
                        t.addProperty("path", (p?.let { "${(it["path"] ?: it["label"] ?: it["name"]).asString}/" } ?: "") + (t["label"] ?: t["name"]).asString)
                    }
                    // Offered to the Conclave: no longer anyone's own.
                    "scope" -> { t.add(k, v); if (v.asString == "conclave") listOf("mine", "owner_name", "members").forEach(t::remove) }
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
        // Merge: the theme's recordings and children go to [into], then the theme goes.
        s.route("POST", "/api/conclave/tags/{id}/merge") { c ->
            val id = c.param("id")
            val from = find(s, id) ?: return@route Reply.notFound()
            val into = c.json()["into"]?.asString?.let { find(s, it) } ?: return@route Reply.error(400, "Unknown target")
            if (from === into) return@route Reply.error(400, "A theme cannot merge into itself")
            val target = idOf(into)
            for (row in s.store.recordings.values) {
                val projects = row.getAsJsonArray("projects") ?: continue
                val names = projects.map { it.asString }
                if (id !in names) continue
                row.add("projects", JsonArray().apply { (names.map { if (it == id) target else it }).distinct().forEach { add(it) } })
            }
            tags.filter { it["parent"]?.asString == id }.forEach { it.addProperty("parent", target) }
            tags.remove(from)
            Reply.json(catalogue(s))
        }
        // Wraps of a sensitive theme's sealed label for more readers, by reader kid.
        s.route("POST", "/api/conclave/tags/{id}/sealed-label/wraps") { c ->
            val t = find(s, c.param("id")) ?: return@route Reply.notFound()
            val label = t.getAsJsonObject("sealed_label") ?: return@route Reply.error(409, "This theme has no sealed label")
            val body = c.json()
            val wraps = body.getAsJsonObject("wraps") ?: body.takeIf { it.size() > 0 } ?: return@route Reply.error(400, "wraps missing")
            val kept = label.getAsJsonObject("wraps") ?: JsonObject().also { label.add("wraps", it) }
            wraps.entrySet().forEach { (k, v) -> kept.add(k, v) }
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
