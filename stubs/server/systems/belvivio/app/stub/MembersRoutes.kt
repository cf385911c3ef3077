/*
 * Endpoints of the Conclave stand-in for members and AI-assistant access: the member
 * list with its billing count, invite, invite again, revoke, edit, download links, leave, the
 * invitation events; my assistants (list, pairing links, pending logins, approve or refuse,
 * durations, rename, disconnect, ask flag, reads and opens). A computer that opens a pairing link
 * is played by [computerOpens]. Members live in Store.members; the rest in this module's State.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object MembersRoutes {
    /** The price of one billed member, incl. VAT, per month. */
    const val SEAT_PRICE = 6.0

    class State {
        val events = CopyOnWriteArrayList<JsonObject>()
        val assistants = CopyOnWriteArrayList<JsonObject>()
        val pairings = CopyOnWriteArrayList<JsonObject>()
        val logins = CopyOnWriteArrayList<JsonObject>()
        val reglages = JsonObject().apply {
            addProperty("duree_jours", 30); add("choix", JsonArray().apply { add(7); add(30); add(90) }); addProperty("max_jours", 90)
        }
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("members") { State() } as State

    private fun newId(prefix: String) = prefix + UUID.randomUUID().toString().take(8)
    /** A code in the alphabet the app reads (no I, L, O, 0 or 1). */
    private fun code() = (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789".random() }.joinToString("")
    private fun inDays(days: Long) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()

    /** The computer ([machine]) side of a pairing link: its login request waits for the phone's answer. */
    fun computerOpens(s: ConclaveServer, pairingId: String, nom: String, public: String, machine: String? = null): String {
        val c = code()
        state(s).logins += JsonObject().apply {
            addProperty("code", c); addProperty("nom", nom); addProperty("public", public); addProperty("machine", machine)
            addProperty("fingerprint", public.take(12)); addProperty("pairing", pairingId)
        }
        return c
    }

    private fun member(s: ConclaveServer, id: String) = s.store.members.firstOrNull { it["id"].asString == id }

    private fun invitation(s: ConclaveServer, m: JsonObject, again: Boolean): Reply {
        val c = code()
        val expires = inDays(7)
        m.add("invitation", JsonObject().apply { addProperty("state", "pending"); addProperty("expires_at", expires) })
        state(s).events += JsonObject().apply {
            addProperty("id", newId("ev-")); addProperty("kind", "envoyee"); addProperty("at", Store.now())
            addProperty("name", m["name"].asString); add("email", m["email"]); addProperty("again", again)
        }
        return Reply.json(JsonObject().apply {
            add("member", m)
            add("invitation", JsonObject().apply {
                addProperty("code", c); addProperty("expires_at", expires)
                addProperty("link", "${s.baseUrl}/join/$c"); addProperty("qr", "${s.baseUrl}/join/$c")
            })
        })
    }

    fun register(s: ConclaveServer) {
        val store = s.store
        val base = "/api/conclave/members"
        s.route("GET", base) {
            val billed = store.members.filter { (it["status"]?.asString ?: "actif") == "actif" }.size
            Reply.json(JsonObject().apply {
                addProperty("me", store.members.firstOrNull()?.get("id")?.asString)
                addProperty("admin", true)
                // Devices linked: the signed-in member's are the store's, the others' are not known here.
                add("members", Store.array(store.members.map { m ->
                    m.deepCopy().apply { addProperty("devices", if (m === store.members.firstOrNull()) store.devices.size else 0) }
                }))
                add("facturation", JsonObject().apply {
                    addProperty("count", billed); addProperty("total_ttc", "%.2f".format(java.util.Locale.ROOT, billed * SEAT_PRICE))
                })
            })
        }
        s.route("GET", "$base/events") { c ->
            val since = c.query["since"].orEmpty()
            Reply.json(JsonObject().apply {
                add("events", Store.array(state(s).events.filter { it["at"].asString > since }))
                addProperty("now", Store.now())
            })
        }
        s.route("POST", base) { c ->
            val b = c.json()
            val email = b["email"]?.asString?.takeIf { it.isNotBlank() } ?: return@route Reply.error(400, "email missing")
            if (store.members.any { it["email"]?.asString == email }) return@route Reply.error(409, "Already a member")
            val m = JsonObject().apply {
                addProperty("id", newId("m-")); addProperty("name", b["name"]?.asString ?: email)
                addProperty("email", email); addProperty("role", "membre"); addProperty("status", "invité")
            }
            store.members += m
            invitation(s, m, again = false)
        }
        // "me" routes come before the {id} ones.
        s.route("DELETE", "$base/me") {
            val me = store.members.firstOrNull() ?: return@route Reply.notFound()
            store.members.remove(me)
            Reply.json(JsonObject().apply {
                add("left", JsonObject().apply { add("id", me["id"]); add("name", me["name"]) })
                addProperty("devices_revoked", store.devices.size)
                add("remaining", Store.array(store.members))
            })
        }
        s.route("POST", "$base/{id}/invitation") { c ->
            val m = member(s, c.param("id")) ?: return@route Reply.notFound()
            invitation(s, m, again = true)
        }
        s.route("DELETE", "$base/{id}") { c ->
            val m = member(s, c.param("id")) ?: return@route Reply.notFound()
            m.addProperty("status", "révoqué")
            Reply.ok()
        }
        s.route("PATCH", "$base/{id}") { c ->
            val m = member(s, c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            b["name"]?.asString?.let { m.addProperty("name", it) }
            b["email"]?.asString?.let { m.addProperty("email", it) }
            Reply.json(JsonObject().apply { add("member", m) })
        }
        s.route("POST", "$base/{id}/download-links") { c ->
            val m = member(s, c.param("id")) ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { addProperty("sent", true); add("email", m["email"]) })
        }
        registerAssistants(s)
    }

    private fun registerAssistants(s: ConclaveServer) {
        val me = "/api/conclave/members/me"
        fun assistant(id: String) = state(s).assistants.firstOrNull { it["id"].asString == id }
        s.route("GET", "$me/assistants") {
            val st = state(s)
            // Mine are those no other member connected (their "member"); the others' are listed with who did.
            val self = s.store.members.firstOrNull()?.get("id")?.asString
            val (mine, others) = st.assistants.partition { a -> a["member"]?.asString.let { it == null || it == self } }
            Reply.json(JsonObject().apply {
                add("assistants", Store.array(mine)); add("reglages", st.reglages); addProperty("admin", true)
                add("conclave_assistants", Store.array(others.map { a ->
                    JsonObject().apply {
                        listOf("id", "nom", "original_name", "last_used_at").forEach { k -> a[k]?.let { add(k, it) } }
                        add("member_name", member(s, a["member"].asString)?.get("name"))
                    }
                }))
                // Former accesses: the MCP tokens still in force, which the screen can disconnect.
                add("anciens_jetons", Store.array(AccessRoutes.state(s).mcpTokens.filter { !it.has("revoked_at") }))
            })
        }
        s.route("POST", "$me/assistants/pairings") {
            val p = JsonObject().apply {
                val id = newId("pair-")
                addProperty("id", id); addProperty("lien", "https://${ConclaveServer.HOST}/assistant/$id"); addProperty("expires_at", inDays(1))
            }
            state(s).pairings += p
            Reply.json(p)
        }
        s.route("DELETE", "$me/assistants/pairings/{id}") { c ->
            if (!state(s).pairings.removeIf { it["id"].asString == c.param("id") }) return@route Reply.notFound()
            Reply.ok()
        }
        s.route("GET", "$me/assistants/logins") {
            val st = state(s)
            Reply.json(JsonObject().apply { add("logins", Store.array(st.logins)); add("reglages", st.reglages) })
        }
        s.route("GET", "$me/assistants/login/{code}") { c ->
            val st = state(s)
            val login = st.logins.firstOrNull { it["code"].asString == c.param("code") } ?: return@route Reply.error(404, "Unknown or expired code")
            Reply.json(JsonObject().apply { add("demande", login); add("reglages", st.reglages) })
        }
        s.route("POST", "$me/assistants/login/{code}") { c ->
            val st = state(s)
            val login = st.logins.firstOrNull { it["code"].asString == c.param("code") } ?: return@route Reply.error(404, "Unknown or expired code")
            val b = c.json()
            st.logins.remove(login)
            when (b["decision"]?.asString) {
                "approuver" -> {
                    val sealed = b["portee_scellee"]?.takeIf { it.isJsonObject } ?: return@route Reply.error(400, "portee_scellee missing")
                    val days = b["duree_jours"]?.asLong ?: st.reglages["duree_jours"].asLong
                    val a = JsonObject().apply {
                        addProperty("id", newId("cak_")); addProperty("nom", b["nom"]?.asString ?: login["nom"].asString)
                        addProperty("original_name", login["nom"].asString)
                        add("public", login["public"]); add("fingerprint", login["fingerprint"]); add("machine", login["machine"]); addProperty("etat", "active")
                        add("portee_scellee", sealed); addProperty("created_at", Store.now()); addProperty("expires_at", inDays(days))
                        addProperty("writes", b["notes"]?.asString == "write")
                    }
                    st.assistants += a
                    Reply.json(a)
                }
                "refuser" -> Reply.ok()
                else -> Reply.error(400, "decision missing")
            }
        }
        s.route("PUT", "$me/assistants/settings") { c ->
            val days = c.json()["duree_jours"]?.asInt ?: return@route Reply.error(400, "duree_jours missing")
            val st = state(s)
            if (days > st.reglages["max_jours"].asInt) return@route Reply.error(400, "Longer than the maximum")
            st.reglages.addProperty("duree_jours", days)
            Reply.json(st.reglages)
        }
        s.route("PUT", "/api/conclave/members/assistants/policy") { c ->
            val days = c.json()["max_jours"]?.asInt ?: return@route Reply.error(400, "max_jours missing")
            state(s).reglages.addProperty("max_jours", days)
            Reply.json(state(s).reglages)
        }
        s.route("PUT", "$me/access/{id}/name") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            val b = c.json()
            a.addProperty("nom", if (b["reset"]?.asBoolean == true) a["original_name"].asString else b["name"]?.asString ?: return@route Reply.error(400, "name missing"))
            Reply.json(a)
        }
        s.route("PUT", "$me/access/{id}/ask") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            c.json()["ask"]?.let { a.add("ask", it) }
            c.json()["themes"]?.let { a.add("ask_themes", it) }
            Reply.json(a)
        }
        s.route("PUT", "$me/access/{id}") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            c.json()["portee_scellee"]?.takeIf { it.isJsonObject }?.let { a.add("portee_scellee", it) } ?: return@route Reply.error(400, "portee_scellee missing")
            Reply.json(a)
        }
        s.route("DELETE", "$me/access/{id}") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            a.addProperty("etat", "révoquée")
            Reply.json(a)
        }
        s.route("GET", "$me/access/{id}/reads") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { add("reads", a["reads"] ?: JsonArray()) })
        }
        s.route("GET", "$me/access/{id}/opens") { c ->
            val a = assistant(c.param("id")) ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { add("ouvre", a["ouvre"] ?: JsonObject()) })
        }
    }
}
