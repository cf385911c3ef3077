/*
 * Endpoints of the Conclave stand-in for the administrator: the admin console (seats,
 * members, devices, calls counted from the server's own hits over the period, alerts), the server
 * update card (a candidate offered by [offerUpdate], approved by version and fingerprint, then
 * "installed" at once: the stand-in has no software to replace), remote support (signed actions
 * checked against their draft with Ed25519; support staff asking is played by [supportAsks]), the
 * space's "about" page and its members' requests, and the changelog ([addRelease]).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.bouncycastle.math.ec.rfc8032.Ed25519
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AdminRoutes {
    class State {
        var seats = 10
        val alerts = CopyOnWriteArrayList<JsonObject>()
        var installed = "0000000"
        var candidate: JsonObject? = null
        var last: JsonObject? = null
        var support = JsonObject().apply { addProperty("open", false) }
        var supportRequest: JsonObject? = null
        /** Support drafts: id → (action with its fields, the message to sign). */
        val drafts = ConcurrentHashMap<String, Pair<JsonObject, ByteArray>>()
        val aboutRequests = CopyOnWriteArrayList<JsonObject>()
        val releases = CopyOnWriteArrayList<JsonObject>()
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("admin") { State() } as State

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun me(s: ConclaveServer) = s.store.members.firstOrNull()
    private fun isoIn(hours: Long) = Instant.now().plus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()

    /** The update server offers [version] (its fingerprint and notes); it waits for approval. */
    fun offerUpdate(s: ConclaveServer, version: String, fingerprint: String, changelog: List<String> = emptyList()) {
        state(s).candidate = JsonObject().apply {
            addProperty("version", version); addProperty("empreinte", fingerprint); addProperty("statut", "en_attente")
            add("changelog", JsonArray().apply { changelog.forEach { add(it) } })
        }
    }

    /** Support staff ask to come in for [hours]; returns the request id. */
    fun supportAsks(s: ConclaveServer, note: String, hours: Int): String {
        val id = "sup-" + UUID.randomUUID().toString().take(8)
        state(s).supportRequest = JsonObject().apply {
            addProperty("id", id); addProperty("name", "Support"); addProperty("note", note); addProperty("hours", hours)
            addProperty("at", Store.now()); addProperty("level", "service")
        }
        return id
    }

    /** A release of the changelog: [date] (ISO day), its items as (kind, text). */
    fun addRelease(s: ConclaveServer, date: String, title: String, items: List<Pair<String, String>>, android: String? = null) {
        state(s).releases += JsonObject().apply {
            addProperty("date", date); addProperty("title", title)
            add("items", JsonArray().apply { items.forEach { (k, t) -> add(JsonObject().apply { addProperty("kind", k); addProperty("text", t) }) } })
            android?.let { v -> add("versions", JsonObject().apply { addProperty("android", v) }) }
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/admin") { c -> Reply.json(console(s, c.query["days"]?.toIntOrNull()?.coerceIn(1, 366) ?: 7)) }
        registerUpdates(s)
        registerSupport(s)
        registerAbout(s)
        s.route("GET", "/api/conclave/changelog") {
            Reply.json(JsonObject().apply {
                add("releases", Store.array(state(s).releases))
                (s.store.extra["app.release"] as? JsonObject)?.let { r ->
                    add("apps", JsonObject().apply { add("android", JsonObject().apply { add("version", r["versionName"]) }) })
                }
            })
        }
    }

    private fun console(s: ConclaveServer, days: Int): JsonObject {
        val since = Instant.now().minus(days.toLong(), ChronoUnit.DAYS)
        val active = s.store.members.filter { it.str("status") != "révoqué" }
        val owner = me(s)?.str("name")
        return JsonObject().apply {
            addProperty("days", days)
            add("seats", JsonObject().apply { addProperty("used", active.size); addProperty("total", state(s).seats) })
            // Every device is the account's own (the stand-in links one member's phones).
            add("members", Store.array(active.map { m ->
                JsonObject().apply { add("name", m["name"]); add("role", m["role"]); addProperty("devices", if (m === me(s)) s.store.devices.size else 0) }
            }))
            add("devices", Store.array(s.store.devices.values.map { d ->
                JsonObject().apply {
                    addProperty("id", d.id); addProperty("name", d.nickname ?: d.name); addProperty("platform", d.platform)
                    add("scopes", JsonArray().apply { d.scopes.forEach { add(it) } })
                    addProperty("created_at", d.createdAt); addProperty("last_seen_at", d.lastSeenAt); addProperty("member_name", owner)
                }
            }))
            add("calls", Store.array(s.hits.filter { it.third.isAfter(since) }.groupBy { it.first }.map { (id, hits) ->
                val d = s.store.devices[id]
                JsonObject().apply {
                    addProperty("id", id); addProperty("name", d?.name ?: id); addProperty("kind", d?.platform)
                    addProperty("total", hits.size)
                    add("by_route", Store.array(hits.groupingBy { it.second }.eachCount().map { (route, n) ->
                        JsonObject().apply { addProperty("route", route); addProperty("n", n) }
                    }))
                }
            }))
            add("recorders", s.store.account.getAsJsonArray("recorders") ?: JsonArray())
            add("nodes", JsonArray())
            addProperty("waiting_jobs", 0)
            add("alerts", Store.array(state(s).alerts))
        }
    }

    private fun update(s: ConclaveServer) = JsonObject().apply {
        val st = state(s)
        add("update", JsonObject().apply {
            addProperty("enabled", true); addProperty("mode", "approval"); addProperty("version", st.installed)
            addProperty("running", false)
            addProperty("can_request", st.candidate != null)
            add("installed", JsonObject().apply { addProperty("commit", st.installed) })
            add("software", JsonObject().apply { addProperty("installed", st.installed); st.candidate?.let { add("candidate", it) } })
            st.last?.let { add("last", it) }
        })
    }

    private fun registerUpdates(s: ConclaveServer) {
        s.route("GET", "/api/conclave/updates") { Reply.json(update(s)) }
        s.route("POST", "/api/conclave/updates/run") { c ->
            val st = state(s)
            val cand = st.candidate ?: return@route Reply.json(update(s).apply { addProperty("error", "Nothing to install") }, 409)
            val b = c.json()
            // A waiting version runs only once approved by its exact version and fingerprint.
            if (cand.str("statut") == "en_attente") {
                if (b["approve"]?.asBoolean != true) return@route Reply.json(update(s).apply { addProperty("error", "Approval needed") }, 409)
                if (b.str("version") != cand.str("version") || b.str("empreinte") != cand.str("empreinte"))
                    return@route Reply.json(update(s).apply { addProperty("error", "This is not the version offered") }, 409)
            }
            val before = st.installed
            st.installed = cand.str("version")!!
            st.candidate = null
            st.last = JsonObject().apply {
                addProperty("state", "ok"); addProperty("at", Store.now()); addProperty("before", before); addProperty("after", st.installed)
                add("by_name", me(s)?.get("name")); addProperty("via", "app")
            }
            Reply.json(update(s))
        }
    }

    private fun support(s: ConclaveServer) = JsonObject().apply {
        val st = state(s)
        // Open access lapses at its end.
        if (st.support["open"]?.asBoolean == true && (st.support.str("until") ?: "") < Instant.now().toString()) st.support.addProperty("open", false)
        add("support", JsonObject().apply {
            addProperty("allowed", true); addProperty("ca", false); addProperty("machine_allowed", false)
            add("access", st.support); st.supportRequest?.let { add("request", it) }
        })
    }

    private fun registerSupport(s: ConclaveServer) {
        val p = "/api/conclave/support"
        s.route("GET", p) { Reply.json(support(s)) }
        s.route("POST", "$p/draft") { c ->
            val b = c.json()
            val action = b.str("action")?.takeIf { it in setOf("ask", "accept", "extend") } ?: return@route Reply.error(400, "Unknown action")
            val id = "draft-" + UUID.randomUUID().toString().take(8)
            val fields = b.entrySet().sortedBy { it.key }.joinToString("\n") { "${it.key}=${it.value.asString}" }
            val message = "conclave-support-v1\n$id\n$fields\n${b64u(ByteArray(16).also(SecureRandom()::nextBytes))}".toByteArray()
            state(s).drafts[id] = b to message
            Reply.json(JsonObject().apply { addProperty("draft", id); addProperty("message", b64u(message)) })
        }
        for (action in listOf("ask", "accept", "extend")) s.route("POST", "$p/$action") { c ->
            val st = state(s)
            val b = c.json()
            val (fields, message) = st.drafts.remove(b.str("draft") ?: "") ?: return@route Reply.error(409, "Unknown or used draft")
            if (fields.str("action") != action || fields.entrySet().any { (k, v) -> k != "action" && b[k]?.asString != v.asString })
                return@route Reply.error(400, "The action differs from its draft")
            val ok = runCatching {
                val pub = Base64.getUrlDecoder().decode(b.str("signer")); val sig = Base64.getUrlDecoder().decode(b.str("sig"))
                Ed25519.verify(sig, 0, pub, 0, message, 0, message.size)
            }.getOrDefault(false)
            if (!ok) return@route Reply.error(403, "Bad signature")
            val hours = b["hours"]?.asLong ?: 2
            when (action) {
                "extend" -> {
                    if (st.support["open"]?.asBoolean != true) return@route Reply.error(409, "No access open")
                    val until = Instant.parse(st.support.str("until")).plus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
                    st.support.addProperty("until", until.toString()); st.support.addProperty("extended", (st.support["extended"]?.asInt ?: 0) + 1)
                }
                else -> {
                    val req = if (action == "accept") st.supportRequest?.takeIf { it.str("id") == b.str("request") }
                        ?: return@route Reply.error(404, "Unknown request") else null
                    st.support = JsonObject().apply {
                        addProperty("open", true); addProperty("id", "acc-" + UUID.randomUUID().toString().take(8))
                        addProperty("name", req?.str("name") ?: "Support"); addProperty("until", isoIn(hours))
                        addProperty("note", b.str("note") ?: req?.str("note") ?: ""); addProperty("origin", if (req != null) "support" else "admin")
                        addProperty("level", b.str("level") ?: "service")
                    }
                    if (req != null) st.supportRequest = null
                }
            }
            Reply.json(support(s))
        }
        s.route("POST", "$p/decline") { c ->
            val st = state(s)
            if (st.supportRequest?.str("id") != c.json().str("request")) return@route Reply.error(404, "Unknown request")
            st.supportRequest = null
            Reply.json(support(s))
        }
        s.route("POST", "$p/close") { state(s).support = JsonObject().apply { addProperty("open", false) }; Reply.json(support(s)) }
    }

    private fun about(s: ConclaveServer) = JsonObject().apply {
        val admin = me(s)?.str("role") == "admin"
        add("conclave", JsonObject().apply { addProperty("name", ManagementRoutes.state(s).name) })
        addProperty("can_edit", admin); addProperty("can_contact", true)
        add("admins", Store.array(s.store.members.filter { it.str("role") == "admin" }.map { JsonObject().apply { add("id", it["id"]); add("name", it["name"]) } }))
        add("devices", Store.array((s.store.account.getAsJsonArray("recorders") ?: JsonArray()).map { it.asJsonObject }.map { r ->
            JsonObject().apply { add("id", r["id"]); add("name", r["name"] ?: r["id"]); add("last_seen_at", r["last_recording_at"]) }
        }))
        add("rules", JsonArray().apply {
            add(JsonObject().apply { addProperty("id", "audio_days"); addProperty("label", "Audio kept"); addProperty("value", "${ManagementRoutes.state(s).audioDays} days") })
        })
        val now = Instant.now().toString()
        add("requests", Store.array(state(s).aboutRequests.filter { admin || it.getAsJsonObject("member")?.str("id") == me(s)?.str("id") }.map { r ->
            r.deepCopy().apply { addProperty("overdue", r.str("status") !in setOf("handled", "refused") && r.str("due_at")!! < now) }
        }))
    }

    private fun registerAbout(s: ConclaveServer) {
        val p = "/api/conclave/about"
        s.route("GET", p) { Reply.json(about(s)) }
        s.route("POST", "$p/requests") { c ->
            val b = c.json()
            val kind = b.str("kind") ?: "other"
            val message = b.str("message")?.trim().orEmpty()
            // Only a removal may come without a message, and then with a passage.
            if (message.isEmpty() && !(kind == "removal" && !b.str("passage").isNullOrBlank())) return@route Reply.error(400, "Message missing")
            state(s).aboutRequests += JsonObject().apply {
                addProperty("id", "ab-" + UUID.randomUUID().toString().take(8)); addProperty("kind", kind); addProperty("message", message)
                b.str("recording_id")?.let { addProperty("recording_id", it) }; b.str("passage")?.let { addProperty("passage", it) }
                addProperty("status", "sent"); addProperty("created_at", Store.now())
                // Requests under the GDPR are due within a month.
                addProperty("due_at", Store.now(86_400L * if (kind in setOf("removal", "consent")) 30 else 60))
                me(s)?.let { m -> add("member", JsonObject().apply { add("id", m["id"]); add("name", m["name"]) }) }
            }
            Reply.json(about(s))
        }
        fun request(s: ConclaveServer, id: String) = state(s).aboutRequests.firstOrNull { it.str("id") == id }
        s.route("POST", "$p/requests/{id}/seen") { c ->
            val r = request(s, c.param("id")) ?: return@route Reply.notFound()
            if (r.str("status") == "sent") r.addProperty("status", "seen")
            Reply.json(about(s))
        }
        s.route("POST", "$p/requests/{id}/answer") { c ->
            val r = request(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            r.addProperty("answer", b.str("answer").orEmpty()); r.add("answered_by", me(s)?.get("name"))
            r.addProperty("status", when { b["refused"]?.asBoolean == true -> "refused"; b["handled"]?.asBoolean == true -> "handled"; else -> "seen" })
            Reply.json(about(s))
        }
    }
}
