/*
 * Stand-ins for the relays and the portal the app reaches by fixed names, served by the
 * same stand-in server on 127.0.0.1 (the app is pointed here by its base-URL settings and
 * parameters, never at the fixed hosts), all without a device token:
 * - the hand-over relay: a box per QR, written once (201, then 409) and read by the other side;
 * - the guides relay's "find my conclave": mails a registered domain's address ([knowDomain]);
 * - the activation portal's check of a box's activation code ([activation]).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object RelayRoutes {
    /** How many requests one address or one portal client may make before 429. */
    const val LIMIT = 5

    class State {
        /** Hand-over boxes: box → parcel; a box once written stays used. */
        val boxes = ConcurrentHashMap<String, JsonObject>()
        val used = ConcurrentHashMap.newKeySet<String>()
        /** Domains the guides relay knows: domain → the conclave's address. */
        val domains = ConcurrentHashMap<String, String>()
        /** Mails the relay sent: to, body. */
        val mails = CopyOnWriteArrayList<Pair<String, String>>()
        val asked = ConcurrentHashMap<String, Int>()
        /** Activation codes: code → the portal's record (state, org_id, admin_*, conclave_name, expires_at, hostname). */
        val codes = ConcurrentHashMap<String, JsonObject>()
        @Volatile var checks = 0
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("relays") { State() } as State

    /** The guides relay learns that [domain]'s conclave is at [address]. */
    fun knowDomain(s: ConclaveServer, domain: String, address: String) { state(s).domains[domain.lowercase()] = address }

    /** The portal issues activation [code] for [conclaveName], valid [seconds] more. */
    fun activation(s: ConclaveServer, code: String, conclaveName: String, adminEmail: String, seconds: Long = 86_400) {
        state(s).codes[code] = JsonObject().apply {
            addProperty("state", "valid"); addProperty("org_id", "org-" + code.takeLast(4).lowercase())
            addProperty("admin_name", adminEmail.substringBefore('@')); addProperty("admin_email", adminEmail)
            addProperty("conclave_name", conclaveName); addProperty("expires_at", Instant.now().epochSecond + seconds)
            addProperty("hostname", ConclaveServer.HOST)
        }
    }

    private val BOX = Regex("^[A-Za-z0-9_-]{22,43}$")
    private val CODE = Regex("^[A-Z0-9-]{4,64}$")

    fun register(s: ConclaveServer) {
        s.route("PUT", "/api/handover/{box}", open = true) { c ->
            val box = c.param("box").takeIf { BOX.matches(it) } ?: return@route Reply.error(400, "Bad box")
            val parcel = c.json().takeIf { it.size() > 0 } ?: return@route Reply.error(400, "Empty parcel")
            val st = state(s)
            if (!st.used.add(box)) return@route Reply.error(409, "Box already used")
            st.boxes[box] = parcel
            Reply(201, ByteArray(0))
        }
        // The other side collects the parcel once.
        s.route("GET", "/api/handover/{box}", open = true) { c ->
            state(s).boxes.remove(c.param("box"))?.let { Reply.json(it) } ?: Reply.notFound()
        }
        s.route("POST", "/api/find", open = true) { c ->
            val st = state(s)
            val email = c.json()["email"]?.asString?.trim()?.lowercase()?.takeIf { Regex("^[^@\\s]+@[^@\\s]+$").matches(it) }
                ?: return@route Reply.error(400, "Not an address")
            if (st.asked.merge(email, 1, Int::plus)!! > LIMIT) return@route Reply.error(429, "Too many requests")
            val address = st.domains[email.substringAfter('@')] ?: return@route Reply.error(404, "No conclave for this domain")
            st.mails += email to address
            Reply.json(JsonObject().apply { addProperty("sent_to", email) })
        }
        s.route("POST", "/box/v1/activation/check", open = true) { c ->
            val st = state(s)
            if (++st.checks > LIMIT * 4) return@route Reply.error(429, "Too many requests")
            val code = c.json()["code"]?.asString?.trim()?.uppercase()?.takeIf { CODE.matches(it) } ?: return@route Reply.error(400, "Malformed code")
            val rec = st.codes[code] ?: st.codes[code.replace("-", "")] ?: return@route Reply.error(404, "Unknown code")
            if (rec["state"].asString == "valid" && rec["expires_at"].asLong < Instant.now().epochSecond) rec.addProperty("state", "expired")
            Reply.json(rec)
        }
    }
}
