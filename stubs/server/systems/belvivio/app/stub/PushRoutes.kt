/*
 * Endpoints of the Conclave stand-in for push: each device's push registration, posted
 * (a plain token, or sealed for the push relay in direct mode: kept as it came, the stand-in holds
 * no relay key) and withdrawn. The recordings poll's ETag is answered by the list in CoreRoutes.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

object PushRoutes {
    const val PATH = "/api/conclave/push"

    /** Registrations by device id: {token | sealed, version, at}. */
    fun registrations(s: ConclaveServer): MutableMap<String, JsonObject> =
        @Suppress("UNCHECKED_CAST") (s.store.extra.getOrPut("push") { ConcurrentHashMap<String, JsonObject>() } as MutableMap<String, JsonObject>)

    fun register(s: ConclaveServer) {
        s.route("POST", PATH) { c ->
            val b = c.json()
            val token = b["token"]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            val sealed = b["sealed"]?.takeIf { it.isJsonObject }
            if ((token == null) == (sealed == null)) return@route Reply.error(400, "token or sealed, one of them")
            registrations(s)[c.device!!.id] = JsonObject().apply {
                token?.let { addProperty("token", it) }; sealed?.let { add("sealed", it) }
                add("version", b["version"]); addProperty("at", Store.now())
            }
            Reply.ok()
        }
        s.route("DELETE", PATH) { c ->
            if (registrations(s).remove(c.device!!.id) == null) return@route Reply.notFound()
            Reply.ok()
        }
    }
}
