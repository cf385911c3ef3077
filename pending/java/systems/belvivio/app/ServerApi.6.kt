/*
 * Builds one process-wide OkHttp client, routed through the tunnel, and turns server replies into
 * the text the operator reads. The nested data classes carry reply results between callers. The
 * companion holds the shared client and its connection pool, which refreshConnections empties. Its
 * helpers map HTTP codes, JSON bodies and the current app language to strings via L and ErrorText.
 * Nothing is cached apart from the client itself.
 */
package systems.belvivio.app

import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.ErrorText

/**
 * HTTP client for the owner's server.
 *
 * A single process-wide OkHttp client shares one connection pool across all callers.
 */
class ServerApi {

    data class AdminResult(val admin: Admin? = null, val error: String? = null, val missing: Boolean = false)

    data class Alert(
        val id: String,
        val kind: String,
        val severity: String,
        val title: String,
        val body: String?,
    )

    /** One try of a request: what it fetched, a maintenance notice, or the IOException that dropped it. */
    private class Attempt internal constructor(
          val fetch: Fetch? = null,
          val maintenance: ConclaveRetry.Maintenance? = null,
          val dropped: IOException? = null
    )

    /** A binary reply: the bytes and their type when it worked, the body and error text when it did not, and the HTTP code. */
    data class Bytes(
        val bytes: ByteArray?,
        val type: String?,
        val body: String?,
        val error: String?,
        val code: Int
    )

    data class Caller(
        val id: String,
        val name: String,
        val kind: String?,
        val assistant: Boolean,
        val total: Int,
        val byRoute: List<RouteCount>,
    )

    companion object {

        // One client for the whole process, routed through the tunnel. Built on first use.
        private val shared: OkHttpClient by lazy {
            // connectTimeout and readTimeout limit each phase, while callTimeout caps the whole
            // call at 25 seconds. So a 9-second connect followed by a slow body still ends at 25
            // seconds.
            withTunnel(OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS))
                .build()
        }

        /**
         * Volatile so that a function assigned on one thread is seen by every thread that calls
         * sleeper afterwards.
         */
        @Volatile internal var sleeper: (Long) -> Unit = { Thread.sleep(it) }

        /**
         * Every caller gets the same instance, so all requests share one connection pool and one
         * tunnel setup.
         */
        private fun defaultClient(): OkHttpClient = shared

        /**
         * Closes the pooled connections so later calls open new ones. runCatching swallows any
         * exception, so the caller never sees a failure. Calling it also builds the lazy client if
         * it does not exist yet.
         */
        fun refreshConnections() { runCatching { shared.connectionPool().evictAll() } }

        // Every site that turns a response into words goes through ErrorText, so the wording stays the same.
        val UPDATE_NEEDED: String get() = ErrorText.UPDATE_NEEDED

        fun failure(code: Int, body: String): String = ErrorText.server(code, body)

        /**
         * True only when the body parses as a JSON object whose "texte_chiffre" reads as true. A
         * null body, non-JSON text, a non-object or a missing field all give false.
         */
        fun sealedRefusal(body: String?): Boolean =
            (runCatching { JsonParser.parseString(body ?: "").asJsonObject["texte_chiffre"]?.asBoolean ?: false }.getOrNull()
                ?: false)

        /** The Accept-Language header: the app's language first with English as fallback, or just "en".
         *  Read on every call, so a language change applies right away. */
        fun acceptLanguage(): String {
            // If L.locale fails or returns a blank language, the header falls back to plain "en".
            val code = runCatching { L.locale().getLanguage() }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: return "en"
            // For example, "fr" gives "fr, en;q=0.5", while "en" stays "en" so English is not
            // listed twice.
            return if (code == "en") "en" else "$code, en;q=0.5"
        }

        // The message shown for an HTTP error code. 401 and 403 share one message.
        fun httpErrorText(code: Int): String = when {
            code == 401 || code == 403 -> L.t(R.string.server_api_acces_refuse_liez_nouveau_ce)
            code == 404 -> L.t(R.string.server_api_introuvable_sur_serveur)
            code == 429 -> L.t(R.string.server_api_trop_demandes_reessayez_dans_instant)
            // Every code from 500 up gets this message. Other 4xx codes such as 400 or 409 fall
            // through to the generic refusal below.
            code >= 500 -> L.t(R.string.server_api_serveur_eu_probleme_reessayez_plus)
            else -> L.t(R.string.server_api_serveur_refuse_demande)
        }

        val RENAME_MISSING: String get() = L.t(R.string.server_api_votre_conclave_ne_sait_pas)
        private val EMPTY_REPLY: String get() = L.t(R.string.server_api_serveur_na_rien_renvoye)

        // Maximum instruction length: 2000 for the "libre" format, 500 otherwise.
        fun consigneMax(format: String?): Int = if (format == "libre") 2000 else 500

        /** The wording the operator reads. */
        fun sentence(text: String): String = ErrorText.shown(text)
    }
}
