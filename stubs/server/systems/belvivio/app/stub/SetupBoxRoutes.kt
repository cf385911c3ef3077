/*
 * Stand-in for a new box's setup page on the local network, served by the stand-in server
 * on 127.0.0.1 (the app reaches it at the address its pairing stored, never at a fixed host):
 * - its key pair (X25519) and QR secret, and the session key it makes with a phone
 *   (HKDF-SHA256 over X25519, salt = QR secret, info "conclave setup pair v1");
 * - [accept]: what it does with a phone's code hand-over: opens the sealed code (AES-256-GCM under
 *   the session key) and takes it only if the portal issued it and it is still valid (the code is
 *   then in use). The app sends the phone's key under a blank field name, so the stand-in takes
 *   it by code;
 * - GET /pair/hello (its key and serial tail), and, with an X-Pair header that proves the session
 *   key, GET /pair/status (state, steps, message) and GET /pair/handoff (the app link, sealed,
 *   handed out once; 404 before the install is ready and once taken);
 * - [progress]: the install moves on (as the box's installer reports it).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519

object SetupBoxRoutes {
    class Box {
        val private = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        val public = ByteArray(32).also { X25519.generatePublicKey(private, 0, it, 0) }
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val serialTail = "7F3A91C2"
        @Volatile var session: ByteArray? = null
        @Volatile var code: String? = null
        @Volatile var state = "waiting"
        @Volatile var message: Pair<String, String>? = null
        @Volatile var handoff: JsonObject? = null
        @Volatile var taken = false
    }

    fun box(s: ConclaveServer): Box = s.store.extra.getOrPut("setup-box") { Box() } as Box

    /** The phone ([phonePublic]) hands over [sealed] code: 200, 409 (already paired), 403 (not the portal's), 400. */
    fun accept(s: ConclaveServer, phonePublic: ByteArray, sealed: JsonObject): Int {
        val box = box(s)
        if (box.session != null) return 409
        val shared = ByteArray(32)
        if (!X25519.calculateAgreement(box.private, 0, phonePublic, 0, shared, 0)) return 400
        val key = hmac(hmac(box.secret, shared), "conclave setup pair v1".toByteArray() + byteArrayOf(1))
        val plain = runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unb64u(sealed["nonce"].asString)))
            JsonParser.parseString(String(c.doFinal(unb64u(sealed["ct"].asString)))).asJsonObject
        }.getOrNull() ?: return 400
        val code = plain["code"]?.asString ?: return 400
        val rec = RelayRoutes.state(s).codes[code] ?: RelayRoutes.state(s).codes[code.replace("-", "")] ?: return 403
        if (rec["state"].asString != "valid") return 403
        rec.addProperty("state", "in_use")
        box.session = key
        box.code = code
        return 200
    }

    /** The installer reports [state] (waiting, running, needs_screen, ready, failed), with a message. */
    fun progress(s: ConclaveServer, state: String, messageFr: String? = null, messageEn: String? = null) {
        val box = box(s)
        box.state = state
        box.message = if (messageFr != null && messageEn != null) messageFr to messageEn else null
        if (state == "ready" && box.handoff == null) {
            val token = b64u(ByteArray(16).also { SecureRandom().nextBytes(it) })
            box.handoff = JsonObject().apply {
                addProperty("app_link", "https://${ConclaveServer.HOST}/app/link?invitation=$token")
                addProperty("invite", token)
                addProperty("hostname", ConclaveServer.HOST)
                addProperty("conclave_name", box.code?.let { RelayRoutes.state(s).codes[it] }?.get("conclave_name")?.asString)
            }
        }
    }

    fun register(s: ConclaveServer) {
        s.route("GET", "/pair/hello", open = true) {
            val box = box(s)
            Reply.json(JsonObject().apply { addProperty("key", b64u(box.public)); addProperty("serial_tail", box.serialTail) })
        }
        s.route("GET", "/pair/status", open = true) { c ->
            val box = box(s)
            if (!proves(box, c)) return@route Reply.error(403, "Not paired")
            val steps = listOf("system" to "Système", "conclave" to "Conclave").mapIndexed { i, (id, fr) ->
                val done = box.state == "ready" || (box.state != "waiting" && i == 0)
                JsonObject().apply {
                    addProperty("id", id); addProperty("label_fr", fr); addProperty("label_en", id.replaceFirstChar(Char::uppercase))
                    addProperty("state", if (done) "done" else if (box.state == "running") "running" else "todo")
                }
            }
            Reply.json(JsonObject().apply {
                addProperty("state", box.state)
                add("steps", JsonArray().apply { steps.forEach(::add) })
                box.message?.let { addProperty("message_fr", it.first); addProperty("message_en", it.second) }
            })
        }
        s.route("GET", "/pair/handoff", open = true) { c ->
            val box = box(s)
            if (!proves(box, c)) return@route Reply.error(403, "Not paired")
            val plain = box.handoff?.takeIf { box.state == "ready" && !box.taken } ?: return@route Reply.notFound()
            box.taken = true
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val c2 = Cipher.getInstance("AES/GCM/NoPadding")
            c2.init(Cipher.ENCRYPT_MODE, SecretKeySpec(box.session, "AES"), GCMParameterSpec(128, iv))
            val ct = c2.doFinal(plain.toString().toByteArray())
            Reply.json(JsonObject().apply { add("box", JsonObject().apply { addProperty("nonce", b64u(iv)); addProperty("ct", b64u(ct)) }) })
        }
    }

    /** The X-Pair header is the session key's HMAC of "conclave setup pair header v1". */
    private fun proves(box: Box, c: Call): Boolean {
        val key = box.session ?: return false
        val sent = c.header("X-Pair")?.let { runCatching { unb64u(it) }.getOrNull() } ?: return false
        return MessageDigest.isEqual(sent, hmac(key, "conclave setup pair header v1".toByteArray()))
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun unb64u(s: String) = Base64.getUrlDecoder().decode(s)
}
