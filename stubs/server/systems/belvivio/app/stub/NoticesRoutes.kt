/*
 * Endpoints of the Conclave stand-in for the notice bell: the member's notices (list,
 * mark read, dismiss), "not me" reports on an event, and the untag that ends an auto-share offer.
 * Notices are kept per store; tests and the seed add them with [add].
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

object NoticesRoutes {
    class State {
        val notices = CopyOnWriteArrayList<JsonObject>()
        val notMe = CopyOnWriteArrayList<String>()
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("notices") { State() } as State

    /** Adds a notice (fields as the feed lists them: id, kind, title, body, at, target, recording...). */
    fun add(s: ConclaveServer, notice: JsonObject) {
        if (!notice.has("at")) notice.addProperty("at", Store.now())
        if (!notice.has("read")) notice.addProperty("read", false)
        state(s).notices += notice
    }

    private fun feed(st: State) = Reply.json(JsonObject().apply { add("notices", Store.array(st.notices)) })

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/notices") { feed(state(s)) }
        s.route("POST", "/api/conclave/notices/{id}/read") { c ->
            val st = state(s)
            val n = st.notices.firstOrNull { it["id"].asString == c.param("id") } ?: return@route Reply.notFound()
            n.addProperty("read", true)
            feed(st)
        }
        s.route("DELETE", "/api/conclave/notices/{id}") { c ->
            val st = state(s)
            if (!st.notices.removeIf { it["id"].asString == c.param("id") }) return@route Reply.notFound()
            feed(st)
        }
        s.route("POST", "/api/conclave/notices/not-me") { c ->
            val event = c.json()["event"]?.asString ?: return@route Reply.error(400, "event missing")
            val st = state(s)
            if (st.notices.none { it["event"]?.asString == event }) return@route Reply.notFound()
            st.notMe += event
            Reply.ok()
        }
        s.route("POST", "/api/conclave/notices/untag") { c ->
            val body = c.json()
            val row = s.store.recordings[body["recording"]?.asString ?: ""] ?: return@route Reply.notFound()
            val theme = body["theme"]?.asString ?: return@route Reply.error(400, "theme missing")
            val projects = row.getAsJsonArray("projects")
            if (projects != null) (projects.size() - 1 downTo 0).filter { projects[it].asString == theme }.forEach { projects.remove(it) }
            Reply.ok()
        }
    }
}
