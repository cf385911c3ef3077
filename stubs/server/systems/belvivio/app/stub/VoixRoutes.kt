/*
 * Endpoints of the Conclave stand-in for voice profiles: my profile (read, share,
 * delete, live enrolment, from my recordings, refine, the "is this me" offer), the voice picker built from the stored
 * transcripts' speakers, and the voice invitations (list, invite, resend, rename, cancel; a link
 * lasts 14 days). It
 * computes no voice print: a profile is "pret" as soon as enough seconds of audio or voices came.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

object VoixRoutes {
    private const val PATH = "/api/conclave/voices"
    private const val MIN_SECONDS = 20
    private const val MAX_SECONDS = 90

    private class State {
        var profile = JsonObject().apply { addProperty("status", "aucun") }
        /** My answer to the "is this me" offer ("yes", "later", "never") and the scope said with a yes. */
        var offer = JsonObject()
        val invitations = CopyOnWriteArrayList<JsonObject>()
        var next = 1
    }

    private fun state(s: ConclaveServer) = s.store.extra.getOrPut("voices") { State() } as State

    private fun profileReply(st: State) = Reply.json(JsonObject().apply { add("profile", st.profile) })

    private fun ready(st: State, origin: String, seconds: Int, sources: JsonArray) {
        st.profile = JsonObject().apply {
            addProperty("status", "pret"); addProperty("origin", origin); addProperty("shared", false)
            addProperty("seconds", seconds); add("sources", sources); addProperty("updated_at", Store.now())
            add("consent", JsonObject().apply { addProperty("consented_at", Store.now()) })
        }
    }

    /** Each stored recording with the speakers of its transcripts and their seconds. */
    private fun picker(s: ConclaveServer): JsonArray = JsonArray().apply {
        s.store.sortedRecordings().forEach { r ->
            val id = r["id"].asString
            val seconds = mutableMapOf<String, Double>()
            val lines = mutableMapOf<String, Int>()
            s.store.transcripts[id]?.values?.firstOrNull()?.getAsJsonArray("segments")?.forEach { e ->
                val seg = e.asJsonObject
                val who = seg["speaker"]?.asString ?: return@forEach
                seconds[who] = (seconds[who] ?: 0.0) + ((seg["end"]?.asDouble ?: 0.0) - (seg["start"]?.asDouble ?: 0.0))
                lines[who] = (lines[who] ?: 0) + 1
            }
            if (seconds.isEmpty()) return@forEach
            add(JsonObject().apply {
                addProperty("recording", id)
                r["title"]?.let { add("title", it) }
                r["start_at"]?.let { add("at", it) }
                r["duration_s"]?.let { add("duration_s", it) }
                add("voices", JsonArray().apply {
                    seconds.forEach { (who, secs) ->
                        add(JsonObject().apply {
                            addProperty("voice", who); addProperty("name", who)
                            addProperty("seconds", secs.toInt()); addProperty("segments", lines[who])
                        })
                    }
                })
            })
        }
    }

    private fun offerReply(s: ConclaveServer, st: State) = Reply.json(JsonObject().apply {
        add("offer", st.offer.deepCopy().apply {
            addProperty("show", !has("answer")); addProperty("consented", this["answer"]?.asString == "yes")
            addProperty("default_scope", "conclave"); s.store.members.firstOrNull()?.get("name")?.let { add("name", it) }
        })
    })

    private fun invitation(st: State, id: String) = st.invitations.firstOrNull { it["id"].asString == id }

    private fun sent(inv: JsonObject) = Reply.json(JsonObject().apply {
        add("invitation", inv)
        add("links", JsonObject().apply {
            addProperty("consent", "https://${ConclaveServer.HOST}/voices/consent/${inv["id"].asString}")
            addProperty("revoke", "https://${ConclaveServer.HOST}/voices/revoke/${inv["id"].asString}")
        })
    })

    /** The invitee's answer on the consent page the link opens (a Conclave page, not the app): "consenti" or "refuse". */
    fun answer(s: ConclaveServer, id: String, status: String) {
        invitation(state(s), id)!!.apply {
            addProperty("status", status)
            if (status == "consenti") add("consent", JsonObject().apply { addProperty("at", Store.now()) })
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", PATH) {
            val st = state(s)
            Reply.json(JsonObject().apply {
                addProperty("name", s.store.members.firstOrNull()?.get("name")?.asString ?: "")
                add("profile", st.profile)
                addProperty("min_seconds", MIN_SECONDS); addProperty("max_seconds", MAX_SECONDS)
                add("stats", JsonObject().apply { addProperty("scanned", s.store.recordings.size); addProperty("at", Store.now()) })
            })
        }
        s.route("PATCH", PATH) { c ->
            val st = state(s)
            if (st.profile["status"].asString == "aucun") return@route Reply.notFound()
            val shared = c.json()["shared"]
            st.profile.addProperty("shared", shared != null && !shared.isJsonNull && shared.asBoolean)
            profileReply(st)
        }
        s.route("DELETE", PATH) {
            val st = state(s)
            st.profile = JsonObject().apply { addProperty("status", "aucun") }
            profileReply(st)
        }
        s.route("POST", "$PATH/enrollment") { c ->
            if (c.query["consent"] != "1") return@route Reply.error(400, "Consent required")
            val seconds = c.query["seconds"]?.toIntOrNull() ?: 0
            if (c.body.isEmpty() || seconds !in MIN_SECONDS..MAX_SECONDS) return@route Reply.error(400, "Expected $MIN_SECONDS to $MAX_SECONDS seconds of audio")
            val st = state(s)
            ready(st, "enrolement", seconds, JsonArray())
            profileReply(st)
        }
        s.route("POST", "$PATH/from-recordings") { c ->
            val sources = c.json().getAsJsonArray("sources") ?: JsonArray()
            if (sources.size() == 0) return@route Reply.error(400, "No voice chosen")
            val st = state(s)
            ready(st, "enregistrements", 0, sources)
            profileReply(st)
        }
        s.route("POST", "$PATH/refine") {
            val st = state(s)
            if (st.profile["status"].asString != "pret") return@route Reply.error(409, "No profile to refine")
            Reply.json(JsonObject().apply {
                add("refine", JsonObject().apply { addProperty("at", Store.now()); addProperty("added", 0) })
            })
        }
        s.route("GET", "$PATH/offer") { offerReply(s, state(s)) }
        // A yes gives my consent and waits for samples of my voice; later or never is only kept.
        s.route("POST", "$PATH/offer") { c ->
            val st = state(s)
            val body = c.json()
            val answer = body["answer"]?.asString?.takeIf { it in setOf("yes", "later", "never") } ?: return@route Reply.error(400, "answer: yes, later or never")
            st.offer = JsonObject().apply { addProperty("answer", answer); body["scope"]?.let { add("scope", it) } }
            if (st.profile["status"].asString == "aucun") {
                if (answer == "yes") st.profile.add("consent", JsonObject().apply { addProperty("consented_at", Store.now()) })
                st.profile.add("enrol", JsonObject().apply {
                    addProperty("answer", answer); addProperty("waiting_samples", answer == "yes")
                    addProperty("collected_s", 0); addProperty("min_s", MIN_SECONDS)
                })
            }
            offerReply(s, st)
        }
        s.route("GET", "$PATH/picker") { Reply.json(JsonObject().apply { addProperty("min_seconds", 8); add("recordings", picker(s)) }) }
        s.route("GET", "$PATH/invitations") {
            Reply.json(JsonObject().apply {
                add("invitations", Store.array(state(s).invitations)); add("recordings", picker(s))
                // Who asks: the Conclave's administrator.
                s.store.members.firstOrNull { it["role"]?.asString == "admin" }?.let { a -> add("admin", JsonObject().apply { add("name", a["name"]); add("email", a["email"]) }) }
            })
        }
        s.route("POST", "$PATH/invitations") { c ->
            val body = c.json()
            val name = body["name"]?.asString?.trim().orEmpty()
            val email = body["email"]?.asString?.trim().orEmpty()
            if (name.isEmpty()) return@route Reply.error(400, "Name required")
            val st = state(s)
            val inv = JsonObject().apply {
                addProperty("id", "vi" + st.next++)
                addProperty("name", name); addProperty("email", email)
                body["contact"]?.let { add("contact", it) }
                add("sources", body.getAsJsonArray("sources") ?: JsonArray())
                val onTheSpot = body.getAsJsonObject("consent")?.get("sur_place")?.asBoolean == true
                addProperty("status", if (onTheSpot) "consenti" else "invite")
                if (onTheSpot) add("consent", JsonObject().apply { addProperty("at", Store.now()) })
                addProperty("created_at", Store.now())
                addProperty("expires_at", java.time.Instant.now().plus(java.time.Duration.ofDays(14)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())
                add("resend", JsonObject().apply { addProperty("left", 2) })
                addProperty("can_edit", true) // its inviter names it, until it is withdrawn
            }
            st.invitations += inv
            sent(inv)
        }
        s.route("POST", "$PATH/invitations/{id}/resend") { c ->
            val inv = invitation(state(s), c.param("id")) ?: return@route Reply.notFound()
            val left = inv.getAsJsonObject("resend")?.get("left")?.asInt ?: 0
            if (inv["status"].asString != "invite" || left <= 0) return@route Reply.error(409, "No reminder left")
            inv.add("resend", JsonObject().apply { addProperty("left", left - 1) })
            sent(inv)
        }
        s.route("PATCH", "$PATH/invitations/{id}") { c ->
            val inv = invitation(state(s), c.param("id")) ?: return@route Reply.notFound()
            val name = c.json()["name"]?.asString?.trim().orEmpty()
            if (name.isEmpty()) return@route Reply.error(400, "Name required")
            inv.addProperty("name", name)
            Reply.json(JsonObject().apply { add("invitation", inv) })
        }
        s.route("DELETE", "$PATH/invitations/{id}") { c ->
            val inv = invitation(state(s), c.param("id")) ?: return@route Reply.notFound()
            inv.addProperty("status", "retire"); inv.addProperty("revoked_at", Store.now()); inv.addProperty("can_edit", false)
            Reply.json(JsonObject().apply { add("invitation", inv) })
        }
    }
}
