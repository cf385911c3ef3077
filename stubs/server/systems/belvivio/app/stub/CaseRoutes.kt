/*
 * Endpoints of the Conclave stand-in for access by theme: each recording's card of cases (put whole
 * with its recording key and attestation; one case replaced or cleared by its tag, found through
 * the tag's verifier, SHA-256 of the tag), the listing of the cases' verifiers since a cursor, the
 * rows asked by tag, the member's next filing due time, and the theme proposal sealed for the
 * phone (the stand-in classifies nothing: a test leaves one with [propose]). The server sees
 * verifiers only, never a tag it was not sent.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object CaseRoutes {
    class State {
        /** The sequence of the last card change, per recording. */
        val changed = ConcurrentHashMap<String, Long>()
        val sequence = AtomicLong()
        val proposals = ConcurrentHashMap<String, JsonObject>()
        var nextDue: String? = null
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("cases") { State() } as State

    /** Leaves a sealed theme proposal ({envelope, ciphertext}) for [recording]. */
    fun propose(s: ConclaveServer, recording: String, sealed: JsonObject) { state(s).proposals[recording] = sealed }

    /** The verifier of a tag (base64url of 16 bytes): hex SHA-256 of its bytes; null when it is not one. */
    fun verifier(tag: String?): String? {
        val raw = tag?.let { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }?.takeIf { it.size == 16 } ?: return null
        return MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
    }

    private fun cases(row: JsonObject) = row.getAsJsonArray("cases") ?: JsonArray().also { row.add("cases", it) }

    private fun touched(s: ConclaveServer, id: String) { state(s).changed[id] = state(s).sequence.incrementAndGet() }

    fun register(s: ConclaveServer) {
        val store = s.store
        s.route("PUT", "/api/conclave/recordings/{id}/cases") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val b = c.json()
            val rkey = b.getAsJsonObject("rkey")?.takeIf { it.has("public") } ?: return@route Reply.error(400, "rkey missing")
            val card = b.getAsJsonArray("cases") ?: return@route Reply.error(400, "cases missing")
            if (card.any { !it.isJsonObject || it.asJsonObject["verifier"]?.asString?.length != 64 }) return@route Reply.error(400, "A case without its verifier")
            b.getAsJsonObject("attestation") ?: return@route Reply.error(400, "attestation missing")
            row.add("rkey", rkey); row.add("cases", card); row.add("attestation", b["attestation"])
            touched(s, c.param("id"))
            Reply.ok()
        }
        s.route("PATCH", "/api/conclave/recordings/{id}/cases") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val b = c.json()
            val v = verifier(b["tag"]?.takeIf { it.isJsonPrimitive }?.asString) ?: return@route Reply.error(400, "Bad tag")
            val list = cases(row)
            val at = (0 until list.size()).firstOrNull { list[it].asJsonObject["verifier"]?.asString.equals(v, ignoreCase = true) }
                ?: return@route Reply.error(404, "No case under this tag")
            val case = b["case"]?.takeIf { it.isJsonObject }
            if (case == null) list.remove(at) else list.set(at, case)
            touched(s, c.param("id"))
            Reply.ok()
        }
        // The verifiers of the recordings whose cases changed after the cursor, in change order.
        s.route("GET", "/api/conclave/cases") { c ->
            val since = c.query["since"]?.toLongOrNull() ?: 0L
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 1000
            val page = state(s).changed.entries.filter { it.value > since }.sortedBy { it.value }.take(limit)
            Reply.json(JsonObject().apply {
                add("recordings", Store.array(page.mapNotNull { (id, _) ->
                    val row = store.recordings[id] ?: return@mapNotNull null
                    JsonObject().apply {
                        addProperty("id", id)
                        add("verifiers", JsonArray().apply { cases(row).forEach { e -> e.asJsonObject["verifier"]?.let { add(it) } } })
                    }
                }))
                addProperty("next", (page.lastOrNull()?.value ?: since).toString())
            })
        }
        // The rows whose card holds a case under the tag given for them.
        s.route("POST", "/api/conclave/recordings/by-case") { c ->
            val tags = c.json().getAsJsonObject("tags") ?: return@route Reply.error(400, "tags missing")
            if (tags.size() > 500) return@route Reply.error(400, "At most 500")
            val rows = tags.entrySet().mapNotNull { (tag, rec) ->
                val row = store.recordings[rec.asString] ?: return@mapNotNull null
                val v = verifier(tag) ?: return@mapNotNull null
                row.takeIf { cases(it).any { e -> e.asJsonObject["verifier"]?.asString.equals(v, ignoreCase = true) } }
            }.distinct()
            Reply.json(JsonObject().apply { add("recordings", Store.array(rows)) })
        }
        s.route("PUT", "/api/conclave/members/me/next-due") { c ->
            val at = c.json()["at"]?.takeIf { it.isJsonPrimitive }?.asString ?: return@route Reply.error(400, "at missing")
            runCatching { Instant.parse(at) }.getOrNull() ?: return@route Reply.error(400, "Bad date")
            state(s).nextDue = at
            Reply.ok()
        }
        s.route("GET", "/api/conclave/recordings/{id}/proposal") { c ->
            state(s).proposals[c.param("id")]?.let { Reply.json(JsonObject().apply { add("sealed", it) }) } ?: Reply.notFound()
        }
        s.route("DELETE", "/api/conclave/recordings/{id}/proposal") { c ->
            if (state(s).proposals.remove(c.param("id")) != null) Reply.ok() else Reply.notFound()
        }
    }
}
