/*
 * Turns the text of a device QR code into a Link, then sends a sealed JSON envelope to the relay
 * box that the link names. parse must succeed first, because drop uses only the link's box to
 * build its URL. Null means opposite things in the two methods: from parse it is a rejected link,
 * from drop it is a successful deposit.
 */
package systems.belvivio.app.compte

import com.google.gson.JsonObject
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Le transfert vers un autre appareil : lecture du lien du QR
 * (`conclave://device?r=<boîte>&k=<clé>&m=<machine>`) et dépôt de
 * l'enveloppe scellée dans la boîte du relais.
 */
object Handover {
    /**
     * One client is shared by every drop. Connecting is capped at 15 s and reading at 20 s, so a
     * stalled relay ends in the error message instead of waiting indefinitely.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Link(val box: String, val key: String, val machine: String)

    /** `conclave://device?r=<b64url>&k=<b64url>&m=<nom>` — strictement. */
    fun parse(raw: String?): Link? {
        // A null input becomes an empty string and fails here. Only the exact prefix is accepted,
        // and everything after '?' is captured as the query.
        val m = Regex("^conclave://device\\?(.*)$").find(raw?.trim().orEmpty()) ?: return null
        val p = mutableMapOf<String, String>()
        for (pair in m.groupValues[1].split("&")) {
            val kv = pair.split("=", limit = 2)
            // A pair without '=' rejects the whole link, so "r=abc&k" gives null.
            if (kv.size != 2) return null
            val value = runCatching { URLDecoder.decode(kv[1], "UTF-8") }.getOrNull() ?: return null
            // A repeated key is rejected as well: "r=a&r=b" gives null.
            if (p.put(kv[0], value) != null) return null
        }
        // Any key other than r, k or m rejects the link.
        if (!p.keys.all { it in setOf("r", "k", "m") }) return null
        // The box must be 22 to 43 base64url characters. The key below must be exactly 43.
        val box = p["r"]?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{22,43}$")) } ?: return null
        val key = p["k"]?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{43}$")) } ?: return null
        // nettoyé et borné, après décodage
        val machine = (p["m"] ?: "").filter { !it.isISOControl() }.trim().take(60)
        // If m is missing, or empty after cleaning, the name falls back to "Mac".
        return Link(box, key, machine.ifEmpty { "Mac" })
    }

    /** PUT dans la boîte du QR ; null = déposé, sinon message lisible. */
    fun drop(link: Link, sealed: JsonObject, base: String = "https://relay.vendor.example"): String? {
        return try {
            val request = Request.Builder()
                .url("$base/api/handover/${link.box}")
                .put(sealed.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use {
                when (it.code) {
                    // Only 201 counts as deposited, and 409 means the box was already used. Any
                    // other status, and any exception, give the unreachable message.
                    201 -> null
                    409 -> L.t(R.string.handover_qr_deja_servi)
                    else -> L.t(R.string.handover_relais_injoignable)
                }
            }
        } catch (e: Throwable) {
            L.t(R.string.handover_relais_injoignable)
        }
    }
}
