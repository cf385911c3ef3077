/*
 * Stand-in for the Conclave's web admin panel session: a one-time challenge for the
 * calling device, then the trade of its Ed25519 signature for a one-time device login path on the
 * panel. The signed message is the panel line of the approvals scheme ("conclave panneau v1",
 * member, device, signing key, challenge, one per line); the signature is checked against the
 * signing keys of the member's key roster (AudioKeyRoutes).
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.math.ec.rfc8032.Ed25519

object PanelRoutes {
    /** Challenges issued and not yet used: challenge → device id. */
    fun challenges(s: ConclaveServer): ConcurrentHashMap<String, String> =
        @Suppress("UNCHECKED_CAST")
        (s.store.extra.getOrPut("panel_challenges") { ConcurrentHashMap<String, String>() } as ConcurrentHashMap<String, String>)

    private fun random(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))

    fun register(s: ConclaveServer) {
        s.route("POST", "/api/conclave/panel/challenge") { c ->
            val challenge = random()
            challenges(s)[challenge] = c.device!!.id
            Reply.json(JsonObject().apply {
                addProperty("challenge", challenge); addProperty("member", AudioKeyRoutes.MEMBER); addProperty("device", c.device.id)
            })
        }
        s.route("POST", "/api/conclave/panel/session") { c ->
            val b = c.json()
            val challenge = b["challenge"]?.asString.orEmpty()
            if (challenges(s).remove(challenge) != c.device!!.id) return@route Reply.error(409, "Unknown or used challenge")
            val sig = runCatching { Base64.getUrlDecoder().decode(b["sig"].asString) }.getOrNull() ?: return@route Reply.error(400, "No signature")
            val signed = AudioKeyRoutes.keys(s.store).mapNotNull { it["sign_public"]?.asString }.any { pub ->
                val message = listOf("conclave panneau v1", AudioKeyRoutes.MEMBER, c.device.id, pub, challenge).joinToString("\n").toByteArray()
                runCatching { Ed25519.verify(sig, 0, Base64.getUrlDecoder().decode(pub), 0, message, 0, message.size) }.getOrDefault(false)
            }
            if (!signed) return@route Reply.error(403, "Bad signature", "no_device_key")
            Reply.json(JsonObject().apply { addProperty("path", "/login/device?c=" + random()) })
        }
    }
}
