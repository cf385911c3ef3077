/*
 * Endpoints of the Conclave stand-in for the organisation's management page (part 11): the page
 * (name, audio retention, mail language, logo, counts taken from the members), the sparing POST
 * that changes only the fields it carries, and the logo (raw upload, fetch, remove).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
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

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/management") {
            Reply.json(JsonObject().apply { add("gestion", gestion(s)); addProperty("owner", true) })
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
