/*
 * Endpoints of the Conclave stand-in for the organisation's management page: the page
 * (name, audio retention, mail language, logo, counts taken from the members), the sparing POST
 * that changes only the fields it carries, the usage statistics of a period (asked with ?days=),
 * and the logo (raw upload, fetch, remove).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

object ManagementRoutes {
    class State {
        var name = "Office"
        var audioDays = 30
        var lang = "en"
        var logo: Pair<String, Pair<ByteArray, String>>? = null
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("management") { State() } as State

    private fun gestion(s: ConclaveServer): JsonObject {
        val st = state(s)
        val members = s.store.members.filter { (it["status"]?.asString ?: "actif") != "révoqué" }
        return JsonObject().apply {
            add("conclaves", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("id", "c1"); addProperty("name", st.name); addProperty("audio_days", st.audioDays)
                    addProperty("members", members.size)
                    addProperty("admins", members.count { it["role"]?.asString == "admin" })
                    addProperty("invitations_open", members.count { it["status"]?.asString == "invité" })
                    st.logo?.let { addProperty("logo_url", "/api/conclave/logo/${it.first}") }
                    addProperty("lang", st.lang)
                    add("langs", JsonArray().apply {
                        listOf("en" to "English", "fr" to "Français").forEach { (c, n) -> add(JsonObject().apply { addProperty("code", c); addProperty("name", n) }) }
                    })
                })
            })
            add("policies", JsonObject())
            add("policy_specs", JsonArray())
            add("elsewhere", JsonArray())
        }
    }

    /**
     * Usage over the last [days]: activity counted from the stored recordings (by day, by member),
     * the disk of this machine, and the stand-in as the one daemon. It transcribes nothing, so the
     * load figures are zero and no pass failed.
     */
    private fun usage(s: ConclaveServer, days: Int): JsonObject {
        val since = LocalDate.now(ZoneOffset.UTC).minusDays(days.toLong() - 1)
        fun day(r: JsonObject) = r["start_at"]?.asString?.let { runCatching { Instant.parse(it).atZone(ZoneOffset.UTC).toLocalDate() }.getOrNull() }
        val rows = s.store.sortedRecordings().filter { r -> day(r)?.let { !it.isBefore(since) } == true }
        fun hours(rs: List<JsonObject>) = rs.sumOf { it["duration_s"]?.asDouble ?: 0.0 } / 3600.0
        val byDay = rows.groupBy { day(it)!! }.toSortedMap()
        val disk = File(".").absoluteFile
        val gb = 1024.0 * 1024 * 1024
        return JsonObject().apply {
            addProperty("days", days)
            add("utilisation", JsonObject().apply {
                addProperty("global_pct", 0.0); addProperty("transcription_pct", 0.0); addProperty("llm_pct", 0.0)
                addProperty("failures", 0); add("hours", JsonArray()); addProperty("method", "stand-in")
                add("by_day", JsonArray().apply {
                    byDay.forEach { (d, rs) -> add(JsonObject().apply {
                        addProperty("date", d.toString()); addProperty("global_pct", 0.0); addProperty("audio_h", hours(rs)); addProperty("passes", rs.size)
                    }) }
                })
            })
            add("disk", JsonObject().apply {
                addProperty("used_gb", (disk.totalSpace - disk.freeSpace) / gb); addProperty("free_gb", disk.freeSpace / gb); addProperty("total_gb", disk.totalSpace / gb)
            })
            add("activity", JsonObject().apply {
                addProperty("recordings", rows.size); addProperty("audio_h", hours(rows))
                addProperty("shares", rows.count { it.getAsJsonObject("sharing")?.let { sh -> sh["conclave"]?.asBoolean == true || (sh.getAsJsonArray("members")?.size() ?: 0) > 0 } == true })
                addProperty("versions", 0); addProperty("filtered", 0)
                // Recordings by owner (the owner's id; "mine" ones count for the first member, who is "me").
                val me = s.store.members.firstOrNull()?.get("id")?.asString
                add("members", JsonArray().apply {
                    rows.groupBy { it.getAsJsonObject("owner")?.get("id")?.asString ?: if (it["mine"]?.asBoolean == true) me else null }.forEach { (owner, rs) ->
                        val name = s.store.members.firstOrNull { it["id"].asString == owner }?.get("name")?.asString ?: return@forEach
                        add(JsonObject().apply { addProperty("name", name); addProperty("recordings", rs.size); addProperty("audio_h", hours(rs)) })
                    }
                })
                add("exits", JsonArray().apply {
                    val links = LinksRoutes.state(s).links.count { l -> rows.any { it["id"].asString == l["recording_id"]?.asString } }
                    if (links > 0) add(JsonObject().apply { addProperty("label", "Shared links"); addProperty("n", links) })
                })
                add("by_day", JsonArray().apply {
                    byDay.forEach { (d, rs) -> add(JsonObject().apply { addProperty("date", d.toString()); addProperty("recordings", rs.size); addProperty("audio_h", hours(rs)) }) }
                })
            })
            add("health", JsonObject().apply {
                add("daemons", JsonArray().apply { add(JsonObject().apply { addProperty("label", "Conclave stand-in"); addProperty("up", true) }) })
                add("errors", JsonArray())
            })
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/management") { c ->
            Reply.json(JsonObject().apply {
                add("gestion", gestion(s)); addProperty("owner", true)
                c.query["days"]?.toIntOrNull()?.let { add("usage", usage(s, it.coerceIn(1, 366))) }
            })
        }
        s.route("POST", "/api/conclave/management") { c ->
            val b = c.json()
            val st = state(s)
            b["name"]?.asString?.let { if (it.isBlank()) return@route Reply.error(400, "Name is empty"); st.name = it.trim() }
            b["audio_days"]?.asInt?.let { if (it < 0) return@route Reply.error(400, "Bad retention"); st.audioDays = it }
            b["lang"]?.asString?.let { st.lang = it }
            Reply.json(JsonObject().apply { add("gestion", gestion(s)) })
        }
        s.route("POST", "/api/conclave/logo") { c ->
            val type = c.header("content-type")?.substringBefore(';')?.trim().orEmpty()
            if (!type.startsWith("image/") || c.body.isEmpty()) return@route Reply.error(400, "Not an image")
            val id = UUID.randomUUID().toString().take(8)
            state(s).logo = id to (c.body to type)
            Reply.json(JsonObject().apply { addProperty("logo_url", "/api/conclave/logo/$id") })
        }
        s.route("GET", "/api/conclave/logo/{id}") { c ->
            val logo = state(s).logo?.takeIf { it.first == c.param("id") } ?: return@route Reply.notFound()
            Reply.bytes(logo.second.first, logo.second.second)
        }
        s.route("DELETE", "/api/conclave/logo") {
            state(s).logo ?: return@route Reply.notFound()
            state(s).logo = null
            Reply.ok()
        }
    }
}
