package systems.belvivio.app.admin

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.recorder.IntranetUploader

/**
 * The signed walk from "open the family panel" to a login address: ask the
 * Conclave for a challenge, sign it with this device's key, trade the signature
 * for a path on the panel. The path is handed on only when nothing failed.
 */
object PanelSession {

    /** The sentences a refusal is shown with. */
    class Words(
        val notAdmin: String,
        val noKey: String,
        val refused: String,
        val unreachable: String,
    )

    sealed class Outcome {
        /** [path] is a device login page on the family panel. */
        data class Open(val path: String) : Outcome()
        data class Refused(val text: String) : Outcome()
    }

    data class Challenge(val challenge: String, val member: String, val device: String)

    /** Run the walk and report how it ended. */
    fun mint(context: Context): Outcome {
        val words = Words(
            L.t(R.string.panel_activity_not_admin),
            L.t(R.string.panel_activity_no_key),
            L.t(R.string.panel_activity_refused),
            DirectMode.UNREACHABLE,
        )
        val settings = AppSettings(context)
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        val seed = AudioKeyVault(context).signingSeed()
            ?: return Outcome.Refused(words.noKey)
        try {
            val (c1, b1) = uploader.panelChallenge()
            val net = challengeOf(c1, b1)
                ?: return refused("", c1, b1, words)
            val message = Approvals.panelMessage(net.member, net.device, Approvals.signingPublic(seed), net.challenge)
            val signature = Approvals.sign(seed, message)
            val (c2, b2) = uploader.panelSession(net.challenge, signature)
            val path = pathOf(c2, b2)
            return if (path != null) Outcome.Open(path) else refused("code", c2, b2, words)
        } finally {
            seed.fill(0)
        }
    }

    private fun refused(step: String, code: Int, body: String, words: Words): Outcome.Refused {
        AppLog.append("Panneau : $step refusé, réponse $code du Conclave")
        val text = if (code == 0) words.unreachable else refusal(body, words)
        return Outcome.Refused(text)
    }

    /** The challenge to sign, or null when the Conclave would not issue one. */
    fun challengeOf(code: Int, body: String): Challenge? {
        if (code != HTTP_OK) return null
        val json = parse(body) ?: return null
        val challenge = str(json, "challenge") ?: return null
        val member = str(json, "member") ?: return null
        val device = str(json, "device") ?: return null
        val net = Challenge(challenge, member, device)
        if (listOf(challenge, member, device).any { '\n' in it }) return null
        return net
    }

    /** The login path on the family panel, or null when the reply cannot be trusted. */
    fun pathOf(code: Int, body: String): String? {
        if (code != HTTP_OK) return null
        val path = str(parse(body) ?: return null, "path") ?: return null
        val code2 = path.removePrefix(LOGIN_PREFIX)
        val safe = path.startsWith(LOGIN_PREFIX) && code2.isNotEmpty() &&
            code2.all { it.isLetterOrDigit() || it == '-' || it == '_' }
        return path.takeIf { safe }
    }

    /** Why the Conclave refused, as a sentence a person can act on. */
    fun refusal(body: String, words: Words): String {
        val json = parse(body)
        val code = json?.let { str(it, "code") }
        return when {
            code == "not_admin" -> words.notAdmin
            code == "no_device_key" -> words.noKey
            else -> json?.let { str(it, "error") }?.takeIf { it.isNotBlank() && it.length <= 240 }
                ?: words.refused
        }
    }

    private fun parse(body: String): JsonObject? = try {
        JsonParser.parseString(body).asJsonObject
    } catch (_: Throwable) {
        null
    }

    private fun str(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private const val HTTP_OK = 200
    // Prefix of the device login path the Conclave answers with.
    const val LOGIN_PREFIX = "/login/device?c="
}
