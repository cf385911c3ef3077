/*
 * Endpoints of the Conclave stand-in for end-to-end keys: the key roster of the member
 * (with the Conclave box key "boite", made here), device-key and unlock approvals, the listings of
 * audio and text objects still to wrap for a reader and the posts that add those wraps, the
 * encryption proof of a recording, the confidential mark, the Conclave text key, theme keys and
 * key-release requests.
 * Envelopes are kept as the app sends them; the server never opens one.
 * Store.extra keys: "keys" (roster entries), "approvals", "sealed" (recording → objet → sealed
 * object {envelope, ciphertext}), "text_key", "theme_keys", "key_requests";
 * sealed objects' readers for a recording's sealed views (readersOf);
 * "keys_refused" (set by a test: the code that refuses key uploads); "kems" (set by a test: the
 * suites the Conclave reads, none by default); "pq_pins" (set by a test: owner public → the PQ
 * key the Conclave keeps for that root; an owner PUT with another is refused, 409 pq_pinned).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.bouncycastle.math.ec.rfc7748.X25519

object AudioKeyRoutes {
    const val MEMBER = "m1"

    @Suppress("UNCHECKED_CAST")
    private fun <T> Store.kept(key: String, make: () -> T): T = extra.getOrPut(key) { make() as Any } as T

    fun keys(store: Store): MutableList<JsonObject> = store.kept("keys") {
        CopyOnWriteArrayList<JsonObject>().apply {
            val box = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
            val pub = ByteArray(32).also { p -> X25519.generatePublicKey(box, 0, p, 0) }
            add(JsonObject().apply {
                addProperty("name", "boite"); addProperty("role", "box"); addProperty("public", b64u(pub))
                addProperty("decrypts", true)
            })
        }
    }

    fun approvals(store: Store): MutableList<JsonObject> = store.kept("approvals") { CopyOnWriteArrayList<JsonObject>() }

    /** Sealed objects by recording and object name. */
    fun sealed(store: Store): MutableMap<String, MutableMap<String, JsonObject>> = store.kept("sealed") { ConcurrentHashMap<String, MutableMap<String, JsonObject>>() }

    /** The readers of the sealed objects [boxes], as a recording's sealed views name them: each kid with the roster key
     *  that holds it ("readers"), the kids no key in the roster holds any more ("unknown_readers"), and the box's kid, which
     *  texts are handed over to ("box"). */
    fun readersOf(store: Store, boxes: Collection<JsonObject>) = JsonObject().apply {
        val kids = boxes.flatMap { readers(it.getAsJsonObject("envelope")) }.toSet()
        val held = keys(store).mapNotNull { k -> k.str("public")?.let { kid(Base64.getUrlDecoder().decode(it)) to k } }.toMap()
        add("readers", Store.array(kids.mapNotNull { kid -> held[kid]?.let { k -> JsonObject().apply {
            addProperty("kid", kid); addProperty("name", k.str("name")); addProperty("member", MEMBER)
            addProperty("device", k.str("role") == "device"); addProperty("public", k.str("public"))
        } } }))
        add("unknown_readers", JsonArray().apply { (kids - held.keys).forEach { add(it) } })
        add("box", JsonArray().apply { held.filterValues { it.str("role") == "box" }.keys.forEach { add(it) } })
    }

    fun keyRequests(store: Store): MutableList<JsonObject> = store.kept("key_requests") { CopyOnWriteArrayList<JsonObject>() }

    fun register(s: ConclaveServer) {
        val store = s.store
        s.route("GET", "/api/audio/keys") {
            Reply.json(JsonObject().apply {
                addProperty("member", MEMBER); addProperty("wrap", 1); addProperty("hybrid", "off")
                add("kems", store.extra["kems"] as? JsonArray ?: JsonArray())
                add("keys", Store.array(keys(store)))
            })
        }
        s.route("PUT", "/api/audio/keys/{name}") { c ->
            // While Store.extra "keys_refused" holds a code, the administrator refuses every key with it.
            (store.extra["keys_refused"] as? Int)?.let { return@route Reply.error(it, "Keys refused by the administrator") }
            val body = c.json()
            val role = body.str("role") ?: "owner"
            // One owner line per member, named "owner" whatever the path says; other keys by their name.
            val name = if (role == "owner") "owner" else c.param("name")
            (store.extra["pq_pins"] as? Map<*, *>)?.get(body.str("public"))?.let { held ->
                if (role == "owner" && body.str("pq") != held) return@route Reply.json(JsonObject().apply {
                    addProperty("error", "another PQ key holds this root"); addProperty("code", "pq_pinned")
                    addProperty("pq_kid", "mlkem1024-p384:" + sha256(Base64.getUrlDecoder().decode(held as String)).take(16))
                }, 409)
            }
            val list = keys(store)
            list.removeAll { it.str("name") == name }
            list += body.deepCopy().apply { addProperty("name", name); addProperty("role", role); addProperty("decrypts", true) }
            Reply.ok()
        }

        s.route("GET", "/api/conclave/approvals") {
            val (unlocks, others) = approvals(store).partition { it.str("kind") == "unlock" }
            Reply.json(JsonObject().apply { add("approvals", Store.array(others)); add("unlocks", Store.array(unlocks)) })
        }
        s.route("POST", "/api/conclave/approvals") { c ->
            val a = c.json().deepCopy().apply {
                addProperty("id", "ap-" + UUID.randomUUID().toString().take(8)); addProperty("status", "attente")
                addProperty("member", MEMBER); addProperty("expires_at", Store.now(600))
            }
            approvals(store) += a
            val root = keys(store).firstOrNull { it.str("role") == "owner" }
            Reply.json(JsonObject().apply {
                add("approval", a)
                add("root", JsonObject().apply { addProperty("sign_public", root?.str("sign_public")) })
            })
        }
        s.route("GET", "/api/conclave/approvals/{id}") { c ->
            approvals(store).firstOrNull { it.str("id") == c.param("id") }?.let { a -> Reply.json(JsonObject().apply { add("approval", a) }) }
                ?: Reply.notFound()
        }
        s.route("POST", "/api/conclave/approvals/{id}") { c -> decide(store, c) }

        s.route("GET", "/api/audio/to-wrap") { c ->
            val kid = c.query["kid"].orEmpty()
            val todo = store.sortedRecordings().mapNotNull { r ->
                val env = r.getAsJsonObject("envelope") ?: return@mapNotNull null
                if (readers(env).contains(kid)) null else JsonObject().apply { addProperty("id", r.str("id")); add("envelope", env) }
            }
            Reply.json(JsonObject().apply { add("recordings", Store.array(todo)); add("playable", JsonArray()); addProperty("left", 0) })
        }
        s.route("POST", "/api/audio/recordings/{id}/wrap") { c ->
            val env = store.recordings[c.param("id")]?.getAsJsonObject("envelope") ?: return@route Reply.notFound()
            env.getAsJsonArray("recipients").add(c.json().getAsJsonObject("recipient"))
            Reply.ok()
        }
        s.route("GET", "/api/audio/text-to-wrap") { c ->
            val kid = c.query["kid"].orEmpty()
            val reader = c.query["reader"]
            val todo = sealed(store).mapNotNull { (id, objets) ->
                val open = objets.filter { (_, o) ->
                    val r = readers(o.getAsJsonObject("envelope"))
                    (reader == null || reader in r) && kid !in r
                }
                if (open.isEmpty()) null else JsonObject().apply {
                    addProperty("id", id)
                    add("objets", JsonObject().apply { open.forEach { (name, o) -> add(name, o.getAsJsonObject("envelope")) } })
                }
            }
            Reply.json(JsonObject().apply { add("recordings", Store.array(todo)); addProperty("left", 0) })
        }
        s.route("POST", "/api/audio/recordings/{id}/text-wraps") { c ->
            val objets = sealed(store)[c.param("id")] ?: return@route Reply.error(404, "recording gone")
            c.json().getAsJsonObject("wraps")?.entrySet()?.forEach { (objet, entry) ->
                objets[objet]?.getAsJsonObject("envelope")?.getAsJsonArray("recipients")?.add(entry)
            }
            Reply.ok()
        }
        // The proof in both shapes the app reads: "objets" (the sealed objects, for the keys) and
        // "objects" (every object kept, sealed or in plain form, for the recording's details).
        s.route("GET", "/api/audio/recordings/{id}/encryption") { c ->
            val sealed = sealed(store)[c.param("id")].orEmpty()
            Reply.json(proof(sealed).apply {
                add("objects", Store.array(sealed.map { (name, o) -> proofObject(name, sha256(Base64.getUrlDecoder().decode(o.str("ciphertext"))), true) } +
                    store.transcripts[c.param("id")].orEmpty().filterKeys { it !in sealed }.map { (mode, t) -> proofObject(mode, sha256(t.toString().toByteArray()), false) }))
            })
        }
        s.route("GET", "/api/audio/recordings/{id}/encryption/raw") { c ->
            val o = sealed(store)[c.param("id")]?.get(c.query["objet"]) ?: return@route Reply.notFound()
            Reply.bytes(Base64.getUrlDecoder().decode(o.str("ciphertext")), "application/octet-stream")
        }

        // The confidential mark: marking stops the recording's shares and says what it removed.
        s.route("POST", "/api/audio/recordings/{id}/confidential") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val on = c.json()["on"]?.asBoolean == true
            row.addProperty("confidential", on)
            val sharing = if (on) row.remove("sharing") as? JsonObject else null
            Reply.json(JsonObject().apply {
                addProperty("confidential", on)
                add("removed", JsonObject().apply {
                    addProperty("members", sharing?.getAsJsonArray("members")?.size() ?: 0)
                    addProperty("conclave", sharing?.get("conclave")?.asBoolean == true)
                    addProperty("links", sharing?.get("links")?.asInt ?: 0)
                })
            })
        }

        s.route("GET", "/api/conclave/text-key") { Reply.json(textKey(store)) }
        s.route("POST", "/api/conclave/text-key") { c ->
            val view = textKey(store)
            if (view.get("key")?.isJsonObject == true) return@route Reply.error(409, "a key exists")
            val body = c.json()
            view.add("key", JsonObject().apply {
                // The Conclave is the account's active one: the author signed for it.
                addProperty("conclave", store.account.getAsJsonArray("conclaves")?.map { it.asJsonObject }
                    ?.firstOrNull { it.str("active") == "true" }?.str("id") ?: "c1")
                listOf("public", "sign_public", "signature", "at").forEach { add(it, body[it]) }
                addProperty("kid", kid(Base64.getUrlDecoder().decode(body.str("public"))))
            })
            body.getAsJsonArray("wraps")?.forEach { view.getAsJsonArray("wraps").add(it) }
            Reply.json(textKey(store))
        }
        s.route("POST", "/api/conclave/text-key/wraps") { c ->
            val wraps = c.json().getAsJsonArray("wraps") ?: JsonArray()
            val view = textKey(store)
            wraps.forEach { view.getAsJsonArray("wraps").add(it) }
            // A reader that now has its copy is no longer missing.
            val given = wraps.mapNotNull { (it as? JsonObject)?.str("kid") }.toSet()
            view.add("missing", Store.array(view.getAsJsonArray("missing").map { it.asJsonObject }.filter { it.str("kid") !in given }))
            Reply.json(JsonObject().apply { add("wrapped", wraps) })
        }

        s.route("GET", "/api/conclave/theme-keys") { Reply.json(JsonObject().apply { add("themes", themeKeys(store)) }) }
        // A new epoch of a theme key: the next number only, signed by the author, with its wraps by reader kid.
        s.route("PUT", "/api/conclave/theme-keys/{theme}") { c ->
            val body = c.json()
            val theme = themeKeys(store).map { it.asJsonObject }.firstOrNull { it.str("theme") == c.param("theme") }
                ?: JsonObject().apply {
                    addProperty("theme", c.param("theme")); addProperty("can_create", true)
                    add("epochs", JsonArray()); add("missing", JsonArray())
                }.also { themeKeys(store).add(it) }
            val epoch = body["epoch"]?.asInt ?: return@route Reply.error(400, "epoch")
            if (epoch != (theme["current"]?.asInt ?: 0) + 1) return@route Reply.error(409, "epoch taken")
            theme.getAsJsonArray("epochs").add(JsonObject().apply {
                listOf("epoch", "public", "pq", "sign_public", "signature", "at").forEach { add(it, body[it]) }
                addProperty("created_by", c.device?.name)
                add("wraps", JsonArray())
            })
            theme.addProperty("current", epoch)
            addThemeWraps(theme, epoch, body.getAsJsonObject("wraps"))
            Reply.ok()
        }
        s.route("POST", "/api/conclave/theme-keys/{theme}/wraps") { c ->
            val theme = themeKeys(store).map { it.asJsonObject }.firstOrNull { it.str("theme") == c.param("theme") }
                ?: return@route Reply.notFound()
            val body = c.json()
            if (!addThemeWraps(theme, body["epoch"]?.asInt ?: -1, body.getAsJsonObject("wraps"))) return@route Reply.notFound()
            Reply.ok()
        }

        s.route("GET", "/api/conclave/key-requests") {
            Reply.json(JsonObject().apply {
                addProperty("release", "manual")
                add("requests", Store.array(keyRequests(store).filter { it.str("status") == null }))
            })
        }
        s.route("POST", "/api/conclave/key-requests/{id}/release") { c -> settle(store, c.param("id"), "released", c.json().getAsJsonObject("wraps")) }
        s.route("POST", "/api/conclave/key-requests/{id}/decline") { c -> settle(store, c.param("id"), "declined", null) }
    }

    /** Approve (device key: the certificate; conclave key: the wraps; unlock: the signed unlock) or refuse. */
    private fun decide(store: Store, c: Call): Reply {
        val a = approvals(store).firstOrNull { it.str("id") == c.param("id") } ?: return Reply.notFound()
        if (a.str("status") != "attente") return Reply.error(409, "already decided")
        val body = c.json()
        if (body.str("decision") != "approve") {
            a.addProperty("status", "refusée")
            return Reply.json(JsonObject().apply { add("approval", a) })
        }
        a.addProperty("status", "approuvée")
        when (a.str("kind")) {
            "device_key" -> keys(store) += JsonObject().apply {
                addProperty("name", a.str("name")); addProperty("role", a.str("role") ?: "device")
                listOf("public", "sign_public", "binding", "xwing", "xwing_binding", "pq_kem", "pq", "pq_binding")
                    .forEach { k -> a[k]?.let { add(k, it) } }
                add("certificate", body.getAsJsonObject("certificate")); addProperty("decrypts", true)
            }
            "conclave_key" -> body.getAsJsonArray("wraps")?.forEach { textKey(store).getAsJsonArray("wraps").add(it) }
            else -> body.get("unlock")?.let { a.add("unlock", it) }
        }
        return Reply.json(JsonObject().apply { add("approval", a) })
    }

    fun themeKeys(store: Store): JsonArray = store.kept("theme_keys") { JsonArray() }

    /** Adds wraps ({kid: [entries]}) to an epoch of [theme]; the readers served leave its missing list. */
    private fun addThemeWraps(theme: JsonObject, epoch: Int, wraps: JsonObject?): Boolean {
        val e = theme.getAsJsonArray("epochs").map { it.asJsonObject }.firstOrNull { it["epoch"]?.asInt == epoch } ?: return false
        wraps?.entrySet()?.forEach { (_, list) -> list.asJsonArray.forEach { e.getAsJsonArray("wraps").add(it) } }
        val kids = wraps?.keySet().orEmpty()
        theme.add("missing", Store.array(theme.getAsJsonArray("missing").map { it.asJsonObject }.filter { it.str("kid") !in kids }))
        return true
    }

    private fun settle(store: Store, id: String, status: String, wraps: JsonObject?): Reply {
        val r = keyRequests(store).firstOrNull { it.str("id") == id && it.str("status") == null } ?: return Reply.error(410, "gone")
        r.addProperty("status", status)
        wraps?.let { r.add("wraps", it) }
        return Reply.ok()
    }

    fun textKey(store: Store): JsonObject = store.kept("text_key") {
        JsonObject().apply { add("key", null); add("wraps", JsonArray()); add("missing", JsonArray()); addProperty("can_create", true) }
    }

    /** The proof of a recording's sealed objects: hashes and sizes of each ciphertext and its readers. */
    private fun proof(objets: Map<String, JsonObject>) = JsonObject().apply {
        add("objets", Store.array(objets.map { (name, o) ->
            val cipher = Base64.getUrlDecoder().decode(o.str("ciphertext"))
            JsonObject().apply {
                addProperty("objet", name); addProperty("cipher_sha256", sha256(cipher)); addProperty("cipher_bytes", cipher.size)
                o["plain_sha256"]?.let { add("plain_sha256", it) }
                add("recipients", o.getAsJsonObject("envelope").getAsJsonArray("recipients"))
            }
        }))
        add("en_clair_sur_le_serveur", JsonArray()); add("documents", JsonArray()); add("access", JsonArray())
    }

    private fun proofObject(name: String, sha: String, sealed: Boolean) = JsonObject().apply { addProperty("objet", name); addProperty("sha256", sha); addProperty("sealed", sealed) }

    /** The X25519 reader kids of an envelope: a classic entry's kid, a hybrid entry's pair. */
    private fun readers(env: JsonObject?): Set<String> = env?.getAsJsonArray("recipients").orEmpty()
        .mapNotNull { (it as? JsonObject)?.let { r -> if (r.str("kem") in listOf(null, "x25519")) r.str("kid") else r.str("pair") } }.toSet()

    private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun kid(pub: ByteArray) = "x25519:" + sha256(pub).take(16)
}
