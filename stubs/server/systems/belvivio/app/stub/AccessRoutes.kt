/*
 * Endpoints of the Conclave stand-in for what assistants may read and write, and for sharing:
 * my access keys (list, create, scope specs, catch-up, wraps, decline flag, reveal), the
 * assistants' read requests and write requests and their answers, the MCP entry and its tokens,
 * the members' public keys (mine published, all listed), the filtering policies, the text-job box,
 * the preview of a recording's version, and each recording's sharing (one, all, change).
 * Access keys are the assistants of MembersRoutes; a recording's grants are kept here and summed
 * up in its row ("sharing", as the list and AudioKeyRoutes read it); marking it confidential ends
 * them. An assistant asking to read or write is played by [assistantReads] and [assistantWrites].
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object AccessRoutes {
    private const val ME = "/api/conclave/members/me"
    private val VERSIONS = listOf("complete", "filtree", "pseudonymise", "anonymise")

    class State {
        val requests = CopyOnWriteArrayList<JsonObject>()
        val writes = CopyOnWriteArrayList<JsonObject>()
        val policies = CopyOnWriteArrayList<JsonObject>()
        val mcpTokens = CopyOnWriteArrayList<JsonObject>()
        val textJobs = CopyOnWriteArrayList<JsonObject>()
        /** Prepared read versions: request id → recording → the body the phone sent. */
        val versions = HashMap<String, MutableMap<String, JsonObject>>()
        /** Each recording's grants (see [grants]). */
        val shares = ConcurrentHashMap<String, JsonObject>()
        /** Writes applied to a space: space → part → text. */
        val applied = HashMap<String, MutableMap<String, String>>()
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("access") { State() } as State

    private fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(16)
    private fun inHours(h: Long) = Instant.now().plus(h, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun strings(e: JsonElement?) = e?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { p -> p.isJsonPrimitive }?.asString }.orEmpty()
    private fun fingerprint(public: String) = MessageDigest.getInstance("SHA-256").digest(public.toByteArray())
        .take(8).joinToString("") { "%02x".format(it) }

    private fun keys(s: ConclaveServer) = MembersRoutes.state(s).assistants
    private fun key(s: ConclaveServer, id: String) = keys(s).firstOrNull { it.str("id") == id }
    private fun me(s: ConclaveServer) = s.store.members.firstOrNull()

    /** An assistant holding access key [access] asks to read [recordings]; returns the request id. */
    fun assistantReads(s: ConclaveServer, access: String, recordings: List<String>): String {
        val k = key(s, access) ?: error("no access key $access")
        val id = newId("rq_")
        state(s).requests += JsonObject().apply {
            addProperty("id", id); addProperty("access", access); addProperty("assistant", k.str("nom"))
            add("recordings", JsonArray().apply { recordings.forEach { add(it) } })
            addProperty("at", Store.now()); addProperty("expires", inHours(24))
            addProperty("ask", k.get("ask")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true)
            add("mine", JsonArray().apply { recordings.filter { s.store.recordings[it]?.get("mine")?.asBoolean == true }.forEach { add(it) } })
            add("sealed", JsonArray().apply { recordings.filter { it in AudioKeyRoutes.sealed(s.store) }.forEach { add(it) } })
        }
        return id
    }

    /** An assistant proposes to change [part] ("lexicon" or "routing") of [space] to [after]; returns the batch id. */
    fun assistantWrites(s: ConclaveServer, access: String, space: String, part: String, after: String): String {
        val k = key(s, access) ?: error("no access key $access")
        val before = state(s).applied[space]?.get(part).orEmpty()
        val id = newId("wq_")
        state(s).writes += JsonObject().apply {
            addProperty("id", id); addProperty("access", access); addProperty("assistant", k.str("nom"))
            addProperty("at", Store.now()); addProperty("expires", inHours(24))
            add("items", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("space", space); addProperty("name", space); addProperty("part", part)
                    addProperty("before", before); addProperty("after", after)
                    val old = before.lines().filter { it.isNotBlank() }; val new = after.lines().filter { it.isNotBlank() }
                    add("added", JsonArray().apply { (new - old.toSet()).forEach { add(it) } })
                    add("removed", JsonArray().apply { (old - new.toSet()).forEach { add(it) } })
                })
            })
        }
        return id
    }

    /** What the access screen lists: the keys with their status, and the policies. */
    private fun accessView(s: ConclaveServer) = JsonObject().apply {
        add("cles", Store.array(keys(s).map { k ->
            k.deepCopy().apply { addProperty("status", k.str("etat") ?: "active"); if (!has("ouvre")) add("ouvre", JsonObject()) }
        }))
        add("politiques", Store.array(state(s).policies))
    }

    fun register(s: ConclaveServer) {
        registerKeys(s)
        registerRequests(s)
        registerMembers(s)
        registerSharing(s)
    }

    private fun registerKeys(s: ConclaveServer) {
        s.route("GET", "$ME/access") { Reply.json(accessView(s)) }
        s.route("POST", "$ME/access") { c ->
            val b = c.json()
            val public = b.str("public")?.takeIf { it.isNotBlank() } ?: return@route Reply.error(400, "public missing")
            val sealed = b["portee_scellee"]?.takeIf { it.isJsonObject } ?: return@route Reply.error(400, "portee_scellee missing")
            val k = JsonObject().apply {
                addProperty("id", newId("cak_")); addProperty("nom", b.str("nom") ?: "Assistant"); addProperty("original_name", b.str("nom") ?: "Assistant")
                addProperty("public", public); addProperty("fingerprint", fingerprint(public)); addProperty("etat", "active")
                add("portee_scellee", sealed); addProperty("created_at", Store.now())
            }
            keys(s) += k
            Reply.json(k)
        }
        s.route("PUT", "$ME/access/{id}/specs") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            val specs = b["specs"]?.takeIf { it.isJsonArray } ?: return@route Reply.error(400, "specs missing")
            k.add("specs", specs)
            b["sens"]?.let { k.add("sens", it) }
            b["ask"]?.let { k.add("ask", it) }
            Reply.json(k)
        }
        s.route("POST", "$ME/access/{id}/catch-up") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            // The recordings the key may catch up on: those asked for, else all of them.
            val asked = b["recordings"]?.let(::strings) ?: s.store.recordings.keys.toList()
            val ids = asked.filter { s.store.recordings.containsKey(it) }
            k.add("catch_up", JsonObject().apply {
                add("recordings", JsonArray().apply { ids.forEach { add(it) } })
                addProperty("audio", b["audio"]?.asBoolean == true); addProperty("at", Store.now())
            })
            Reply.json(JsonObject().apply { addProperty("queued", ids.size) })
        }
        s.route("POST", "$ME/access/{id}/wraps") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val given = c.json()["emballages"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@route Reply.error(400, "emballages missing")
            val kept = k.getAsJsonObject("emballages") ?: JsonObject().also { k.add("emballages", it) }
            given.entrySet().forEach { (id, w) -> kept.add(id, w) }
            Reply.json(JsonObject().apply { addProperty("stored", given.size()); addProperty("total", kept.size()) })
        }
        s.route("PUT", "$ME/access/{id}/declineur") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val on = c.json()["declineur"]?.takeIf { it.isJsonPrimitive } ?: return@route Reply.error(400, "declineur missing")
            k.add("declineur", on)
            Reply.json(k)
        }
        s.route("POST", "$ME/access/{id}/devoiler") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            val to = b.str("destinataire") ?: return@route Reply.error(400, "destinataire missing")
            val wrap = b.str("wrap_destinataire") ?: return@route Reply.error(400, "wrap_destinataire missing")
            if (s.store.members.none { it.str("id") == to }) return@route Reply.error(404, "Unknown member")
            val shown = k.getAsJsonObject("devoile") ?: JsonObject().also { k.add("devoile", it) }
            shown.addProperty(to, wrap)
            Reply.json(k)
        }
        // The administrator renames any member's assistant.
        s.route("PUT", "/api/conclave/members/assistants/{id}/name") { c ->
            val k = key(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            k.addProperty("nom", if (b["reset"]?.asBoolean == true) k.str("original_name") else b.str("name") ?: return@route Reply.error(400, "name missing"))
            Reply.json(k)
        }
        // The MCP entry: its address, the steps to connect and the tokens (revoked ones kept with their date).
        s.route("GET", "$ME/mcp") { Reply.json(mcp(s)) }
        s.route("POST", "$ME/mcp") { c ->
            val b = c.json()
            val fields = listOf("h_mcp", "init_mcp", "algo_mcp", "prag_mcp")
            if (fields.any { b.str(it).isNullOrBlank() }) return@route Reply.error(400, "incomplete entry")
            // The entry is replaced: the previous tokens are revoked, a new one is issued.
            state(s).mcpTokens.filter { !it.has("revoked_at") }.forEach { it.addProperty("revoked_at", Store.now()) }
            val token = "mcp_" + UUID.randomUUID().toString().replace("-", "")
            val device = JsonObject().apply {
                addProperty("id", newId("mcp-")); addProperty("name", c.device!!.name); addProperty("created_at", Store.now())
                addProperty("hash", MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) })
                fields.forEach { add(it, b[it]) }
            }
            state(s).mcpTokens += device
            Reply.json(mcp(s).apply { addProperty("token", token); add("device", device) })
        }
        s.route("DELETE", "$ME/mcp/{id}") { c ->
            val t = state(s).mcpTokens.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()
            if (!t.has("revoked_at")) t.addProperty("revoked_at", Store.now())
            Reply.ok()
        }
    }

    private fun mcp(s: ConclaveServer) = JsonObject().apply {
        addProperty("url", "${s.baseUrl}/mcp")
        add("steps", JsonArray().apply { add("Add a connector with the address above"); add("Sign in with the token shown once") })
        add("tokens", Store.array(state(s).mcpTokens.map { t -> JsonObject().apply { listOf("id", "name", "created_at", "revoked_at").forEach { k -> t[k]?.let { add(k, it) } } } }))
    }

    private fun registerRequests(s: ConclaveServer) {
        val rq = "$ME/access/requests"
        s.route("GET", rq) {
            val now = Store.now()
            Reply.json(JsonObject().apply { add("requests", Store.array(state(s).requests.filter { it.str("expires")!! > now })) })
        }
        s.route("POST", "$rq/{id}") { c ->
            val st = state(s)
            val r = st.requests.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()
            val decision = c.json().str("decision")
            if (decision !in setOf("allow", "always", "pseudonymised", "deny")) return@route Reply.error(400, "decision missing")
            st.requests.remove(r)
            val k = key(s, r.str("access")!!)
            if (decision == "always") k?.addProperty("ask", false)
            if (decision != "deny" && k != null) {
                // The journal of reads: one batch per answered request.
                val reads = k.getAsJsonArray("reads") ?: JsonArray().also { k.add("reads", it) }
                reads.add(JsonObject().apply { add("from", r["at"]); addProperty("to", Store.now()); add("recordings", r["recordings"]) })
                val version = if (decision == "pseudonymised") "pseudonymise" else "complete"
                val ouvre = k.getAsJsonObject("ouvre") ?: JsonObject().also { k.add("ouvre", it) }
                ouvre.addProperty(version, (ouvre[version]?.asInt ?: 0) + r.getAsJsonArray("recordings").size())
            }
            Reply.json(JsonObject().apply { addProperty("id", r.str("id")); addProperty("decision", decision) })
        }
        s.route("POST", "$rq/{id}/versions") { c ->
            val st = state(s)
            val r = st.requests.firstOrNull { it.str("id") == c.param("id") }
                ?: return@route Reply.error(409, "Request already answered")
            val b = c.json()
            val rec = b.str("recording") ?: return@route Reply.error(400, "recording missing")
            if (rec !in strings(r["recordings"])) return@route Reply.error(400, "Not in the request")
            if (b.str("version") !in VERSIONS) return@route Reply.error(400, "Unknown version")
            // A sealed recording's text comes from the phone; an open one is read from the store.
            if (rec in AudioKeyRoutes.sealed(s.store) && b["text"]?.isJsonObject != true) return@route needsText()
            st.versions.getOrPut(r.str("id")!!) { HashMap() }[rec] = b
            Reply.json(JsonObject().apply { addProperty("recording", rec); add("version", b["version"]); addProperty("ready", true) })
        }
        val wq = "$ME/access/writes"
        s.route("GET", wq) {
            val now = Store.now()
            Reply.json(JsonObject().apply { add("writes", Store.array(state(s).writes.filter { it.str("expires")!! > now })) })
        }
        s.route("POST", "$wq/{id}") { c ->
            val st = state(s)
            val w = st.writes.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()
            val decision = c.json().str("decision")
            if (decision !in setOf("approve", "deny")) return@route Reply.error(400, "decision missing")
            st.writes.remove(w)
            val status = when {
                w.str("expires")!! <= Store.now() -> "expired"
                decision == "deny" -> "denied"
                else -> {
                    val items = w.getAsJsonArray("items").map { it.asJsonObject }
                    // A space changed since the proposal is a conflict; nothing is applied then.
                    val changed = items.firstOrNull { i -> st.applied[i.str("space")]?.get(i.str("part")).orEmpty() != i.str("before") }
                    if (changed != null) return@route Reply.json(JsonObject().apply {
                        add("write", JsonObject().apply { addProperty("status", "conflict"); addProperty("changed", changed.str("space")) })
                    })
                    items.forEach { i -> st.applied.getOrPut(i.str("space")!!) { HashMap() }[i.str("part")!!] = i.str("after").orEmpty() }
                    "applied"
                }
            }
            Reply.json(JsonObject().apply { add("write", JsonObject().apply { addProperty("id", w.str("id")); addProperty("status", status) }) })
        }
        // The text-job box: jobs waiting for this member's phone, and their sealed results.
        s.route("GET", "$ME/text-jobs") {
            Reply.json(JsonObject().apply { add("jobs", Store.array(state(s).textJobs.filter { !it.has("sealed") })) })
        }
        s.route("POST", "$ME/text-jobs/{id}") { c ->
            val job = state(s).textJobs.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()
            if (job.has("sealed")) return@route Reply.error(409, "Already deposited")
            val sealed = c.json()["sealed"]?.takeIf { it.isJsonObject } ?: return@route Reply.error(400, "sealed missing")
            job.add("sealed", sealed); job.addProperty("done_at", Store.now())
            Reply.json(job)
        }
        // The preview of a recording's version as a link or a member would see it.
        s.route("POST", "/api/conclave/recordings/{id}/version/preview") { c ->
            val row = s.store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val b = c.json()
            val version = b.str("version")?.takeIf { it in VERSIONS } ?: return@route Reply.error(400, "Unknown version")
            val sealed = c.param("id") in AudioKeyRoutes.sealed(s.store)
            val text = b["text"]?.takeIf { it.isJsonObject }?.asJsonObject
            if (sealed && text == null) return@route needsText()
            val t = text ?: s.store.transcripts[c.param("id")]?.values?.firstOrNull() ?: JsonObject()
            val speakers = strings(row["speakers"])
            // Pseudonymised and anonymised versions replace the speakers' names.
            fun hide(name: String?) = when (version) {
                "pseudonymise" -> name?.let { "Person ${speakers.indexOf(it).coerceAtLeast(0) + 1}" }
                "anonymise" -> null
                else -> name
            }
            fun scrub(text: String) = if (version == "complete" || version == "filtree") text
                else speakers.foldIndexed(text) { i, acc, n -> acc.replace(n, if (version == "anonymise") "…" else "Person ${i + 1}") }
            Reply.json(JsonObject().apply {
                addProperty("available", true); addProperty("version", version)
                add("counts", JsonObject().apply { addProperty("people", if (version == "complete") 0 else speakers.size) })
                add("doc", JsonObject().apply {
                    row.str("title")?.let { addProperty("title", it) }
                    t.str("summary")?.let { addProperty("summary", scrub(it)) }
                    add("todos", t["todos"]?.takeIf { it.isJsonArray } ?: JsonArray())
                    add("segments", JsonArray().apply {
                        t.getAsJsonArray("segments")?.forEach { e ->
                            val seg = e.asJsonObject
                            add(JsonObject().apply {
                                seg["start"]?.let { add("start", it) }
                                hide(seg.str("speaker"))?.let { addProperty("speaker", it) }
                                addProperty("text", scrub(seg.str("text").orEmpty()))
                            })
                        }
                    })
                })
            })
        }
    }

    /** The refusal that asks the phone to hand a sealed recording's text over (SealedHandOver). */
    private fun needsText() = Reply.json(JsonObject().apply { addProperty("error", "The text is sealed"); addProperty("needs_text", true) }, 409)

    private fun registerMembers(s: ConclaveServer) {
        // My published key: kept on my member entry, where the members list and the keys list read it.
        s.route("PUT", "$ME/key") { c ->
            val me = me(s) ?: return@route Reply.notFound()
            val b = c.json()
            val public = b.str("public")?.takeIf { runCatching { Base64.getUrlDecoder().decode(it) }.isSuccess } ?: return@route Reply.error(400, "public missing")
            me.addProperty("public", public)
            me.addProperty("texte", b["texte"]?.asBoolean ?: true)
            me.addProperty("fingerprint", fingerprint(public))
            b.entrySet().filter { it.key !in setOf("public", "texte") }.forEach { (k, v) -> me.add("key_$k", v) }
            Reply.ok()
        }
        s.route("GET", "/api/conclave/members/keys") {
            Reply.json(JsonObject().apply {
                add("cles", Store.array(s.store.members.filter { it.str("public") != null && it.str("status") != "révoqué" }.map { m ->
                    JsonObject().apply {
                        add("member", m["id"]); add("name", m["name"]); add("public", m["public"]); add("fingerprint", m["fingerprint"])
                        addProperty("kid", "x25519:" + MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(m.str("public"))).take(8).joinToString("") { "%02x".format(it) })
                        addProperty("texte", m["texte"]?.asBoolean ?: false)
                    }
                }))
            })
        }
        // Filtering policies: each with its version, author, and how many passages it filtered.
        val pol = "/api/conclave/members/policies"
        s.route("GET", pol) { Reply.json(JsonObject().apply { add("politiques", Store.array(state(s).policies)) }) }
        fun save(c: Call, old: JsonObject?): Reply {
            val b = c.json()
            val nom = b.str("nom")?.trim()?.takeIf { it.isNotEmpty() } ?: return Reply.error(400, "nom missing")
            val prompt = b.str("prompt")?.trim()?.takeIf { it.isNotEmpty() } ?: return Reply.error(400, "prompt missing")
            val p = old ?: JsonObject().apply { addProperty("id", newId("pol_")); addProperty("version", 0); addProperty("active", true); addProperty("filtrees", 0) }
            p.addProperty("nom", nom); p.addProperty("prompt", prompt); p.add("themes", b["themes"]?.takeIf { it.isJsonArray } ?: JsonArray())
            p.addProperty("version", p["version"].asInt + 1); p.addProperty("set_by", me(s)?.str("name")); p.addProperty("since", Store.now())
            if (old == null) state(s).policies += p
            return Reply.json(p)
        }
        s.route("POST", pol) { c -> save(c, null) }
        s.route("PUT", "$pol/{id}") { c -> save(c, state(s).policies.firstOrNull { it.str("id") == c.param("id") } ?: return@route Reply.notFound()) }
    }

    /**
     * A recording's grants: {conclave_version, conclave_at, members: [cards], auto, cles, text}. The
     * row keeps the summary the list reads ("sharing": conclave, member ids, versions to refresh).
     */
    private fun grants(s: ConclaveServer, id: String): JsonObject = state(s).shares.getOrPut(id) { JsonObject().apply { add("members", JsonArray()) } }

    private fun summarise(s: ConclaveServer, id: String, row: JsonObject) {
        val g = grants(s, id)
        val cards = g.getAsJsonArray("members").map { it.asJsonObject }
        // A sealed recording's shared versions other than the complete one are made from its text:
        // until the phone hands it over, they wait for a refresh.
        val refresh = if (id !in AudioKeyRoutes.sealed(s.store) || g.has("text")) emptyList()
            else (cards.map { it.str("version") } + g.str("conclave_version")).filterNotNull().filter { it != "complete" }.distinct()
        row.add("sharing", JsonObject().apply {
            addProperty("conclave", g.has("conclave_at"))
            add("members", JsonArray().apply { cards.forEach { add(it.str("id")) } })
            add("refresh", JsonArray().apply { refresh.forEach { add(it) } })
        })
    }

    /** A recording's sharing as the app reads it, for the asking device's member. */
    private fun sharing(s: ConclaveServer, id: String, row: JsonObject): JsonObject {
        if (row["confidential"]?.asBoolean == true) state(s).shares.remove(id)
        val g = grants(s, id)
        val me = me(s)
        val owner = row.getAsJsonObject("owner")?.str("id") ?: me?.str("id")
        val members = g.getAsJsonArray("members")
        val shared = members.mapNotNull { it.asJsonObject.str("id") }.toSet()
        return JsonObject().apply {
            addProperty("recording_id", id)
            s.store.members.firstOrNull { it.str("id") == owner }?.let { o -> add("owner", JsonObject().apply { add("id", o["id"]); add("name", o["name"]) }) }
            addProperty("mine", row["mine"]?.asBoolean ?: (owner == me?.str("id")))
            addProperty("can_share", row["confidential"]?.asBoolean != true)
            addProperty("conclave", g.has("conclave_at"))
            g["conclave_version"]?.let { add("conclave_version", it) }
            add("members", members)
            // Suggestions: the members not yet shared with, those who spoke in it said so.
            val speakers = strings(row["speakers"])
            add("suggestions", Store.array(s.store.members.filter { it.str("id") != me?.str("id") && it.str("id") !in shared && it.str("status") != "révoqué" }
                .map { m -> JsonObject().apply { add("id", m["id"]); add("name", m["name"]); addProperty("reason", if (m.str("name") in speakers) "a parlé" else "membre") } }))
            addProperty("links", LinksRoutes.state(s).links.count { it.str("recording_id") == id && it.str("state") == "active" })
            add("versions", Store.array(VERSIONS.map { v -> JsonObject().apply { addProperty("id", v) } }))
            addProperty("sealed", id in AudioKeyRoutes.sealed(s.store))
            add("groups", JsonArray())
        }
    }

    private fun registerSharing(s: ConclaveServer) {
        s.route("GET", "/api/conclave/shares") {
            val rows = s.store.sortedRecordings().filter { r ->
                val g = state(s).shares[r.str("id")]?.takeIf { r["confidential"]?.asBoolean != true }
                g != null && (g.has("conclave_at") || g.getAsJsonArray("members").size() > 0)
            }
            Reply.json(JsonObject().apply {
                add("shares", Store.array(rows.map { r ->
                    val g = grants(s, r.str("id")!!)
                    JsonObject().apply {
                        add("recording_id", r["id"]); add("title", r["title"]); addProperty("sealed", r.str("id") in AudioKeyRoutes.sealed(s.store))
                        addProperty("conclave", g.has("conclave_at"))
                        g["conclave_version"]?.let { add("conclave_version", it) }; g["conclave_at"]?.let { add("conclave_at", it) }
                        add("members", g["members"])
                    }
                }))
            })
        }
        val share = "/api/conclave/recordings/{id}/share"
        s.route("GET", share) { c ->
            val row = s.store.recordings[c.param("id")] ?: return@route Reply.notFound()
            Reply.json(sharing(s, c.param("id"), row))
        }
        s.route("PUT", share) { c ->
            val id = c.param("id")
            val row = s.store.recordings[id] ?: return@route Reply.notFound()
            if (row["confidential"]?.asBoolean == true) return@route Reply.json(JsonObject().apply {
                addProperty("error", "This recording is confidential"); addProperty("confidential", true)
            }, 409)
            val b = c.json()
            val g = grants(s, id)
            val members = g.getAsJsonArray("members")
            // conclave: false withdraws the whole circle's share; true or a grant card opens it.
            b["conclave"]?.let { conclave ->
                if (conclave.isJsonPrimitive && !conclave.asBoolean) {
                    g.remove("conclave_version"); g.remove("conclave_at")
                } else {
                    g.addProperty("conclave_at", Store.now())
                    g.addProperty("conclave_version", conclave.takeIf { it.isJsonObject }?.asJsonObject?.str("version") ?: "complete")
                }
            }
            // add: grant cards {id, version, edit…} or bare member ids (automatic sharing).
            b.getAsJsonArray("add")?.forEach { e ->
                val grant = if (e.isJsonObject) e.asJsonObject else JsonObject().apply { addProperty("id", e.asString) }
                val mid = grant.str("id") ?: return@forEach
                val m = s.store.members.firstOrNull { it.str("id") == mid } ?: return@route Reply.error(404, "Unknown member $mid")
                (members.size() - 1 downTo 0).filter { members[it].asJsonObject.str("id") == mid }.forEach { members.remove(it) }
                members.add(JsonObject().apply {
                    addProperty("id", mid); add("name", m["name"]); addProperty("at", Store.now())
                    addProperty("version", grant.str("version") ?: "complete")
                    addProperty("edit", grant["edit"]?.asBoolean == true)
                    grant.str("consigne")?.let { addProperty("consigne", it) }
                })
            }
            strings(b["remove"]).forEach { mid -> (members.size() - 1 downTo 0).filter { members[it].asJsonObject.str("id") == mid }.forEach { members.remove(it) } }
            b.str("auto")?.let { g.addProperty("auto", it) }
            b.getAsJsonObject("cles")?.let { cles ->
                val kept = g.getAsJsonObject("cles") ?: JsonObject().also { g.add("cles", it) }
                cles.entrySet().forEach { (k, v) -> kept.add(k, v) }
            }
            summarise(s, id, row)
            Reply.json(sharing(s, id, row))
        }
        // A sealed recording's text handed over again: its shared versions are made anew from it.
        s.route("POST", "/api/conclave/recordings/{id}/version/refresh") { c ->
            val id = c.param("id")
            val row = s.store.recordings[id] ?: return@route Reply.notFound()
            val text = c.json()["text"]?.takeIf { it.isJsonObject } ?: return@route needsText()
            grants(s, id).add("text", text)
            summarise(s, id, row)
            Reply.json(JsonObject().apply { addProperty("recording_id", id); add("refresh", row.getAsJsonObject("sharing")["refresh"]) })
        }
    }
}
