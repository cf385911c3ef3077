/*
 * Endpoints of the Conclave stand-in for shared links: the link defaults and scope
 * catalogue, the links (all, or one recording's), the preview of what a link would show, taken
 * from the recording's stored transcript, its creation within the policy's limit, and revocation.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object LinksRoutes {
    class State {
        val links = CopyOnWriteArrayList<JsonObject>()
        var settings = JsonObject().apply {
            addProperty("scope", "resume"); addProperty("mode", "pseudonymise"); addProperty("hours", 24)
            add("scopes", JsonArray()); add("consignes", JsonArray())
        }
        /** The administrator's cap on a link's life, in hours; null for none. */
        var maxHours: Int? = 720
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("links") { State() } as State

    private val builtin = listOf("resume" to "Summary", "transcription" to "Transcript", "todos" to "To-dos")

    private fun reglages(st: State) = JsonObject().apply {
        add("settings", st.settings)
        add("builtin", JsonArray().apply {
            builtin.forEach { (id, label) -> add(JsonObject().apply { addProperty("id", id); addProperty("label", label); add("parts", JsonArray().apply { add(id) }); addProperty("builtin", true) }) }
        })
        add("parts", JsonArray().apply { builtin.forEach { (id, label) -> add(JsonObject().apply { addProperty("id", id); addProperty("label", label) }) } })
        add("hours", JsonArray().apply { listOf(1, 24, 72, 168, 720).forEach { add(it) } })
        add("policy", JsonObject().apply { addProperty("allowed", true); st.maxHours?.let { addProperty("max_hours", it) } })
    }

    /** What the link shows: the recording's title and the scope's part of its first transcript. */
    private fun doc(s: ConclaveServer, recording: String, scope: String): JsonObject? {
        val row = s.store.recordings[recording] ?: return null
        val t = s.store.transcripts[recording]?.values?.firstOrNull()
        return JsonObject().apply {
            add("title", row["title"])
            val part = when (scope) { "transcription" -> t?.get("text"); "todos" -> t?.get("todos"); else -> t?.get("summary") }
            part?.let { add(scope, it) }
        }
    }

    private fun counts(s: ConclaveServer, recording: String, mode: String) = JsonObject().apply {
        val people = if (mode == "complete") 0 else s.store.recordings[recording]?.getAsJsonArray("speakers")?.size() ?: 0
        addProperty("people", people)
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/links/settings") { Reply.json(reglages(state(s))) }
        s.route("PUT", "/api/conclave/links/settings") { c ->
            val b = c.json()
            if (b["scope"]?.asString.isNullOrBlank()) return@route Reply.error(400, "scope missing")
            state(s).settings = b
            Reply.json(reglages(state(s)))
        }
        s.route("GET", "/api/conclave/links") { c ->
            val rec = c.query["recording"]
            val list = state(s).links.filter { rec == null || it["recording_id"].asString == rec }
            Reply.json(JsonObject().apply { add("links", Store.array(list)) })
        }
        s.route("POST", "/api/conclave/links/preview") { c ->
            val b = c.json()
            val rec = b["recording_id"]?.asString ?: return@route Reply.error(400, "recording_id missing")
            val mode = b["mode"]?.asString ?: "pseudonymise"
            val doc = doc(s, rec, b["scope"]?.asString ?: "resume") ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { addProperty("mode", mode); add("counts", counts(s, rec, mode)); add("doc", doc) })
        }
        s.route("POST", "/api/conclave/links") { c ->
            val st = state(s)
            val b = c.json()
            val rec = b["recording_id"]?.asString ?: return@route Reply.error(400, "recording_id missing")
            val row = s.store.recordings[rec] ?: return@route Reply.notFound()
            val asked = b["hours"]?.asInt ?: 24
            val hours = st.maxHours?.let { minOf(it, asked) } ?: asked
            val mode = b["mode"]?.asString ?: "pseudonymise"
            val id = UUID.randomUUID().toString().take(12)
            val link = JsonObject().apply {
                addProperty("id", id); addProperty("scope", b["scope"]?.asString ?: "resume"); addProperty("mode", mode)
                addProperty("created_at", Store.now())
                addProperty("expires_at", Instant.now().plus(hours.toLong(), ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
                b["max_views"]?.takeIf { it.isJsonPrimitive }?.let { add("max_views", it) }
                addProperty("views", 0); addProperty("state", "active")
                add("counts", counts(s, rec, mode))
                addProperty("recording_id", rec); add("recording_title", row["title"])
            }
            st.links += link
            Reply.json(JsonObject().apply {
                add("link", link); addProperty("url", "https://${ConclaveServer.HOST}/l/$id"); addProperty("capped", hours < asked)
            })
        }
        s.route("DELETE", "/api/conclave/links/{id}") { c ->
            val link = state(s).links.firstOrNull { it["id"].asString == c.param("id") } ?: return@route Reply.notFound()
            link.addProperty("state", "revoked"); link.addProperty("revoked_by", "owner")
            Reply.json(JsonObject().apply { add("link", link) })
        }
    }
}
