/*
 * "Find my conclave": the member gives a work address, and the guides relay mails the address of
 * the conclave registered for that domain. Addresses on shared mail domains are refused before
 * anything is sent, since they name no organisation. The relay's base URL is a setting
 * ([relay]), pointed elsewhere than the public relay only by tests and the start.
 */
package systems.belvivio.app.pairing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Recherche du Conclave d'une adresse de travail. */
class BoxFinder(private val base: String = relay) {

    sealed class Result {
        /** The relay took the request; [message] names where the mail goes. */
        data class Asked(val message: String) : Result()
        data class Failed(val message: String) : Result()
    }

    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

    /** Asks the relay to mail the conclave's address to [email]. */
    fun find(email: String): Result {
        val body = JsonObject().apply { addProperty("email", email) }.toString()
            .toRequestBody("application/json".toMediaType())
        return try {
            client.newCall(Request.Builder().url(base.trimEnd('/') + "/api/find").post(body).build()).execute().use { r ->
                val json = runCatching { JsonParser.parseString(r.body?.string().orEmpty()).asJsonObject }.getOrNull()
                val error = json?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
                when {
                    r.isSuccessful -> Result.Asked(json?.get("sent_to")?.takeIf { it.isJsonPrimitive }?.asString ?: email)
                    r.code == 429 -> Result.Failed(L.t(R.string.box_finder_too_many))
                    else -> Result.Failed(error ?: L.t(R.string.box_finder_refused))
                }
            }
        } catch (e: Exception) {
            Result.Failed(L.t(R.string.box_finder_unreachable))
        }
    }

    companion object {
        /** The guides relay. */
        @Volatile var relay: String = "https://guides.example"

        private val EMAIL = Regex("^[^@\\s]+@[a-z0-9-]+(\\.[a-z0-9-]+)+$")
        private val SHARED = setOf(
            "gmail.com", "googlemail.com", "outlook.com", "outlook.fr", "hotmail.com", "hotmail.fr",
            "live.com", "live.fr", "msn.com", "yahoo.com", "yahoo.fr", "icloud.com", "me.com",
            "mac.com", "aol.com", "proton.me", "protonmail.com", "gmx.com", "gmx.fr", "orange.fr",
            "wanadoo.fr", "free.fr", "sfr.fr", "laposte.net", "bbox.fr",
        )

        /** The address trimmed and lowercased, or null when it is not one. */
        fun normalizeEmail(raw: String): String? =
            raw.trim().lowercase(Locale.ROOT).takeIf { EMAIL.matches(it) }

        /** Whether the address is on a public mail service shared by many organisations. */
        fun isSharedDomain(email: String): Boolean = email.substringAfter('@') in SHARED
    }
}
