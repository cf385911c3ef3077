/*
 * Endpoints of the Conclave stand-in for the account screens and the space's setup: the
 * setup checklist (computed from the store) and the recovery-kit report, the profile (name, mail
 * alerts, photo, e-mail change confirmed by a code the stand-in "mails" into [State.outbox]), my
 * data (summary, ZIP export, erase), links by mail, remote-access devices, the pairing code for
 * another device, a computer's attach requests (played by [computerAsks]) and linking a computer
 * by its public key, with the bundle sealed to that key.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.bouncycastle.math.ec.rfc7748.X25519
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AccountRoutes {
    private const val ME = "/api/conclave/members/me"

    class State {
        /** The recovery-kit report last received ({} when the kit is not kept). */
        var kit: JsonObject? = null
        var photo: Pair<ByteArray, String>? = null
        /** A pending e-mail change: the address and its code. */
        var emailChange: Pair<String, String>? = null
        /** Mails the stand-in "sent": to, subject, body. */
        val outbox = CopyOnWriteArrayList<Triple<String, String, String>>()
        /** Pairing codes for another device: code → expiry. */
        val linkCodes = ConcurrentHashMap<String, Instant>()
        /** Computers asking to be attached, by code: request, approved. */
        val macRequests = ConcurrentHashMap<String, JsonObject>()
        var erased = false
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("account") { State() } as State

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun user(s: ConclaveServer) = s.store.account.getAsJsonObject("user") ?: JsonObject().also { s.store.account.add("user", it) }
    private fun me(s: ConclaveServer) = s.store.members.firstOrNull()
    private fun code(digits: Int) = (1..digits).map { SecureRandom().nextInt(10) }.joinToString("")

    /** A computer named [name] asks to be attached; returns the code its screen shows. */
    fun computerAsks(s: ConclaveServer, name: String, machine: String?, ip: String?): String {
        val c = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[SecureRandom().nextInt(32)] }.joinToString("")
        state(s).macRequests[c] = JsonObject().apply {
            add("request", JsonObject().apply { addProperty("name", name); addProperty("machine", machine); addProperty("ip", ip) })
            addProperty("approved", false); addProperty("at", Store.now())
        }
        return c
    }

    private fun person(s: ConclaveServer) = JsonObject().apply {
        val u = user(s)
        add("user", JsonObject().apply {
            add("name", u["name"]); add("email", u["email"]); add("email_alerts", u["email_alerts"])
            add("avatar", JsonObject().apply {
                add("initials", u["initials"]); add("color", u["color"])
                if (state(s).photo != null) addProperty("url", "$ME/photo")
            })
        })
        state(s).emailChange?.let { (email, _) -> add("email_change", JsonObject().apply { addProperty("email", email) }) }
    }

    /** Initials of a name: the first letters of its first two words. */
    private fun initials(name: String) = name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

    /** The setup checklist, item by item from what the store holds. */
    private fun checklist(s: ConclaveServer): JsonObject {
        fun item(id: String, where: String, done: Boolean, path: String? = null, optional: Boolean = false) = JsonObject().apply {
            addProperty("id", id); addProperty("where", where); addProperty("state", if (done) "done" else "todo")
            path?.let { addProperty("path", it) }; if (optional) addProperty("optional", true)
        }
        val kit = state(s).kit
        val security = SecurityRoutes.state(s)
        return JsonObject().apply {
            add("items", JsonArray().apply {
                add(item("recovery_kit", "app", kit != null && kit.size() > 0))
                add(item("invite_members", "app", s.store.members.size > 1))
                add(item("add_device", "app", s.store.devices.size > 1))
                add(item("second_factor", "app", security.totp != null || security.passkeys.isNotEmpty()))
                add(item("name_logo", "panel", ManagementRoutes.state(s).logo != null, "/admin/organisation"))
                // The stand-in keeps no backups and signs in by no SSO: both stay to do on the panel.
                add(item("backups", "panel", false, "/admin/backups"))
                add(item("sso", "panel", false, "/admin/sso", optional = true))
            })
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/setup") { Reply.json(checklist(s)) }
        s.route("POST", "/api/conclave/setup/recovery-kit") { c ->
            val b = c.json()
            // {} withdraws the report; otherwise a version and, for version 2, the kit's key ids.
            if (b.size() > 0 && b["version"]?.takeIf { it.isJsonPrimitive }?.asInt !in setOf(1, 2)) return@route Reply.error(400, "Unknown kit version")
            state(s).kit = b
            Reply.json(checklist(s))
        }
        registerProfile(s)
        registerData(s)
        registerLinking(s)
    }

    private fun registerProfile(s: ConclaveServer) {
        s.route("GET", "$ME/profile") { Reply.json(person(s)) }
        s.route("PATCH", "$ME/profile") { c ->
            val b = c.json()
            b.str("name")?.let { name ->
                val clean = name.trim()
                if (clean.isEmpty() || clean.length > 80) return@route Reply.error(400, "Bad name")
                user(s).addProperty("name", clean); user(s).addProperty("initials", initials(clean))
                me(s)?.addProperty("name", clean)
            }
            b["email_alerts"]?.takeIf { it.isJsonPrimitive }?.let { user(s).add("email_alerts", it) }
            Reply.json(person(s))
        }
        s.route("PUT", "$ME/photo") { c ->
            val type = c.header("content-type")?.substringBefore(';')?.trim().orEmpty()
            if (!type.startsWith("image/") || c.body.isEmpty()) return@route Reply.error(400, "Not an image")
            state(s).photo = c.body to type
            Reply.json(person(s))
        }
        s.route("GET", "$ME/photo") { state(s).photo?.let { Reply.bytes(it.first, it.second) } ?: Reply.notFound() }
        s.route("DELETE", "$ME/photo") { state(s).photo = null; Reply.json(person(s)) }
        s.route("POST", "$ME/email") { c ->
            val email = c.json().str("email")?.trim()?.lowercase() ?: return@route Reply.error(400, "email missing")
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) return@route Reply.error(400, "Not an address")
            if (email == user(s).str("email")?.lowercase()) return@route Reply.error(409, "Already your address")
            val code = code(6)
            state(s).emailChange = email to code
            state(s).outbox += Triple(email, "Confirm your address", code)
            Reply.json(person(s))
        }
        s.route("POST", "$ME/email/confirm") { c ->
            val (email, code) = state(s).emailChange ?: return@route Reply.error(404, "No change pending")
            if (c.json().str("code") != code) return@route Reply.error(400, "Wrong code")
            user(s).addProperty("email", email); me(s)?.addProperty("email", email)
            state(s).emailChange = null
            Reply.json(person(s))
        }
        s.route("DELETE", "$ME/email") { state(s).emailChange = null; Reply.json(person(s)) }
    }

    private fun mine(s: ConclaveServer) = s.store.sortedRecordings().filter { it["mine"]?.asBoolean == true }

    private fun registerData(s: ConclaveServer) {
        s.route("GET", "$ME/data") {
            val mine = mine(s)
            Reply.json(JsonObject().apply {
                add("user", JsonObject().apply { add("name", user(s)["name"]) })
                addProperty("recordings", mine.size)
                // Audio size from the length: 16 kHz mono 16-bit, as the recorder keeps it.
                addProperty("audio_bytes", mine.filter { it["has_audio"]?.asBoolean == true }.sumOf { (it["duration_s"]?.asLong ?: 0L) * 32_000L })
                addProperty("conclaves", s.store.account.getAsJsonArray("conclaves")?.size() ?: 0)
                addProperty("devices", s.store.devices.size)
                addProperty("passkeys", SecurityRoutes.state(s).passkeys.size)
                addProperty("remote_access", s.store.remoteAccess["enabled"]?.asBoolean == true)
                addProperty("hardware", s.store.account.getAsJsonArray("recorders")?.size() ?: 0)
                // The last admin may not erase the account: the space would be left without one.
                val admins = s.store.members.count { it.str("role") == "admin" && it.str("status") != "révoqué" }
                val lastAdmin = me(s)?.str("role") == "admin" && admins <= 1 && s.store.members.size > 1
                addProperty("may_erase", !lastAdmin)
                if (lastAdmin) addProperty("why_not", "You are the only administrator")
            })
        }
        s.route("GET", "$ME/data/export") { c ->
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                fun put(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
                put("profile.json", person(s).toString())
                for (r in mine(s)) {
                    val id = r.str("id")!!
                    put("recordings/$id.json", r.toString())
                    s.store.transcripts[id]?.forEach { (mode, t) -> put("recordings/$id/transcript-$mode.json", t.toString()) }
                }
                put("manifest.json", JsonObject().apply { addProperty("audio", c.query["audio"] != "0"); addProperty("at", Store.now()) }.toString())
            }
            Reply.bytes(out.toByteArray(), "application/zip")
        }
        s.route("POST", "$ME/data/erase") { c ->
            val name = user(s).str("name").orEmpty()
            if (c.json().str("confirm") != name) return@route Reply.error(400, "The name does not match")
            val mine = mine(s)
            val kept = mine.count { it.getAsJsonObject("sharing")?.let { sh -> sh["conclave"]?.asBoolean == true } == true }
            mine.filter { it.getAsJsonObject("sharing")?.get("conclave")?.asBoolean != true }.forEach { s.store.recordings.remove(it.str("id")) }
            val devices = s.store.devices.size
            s.store.devices.clear()
            state(s).erased = true
            Reply.json(JsonObject().apply {
                add("receipt", JsonObject().apply {
                    addProperty("erased_at", Store.now())
                    add("deleted", JsonObject().apply {
                        addProperty("enregistrements", mine.size - kept); addProperty("enregistrements_gardes", kept); addProperty("appareils_lies", devices)
                    })
                })
            })
        }
        s.route("POST", "$ME/download-links") {
            val email = user(s).str("email") ?: return@route Reply.error(400, "No address")
            state(s).outbox += Triple(email, "Download links", "${s.baseUrl}/app")
            Reply.json(JsonObject().apply { addProperty("sent", true); addProperty("email", email) })
        }
        s.route("DELETE", "$ME/remote-access/devices/{id}") { c ->
            val list = s.store.remoteAccess.getAsJsonArray("devices")
            val i = (0 until list.size()).firstOrNull { list[it].asJsonObject.str("id") == c.param("id") } ?: return@route Reply.notFound()
            list.remove(i)
            Reply.ok()
        }
    }

    private fun registerLinking(s: ConclaveServer) {
        s.route("POST", "/api/conclave/devices/link-code") {
            val c = code(6)
            val minutes = 10L
            val until = Instant.now().plus(minutes, ChronoUnit.MINUTES)
            state(s).linkCodes[c] = until
            Reply.json(JsonObject().apply {
                addProperty("code", c); addProperty("host", ConclaveServer.HOST); addProperty("minutes", minutes)
                addProperty("expires_at", until.truncatedTo(ChronoUnit.SECONDS).toString())
            })
        }
        s.route("GET", "/api/conclave/device-requests/{code}") { c ->
            state(s).macRequests[c.param("code").uppercase()]?.let { Reply.json(it) } ?: Reply.error(404, "Unknown or expired code")
        }
        s.route("POST", "/api/conclave/device-requests/{code}") { c ->
            val code = c.param("code").uppercase()
            val r = state(s).macRequests[code] ?: return@route Reply.error(404, "Unknown or expired code")
            when (c.json().str("decision")) {
                "approve" -> {
                    val d = s.issueToken(r.getAsJsonObject("request").str("name") ?: "Mac", "macos")
                    r.addProperty("approved", true); r.addProperty("device_id", d.id)
                }
                "refuse" -> state(s).macRequests.remove(code)
                else -> return@route Reply.error(400, "decision missing")
            }
            Reply.json(r)
        }
        // A computer shown by its QR: a device token for it, sealed to its key (X25519, AES-GCM).
        s.route("POST", "/api/conclave/devices/link-computer") { c ->
            val b = c.json()
            val public = b.str("public")?.let { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }?.takeIf { it.size == 32 }
                ?: return@route Reply.error(400, "Bad public key")
            val name = b.str("name")?.trim()?.take(60)?.ifEmpty { null } ?: "Mac"
            val d = s.issueToken(name, "macos")
            val bundle = JsonObject().apply {
                addProperty("host", ConclaveServer.HOST); addProperty("token", d.token); addProperty("device_id", d.id)
                add("scopes", JsonArray().apply { d.scopes.forEach { add(it) } }); add("member", me(s)?.get("id"))
            }
            Reply.json(JsonObject().apply { add("sealed", seal(public, bundle.toString().toByteArray())); addProperty("name", name) })
        }
    }

    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** [plain] sealed to [public]: an ephemeral X25519 key, SHA-256 of the shared secret as the AES-GCM key. */
    fun seal(public: ByteArray, plain: ByteArray): JsonObject {
        val random = SecureRandom()
        val eph = ByteArray(32).also { X25519.generatePrivateKey(random, it) }
        val ephPub = ByteArray(32).also { X25519.generatePublicKey(eph, 0, it, 0) }
        val shared = ByteArray(32).also { X25519.calculateAgreement(eph, 0, public, 0, it, 0) }
        val key = MessageDigest.getInstance("SHA-256").digest(shared)
        val nonce = ByteArray(12).also(random::nextBytes)
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); doFinal(plain)
        }
        return JsonObject().apply { addProperty("epk", b64u(ephPub)); addProperty("nonce", b64u(nonce)); addProperty("ct", b64u(ct)) }
    }
}
