/*
 * Endpoints of the Conclave stand-in for the account's second factor: the security state,
 * TOTP set-up and confirmation with real RFC 6238 codes (HMAC-SHA1, 30 s, 6 digits) on a secret
 * it draws, removal, passkeys (listed and removed; a test adds them with [addPasskey]), one-time
 * recovery codes (renewing them asks for a step-up by code first), and the sign-in link of the
 * account. Removing the last factor asks for confirm_last first.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SecurityRoutes {
    private const val PATH = "/api/conclave/members/me/security"
    private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    class State {
        /** The confirmed TOTP secret (base32) and when; the one being set up apart. */
        var totp: Pair<String, String>? = null
        var pendingTotp: String? = null
        val passkeys = CopyOnWriteArrayList<JsonObject>()
        val recovery = CopyOnWriteArrayList<String>()
        var recoveryTotal = 0
        /** Codes shown once, right after they were made. */
        var shown: List<String> = emptyList()
        var steppedUpAt = 0L
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("security") { State() } as State

    fun addPasskey(s: ConclaveServer, label: String): String {
        val id = "pk-" + UUID.randomUUID().toString().take(8)
        state(s).passkeys += JsonObject().apply { addProperty("id", id); addProperty("label", label); addProperty("kind", "passkey"); addProperty("created_at", Store.now()) }
        return id
    }

    /** The code of [secret] (base32) for the 30-second step [step]. */
    fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
        var bits = 0; var value = 0
        val key = java.io.ByteArrayOutputStream()
        for (ch in secret.uppercase()) {
            value = (value shl 5) or BASE32.indexOf(ch); bits += 5
            if (bits >= 8) { key.write((value shr (bits - 8)) and 0xff); bits -= 8 }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(n % 1_000_000)
    }

    /** A code is good for the current step and its neighbours. */
    private fun valid(secret: String, code: String?): Boolean {
        val step = System.currentTimeMillis() / 30_000
        return code != null && (-1..1).any { totp(secret, step + it) == code }
    }

    private fun factors(st: State) = (if (st.totp != null) 1 else 0) + st.passkeys.size

    private fun view(st: State) = JsonObject().apply {
        addProperty("passkeys", st.passkeys.size)
        addProperty("identities", 0)
        add("second_factor", JsonObject().apply { addProperty("required", false); addProperty("enrol", factors(st) == 0) })
        add("totp", JsonObject().apply {
            addProperty("enabled", st.totp != null)
            st.totp?.let { addProperty("enrolled_at", it.second) }
            addProperty("last", st.totp != null && factors(st) == 1)
        })
        addProperty("protected", factors(st) > 0)
        add("recovery_codes", JsonObject().apply { addProperty("remaining", st.recovery.size); addProperty("total", st.recoveryTotal) })
        add("recovery_codes_shown", JsonArray().apply { st.shown.forEach { add(it) } })
        add("keys", Store.array(st.passkeys.map { k -> k.deepCopy().apply { addProperty("removable", true); addProperty("last", factors(st) == 1) } }))
        add("accounts", JsonArray())
        add("linkable", JsonArray())
        add("step_up", JsonObject().apply {
            addProperty("required", false)
            add("methods", methods(st))
        })
        if (factors(st) > 0) addProperty("last_warning", "Without a second factor, your password alone opens your account")
    }

    private fun methods(st: State) = JsonArray().apply { if (st.totp != null) add("totp"); if (st.recovery.isNotEmpty()) add("recovery_code") }

    private fun reply(st: State): Reply = Reply.json(view(st)).also { st.shown = emptyList() }

    /** The refusal the app reads (MembresApi.Json.refusal): the last factor needs confirm_last. */
    private fun confirmLast() = Reply.json(JsonObject().apply { addProperty("error", "This is your last second factor"); addProperty("confirm_last", true) }, 409)

    fun register(s: ConclaveServer) {
        s.route("GET", PATH) { reply(state(s)) }
        s.route("POST", "$PATH/totp") { c ->
            val st = state(s)
            if (st.totp != null && c.json()["replace"]?.asBoolean != true) return@route Reply.error(409, "Already set up")
            val random = SecureRandom()
            val secret = (1..32).map { BASE32[random.nextInt(32)] }.joinToString("")
            st.pendingTotp = secret
            val user = s.store.account.getAsJsonObject("user")?.get("email")?.asString ?: "member"
            Reply.json(JsonObject().apply {
                addProperty("secret", secret); addProperty("grouped", secret.chunked(4).joinToString(" "))
                addProperty("uri", "otpauth://totp/Conclave:$user?secret=$secret&issuer=Conclave")
            })
        }
        s.route("POST", "$PATH/totp/confirm") { c ->
            val st = state(s)
            val secret = st.pendingTotp ?: return@route Reply.error(404, "No set-up pending")
            if (!valid(secret, c.json()["code"]?.asString)) return@route Reply.error(400, "Wrong code")
            st.totp = secret to Store.now(); st.pendingTotp = null
            // The first factor comes with its recovery codes, shown once.
            if (st.recoveryTotal == 0) newCodes(st)
            reply(st)
        }
        s.route("POST", "$PATH/totp/remove") { c ->
            val st = state(s)
            val (secret, _) = st.totp ?: return@route Reply.notFound()
            val b = c.json()
            if (!valid(secret, b["code"]?.asString)) return@route Reply.error(400, "Wrong code")
            if (factors(st) == 1 && b["confirm_last"]?.asBoolean != true) return@route confirmLast()
            st.totp = null
            reply(st)
        }
        s.route("DELETE", "$PATH/passkeys/{id}") { c ->
            val st = state(s)
            val k = st.passkeys.firstOrNull { it["id"].asString == c.param("id") } ?: return@route Reply.notFound()
            if (factors(st) == 1 && c.query["confirm_last"] != "1") return@route confirmLast()
            st.passkeys.remove(k)
            reply(st)
        }
        s.route("POST", "$PATH/step-up") { c ->
            val st = state(s)
            val code = c.json()["code"]?.asString?.trim()
            val ok = st.totp?.let { valid(it.first, code) } == true || (code != null && st.recovery.remove(code.uppercase()))
            if (!ok) return@route Reply.error(400, "Wrong code")
            st.steppedUpAt = System.currentTimeMillis()
            reply(st)
        }
        s.route("POST", "$PATH/recovery-codes") {
            val st = state(s)
            if (factors(st) == 0) return@route Reply.error(409, "Set up a second factor first")
            // Renewing existing codes needs a proof from the last five minutes.
            if (st.recoveryTotal > 0 && System.currentTimeMillis() - st.steppedUpAt > 300_000)
                return@route Reply.json(JsonObject().apply { addProperty("error", "Prove a factor first"); addProperty("step_up_required", true); add("methods", methods(st)) }, 403)
            newCodes(st)
            reply(st)
        }
        s.route("POST", "$PATH/account-link") { c ->
            Reply.json(JsonObject().apply {
                addProperty("url", "${s.baseUrl}/account?device=${c.device!!.id}"); addProperty("signed_in", false)
            })
        }
    }

    private fun newCodes(st: State) {
        val random = SecureRandom()
        val codes = (1..10).map { (1..8).map { BASE32[random.nextInt(32)] }.joinToString("") }
        st.recovery.clear(); st.recovery.addAll(codes); st.recoveryTotal = codes.size; st.shown = codes
    }
}
