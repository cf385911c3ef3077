/*
 * Wraps the instance's REST API in blocking calls that each return a small result object instead
 * of throwing. Every public method goes through request, which checks the address and token, picks
 * the timeouts and replays the same built request in a loop. Each pass runs once, which sorts the
 * reply into a maintenance answer, a dropped connection or a final Fetch. Maintenance answers are
 * waited out inside the announced window, and drops are replayed when ConclaveRetry returns a
 * delay. Reach, ConclaveMaintenance and LexiconToasts are told about each reply along the way.
 */
package systems.belvivio.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.notes.LexiconToasts
import systems.belvivio.app.ui.ErrorText
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Authenticated access to the instance's REST API ([/api/conclave], [/api/audio]) with a
 * bearer token. Every call blocks on the caller's thread -- never call it from the UI
 * thread.
 *
 * Covers the account and administration, the linked devices and the cloud calls
 * (merging, images, binary uploads and downloads).
 */
class ServerApi(
    private val baseUrl: String,
    private val token: String,
    private val client: OkHttpClient
) {

    /** The outcome of one server reply: the response body on success, an error message
     *  to present otherwise. */
    private class Fetch(
        val body: String? = null,
        val error: String? = null,
        val bytes: ByteArray? = null,
        val type: String? = null,
        /** HTTP status of the reply, 0 when no reply came back (network failure). */
        val code: Int = 0,
        /** Raw body of a failed reply, when there was one. */
        val errorBody: String? = null
    )

    /** One attempt of a request: a definitive [fetch], or a Conclave [maintenance],
     *  or a [dropped] connection ([dropped] carries the IOException from the CALL). */
    private class Attempt(
        val fetch: Fetch? = null,
        val maintenance: ConclaveRetry.Maintenance? = null,
        val dropped: IOException? = null
    )

    /**
     * The connected account: read from the instance's [GET /api/conclave/account] and
     * parsed by [HubJson.parseAccount]. [body] is the raw reply when the parsing
     * succeeded, null otherwise. Call off the main thread.
     */
    data class AccountResult(
        val account: Account? = null,
        val error: String? = null,
        val rate: Boolean = false,
        val body: String? = null
    )

    fun fetchAccount(): AccountResult {
        val fetch = get("/api/conclave/account", "account")
        val error = fetch.error
        if (error != null) {
            // Only an HTTP 404 sets rate; network failures (code 0) and other statuses leave it
            // false.
            return AccountResult(null, error, rate = fetch.code == 404)
        }
        /**
         * A missing body is parsed as an empty string, and any exception from the parser becomes
         * the unreadable-reply message. The raw body is kept only when parsing succeeds.
         */
        return runCatching { AccountResult(HubJson.parseAccount(fetch.body ?: ""), null, body = fetch.body) }
            .getOrElse { AccountResult(null, L.t(R.string.server_api_reponse_compte_illisible)) }
    }

    /** Unlinks one linked device: [DELETE /api/conclave/devices/{id}]. Returns null on
     *  success, or the message to present. Call off the main thread. */
    fun unlinkDevice(id: String): String? =
        request("DELETE", "/api/conclave/devices/${URLEncoder.encode(id, "UTF-8")}").error

    /** Renames a linked device: [PATCH /api/conclave/devices/{id}] with {{ nickname }}
     *  (trimmed, at most 40 characters). Returns null on success, {{ RENAME_MISSING }}
     *  when the instance answers 404, or the message to present otherwise. Call off the
     *  main thread. */
    fun renameDevice(id: String, nickname: String): String? {
        // The name is trimmed before it is cut, so "  Kitchen tablet  " is sent as "Kitchen
        // tablet". A longer name keeps only its first 40 characters.
        val body = JsonObject().apply { addProperty("nickname", nickname.trim().take(40)) }
        val fetch = request("PATCH", "/api/conclave/devices/${URLEncoder.encode(id, "UTF-8")}", body.toString())
        return when {
            // The 404 test comes before the error test, so a 404 returns the mark rather than the
            // failure text built by failure.
            fetch.code == 404 -> RENAME_MISSING
            // A 2xx reply with a blank body comes back from once as EMPTY_REPLY. That text is
            // compared as a string and counted as success.
            fetch.error == EMPTY_REPLY -> null   // success carries no body
            else -> fetch.error
        }
    }

    /**
     * The administration: read from the instance's [GET /api/conclave/admin?days=N] and
     * parsed by [HubJson.parseAdmin]. [notConfigured] is set when the instance answers
     * 404 or 403. Call off the main thread.
     */
    data class AdminResult(val admin: AdminCard? = null, val error: String? = null, val notConfigured: Boolean = false)

    fun fetchAdmin(days: Int): AdminResult {
        /**
         * days goes into the query string exactly as given, without encoding or range checks.
         */
        val fetch = get("/api/conclave/admin?days=$days", "admin")
        val error = fetch.error
        if (error != null) {
            // Only 403 and 404 mark the administration as not configured. Every other failure,
            // including a network one with code 0, only carries the error.
            return AdminResult(null, error, notConfigured = fetch.code == 404 || fetch.code == 403)
        }
        return runCatching { AdminResult(HubJson.parseAdmin(fetch.body ?: ""), null) }
            .getOrElse { AdminResult(null, L.t(R.string.server_api_reponse_administration_illisible)) }
    }

    /**
     * GENERIC authenticated call: same plumbing as the other calls (URL and token, error
     * messages, timeouts), but returns the RAW reply instead of parsing it. [body] is null
     * on failure, with [error] set. An HTTP error reply carries the message built by
     * [failure], and its raw body in [errorBody]. Call off the main thread.
     */
    class Raw(val body: String?, val error: String?, val code: Int = 0, val errorBody: String? = null)
    /** GENERIC binary call: returns the reply bytes without text decoding. Errors stay
     *  text via [body]/[error]. Call off the main thread; [longS] for large downloads. */
    class Bytes(val bytes: ByteArray?, val type: String?, val body: String?, val error: String?, val code: Int = 0)
    fun bytes(path: String, longS: Long = 0): Bytes {
        /**
         * slow asks for the 60 s / 65 s timeouts. When longS is above zero it takes precedence in
         * request, and the call ceiling is lifted.
         */
        val fetch = request("GET", path, slow = true, longS = longS)
        return Bytes(fetch.bytes, fetch.type, fetch.body, fetch.error, fetch.code)
    }

    fun call(method: String, path: String, json: String? = null): Raw {
        // When json is non-null it is sent as an application/json body; when it is null the
        // request has no body.
        val fetch = request(method, path, json)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    /**
     * On-Conclave merge: POST /api/audio/merge with the {ids}, with a 900 s read timeout.
     * Call off the main thread.
     */
    fun mergeOnConclave(ids: List<String>): Raw {
        // Builds {"ids":[...]} with the ids in list order; an empty list sends {"ids":[]}.
        val body = JsonObject().apply {
            add("ids", JsonArray().apply { ids.forEach { add(it) } })
        }
        // longS = 900 sets a 900 s read timeout and removes the overall call timeout, so only gaps
        // between received bytes are bounded.
        val fetch = request("POST", "/api/audio/merge", body.toString(), longS = 900)
        // Unlike undoMerge and call, this result does not pass on errorBody.
        return Raw(fetch.body, fetch.error, fetch.code)
    }

    /** Undoes a merge: POST /api/audio/merge/undo ({id}). Call off the main thread. */
    fun undoMerge(id: String): Raw {
        val body = JsonObject().apply { addProperty("id", id) }
        // A 120 s read timeout with no call ceiling, through the same longS path as the merge.
        val fetch = request("POST", "/api/audio/merge/undo", body.toString(), longS = 120)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    /**
     * Downloads an image: the reply bytes when the reply is an image, null otherwise.
     * Call off the main thread.
     */
    fun image(path: String): ByteArray? {
        val fetch = request("GET", path)
        if (fetch.error != null) return null
        // Bytes exist only for successful non-JSON replies. A JSON reply, or one with a
        // Content-Type outside image/, gives null, as does any error.
        return fetch.bytes?.takeIf { (fetch.type ?: "").startsWith("image/") }
    }

    /**
     * Binary deposit: sends [bytes] to [path] with [method] as a binary body
     * ([Content-Type] = [type]), NOT the JSON [call] path. Call off the main thread.
     */
    fun upload(path: String, bytes: ByteArray, type: String, method: String = "POST", longS: Long = 0): Raw {
        // A raw body wins over json when the request is built, so the bytes go out as given, with
        // the caller's media type.
        val fetch = request(method, path, raw = bytes.toRequestBody(type.toMediaType()), longS = longS)
        return Raw(fetch.body, fetch.error, fetch.code, fetch.errorBody)
    }

    private fun get(path: String, label: String): Fetch = request("GET", path)

    private fun request(
        method: String,
        path: String,
        json: String? = null,
        slow: Boolean = false,
        raw: RequestBody? = null,
        longS: Long = 0
    ): Fetch {
        val base = baseUrl.trim().trimEnd('/')
        // With no address, or below with no token, no network call is made and the same not-linked
        // message is returned.
        if (base.isEmpty()) return Fetch(null,
            L.t(R.string.server_api_telephone_non_lie_lier_dans)
        )
        val tkn = token.trim()
        if (tkn.isEmpty()) return Fetch(null,
            L.t(R.string.server_api_telephone_non_lie_lier_dans)
        )
        // Null for a malformed result or a scheme other than http or https, which returns the
        // invalid-address message.
        val url = (base + path).toHttpUrlOrNull()
            ?: return Fetch(null, L.t(R.string.server_api_adresse_invalide_par_exemple))

        // Builds the authenticated request, with its body if any.
        fun attempt(): Request {
            // Every attempt carries the bearer token, accepts JSON or PDF and sends the device
            // locale.
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $tkn")
                .header("Accept", "application/json, application/pdf")
                .header("Accept-Language", acceptLanguage())
            // Body precedence is raw, then json, then none.
            if (raw != null) builder.method(method, raw)
            else if (json != null) builder.method(method, json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            else builder.method(method, null)
            return builder.build()
        }

        // [longS] sets the read timeout and lifts the call ceiling; [slow] gets a 60 s
        // read and 65 s call timeout; otherwise the client's own timeouts apply.
        val call = when {
            // newBuilder derives a client from the shared one with only the timeouts changed.
            longS > 0 -> client.newBuilder()
                .readTimeout(longS, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
                .build()
            slow -> client.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(65, TimeUnit.SECONDS)
                .build()
            else -> client
        }

        // Maintenance: a 503 with the maintenance body -- wait and replay within the
        // announced window, else refuse like a network failure.
        val req = attempt()
        // The maintenance window is timed from the first attempt and is never reset between
        // replays, so repeated 503s cannot stretch the wait beyond it.
        val maintenanceStarted = System.currentTimeMillis()
        // Dropped links: [ConclaveRetry.dropDelayMs] decides, by method and kind of drop,
        // whether and when the same request is replayed.
        var drops = 0
        while (true) {
            // The same built Request is run on every pass; only the timing between passes changes.
            val attempt = once(call, req)
            val m = attempt.maintenance
            if (m != null) {
                ConclaveMaintenance.seen(m)
                val delay = ConclaveRetry.maintenanceDelayMs(m, System.currentTimeMillis() - maintenanceStarted)
                // Replay only when ConclaveRetry still grants a delay and the sleep was not
                // interrupted.
                if (delay != null && pause(delay)) continue
                // Once the window is spent, the outcome is recorded as a refusal with code 0, like
                // a network failure. The maintenance state is cleared before the message is
                // returned.
                val cause = Reach.observe(Reach.Failure.REFUSED, 0)!!
                ConclaveMaintenance.clear()
                return Fetch(null, Reach.line(cause))
            }
            // No drop means a final answer, success or HTTP error, which is returned as is.
            val io = attempt.dropped ?: return attempt.fetch!!
            // The drop count so far is passed in, so the delay can depend on how many replays
            // already happened. A null delay stops the loop.
            val delay = ConclaveRetry.dropDelayMs(method, ConclaveRetry.dropOf(io), drops)
            if (delay == null || !pause(delay)) {
                return Fetch(null, Reach.line(Reach.observe(io)))
            }
            // Counted only after a replay has been granted and the pause has completed.
            drops++
        }
    }

    /**
     * Returns false when interrupted and restores the interrupt flag, so request stops replaying
     * and returns the failure.
     */
    private fun pause(ms: Long): Boolean = try {
        sleeper(ms); true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt(); false
    }

    private fun once(http: OkHttpClient, call: Request): Attempt = try {
        http.newCall(call).execute().use { resp ->
            if (resp.code == 503) {
                // peekBody reads up to 64 KiB without consuming the body, so an ordinary 503 can
                // still be read in full below.
                val body = resp.peekBody(65536).string()
                // Null means an ordinary 503, which falls through and is handled like any other
                // HTTP error.
                ConclaveRetry.maintenance(resp.code, body, resp.header("Retry-After"))?.let { m ->
                    ConclaveMaintenance.seen(m)
                    Reach.observe(null, resp.code)
                    return@use Attempt(maintenance = m)
                }
            }
            // Any reply that is not maintenance ends the maintenance state before it is processed.
            ConclaveMaintenance.clear()
            Reach.observe(null, resp.code)
            val type = resp.header("Content-Type") ?: ""
            // Bytes are kept only for a successful reply whose Content-Type is present and does
            // not contain "json". "image/png" keeps bytes, while "application/json; charset=utf-8"
            // or a missing header are read as text.
            if (resp.isSuccessful && !type.contains("json") && type.isNotBlank()) {
                // A binary reply: keep the raw bytes.
                Attempt(fetch = Fetch(null, null, bytes = resp.body?.bytes(), type = type, code = resp.code))
            } else {
                // A null body is read as "", so the checks below see text, never null.
                val body = resp.body?.string().orEmpty()
                val fetch = when {
                    resp.isSuccessful -> when {
                        // A blank 2xx reply becomes EMPTY_REPLY, the error text renameDevice
                        // treats as success.
                        body.isBlank() -> Fetch(null, L.t(R.string.server_api_serveur_na_rien_renvoye), code = resp.code)
                        else -> run { LexiconToasts.observe(body); Fetch(body = body, error = null, code = resp.code) }
                    }
                    else -> Fetch(null, failure(resp.code, body), code = resp.code, errorBody = body)
                }
                Attempt(fetch = fetch)
            }
        }
    } catch (e: IOException) {
        // Replayable by [request], which sets the reach diagnostic only once the failure
        // is definitive.
        Attempt(dropped = e)
    } catch (e: Exception) {
        // Only IOException is replayed. Any other exception becomes a final error at once, with
        // code 0.
        Attempt(fetch = Fetch(null, ErrorText.exception(e)))
    }

    /**
     * One access record: when it happened ([at], may be null), [who], [via], [scope],
     * [what], and the [mode] (may be null).
     */
    data class Access(val at: String?, val who: String, val via: String, val scope: String, val what: String, val mode: String?)

    /**
     * Shared by every instance: the pause function, the rename mark and the helpers for headers
     * and error text.
     */
    companion object {
        /** Replaceable pause between replays; sleeps by default. */
        @Volatile
        private var sleeper: (Long) -> Unit = { Thread.sleep(it) }

        /** Mark returned by [renameDevice] when the instance answers 404, so the caller
         *  can show a dedicated message. */
        val RENAME_MISSING = "conclave:rename-missing"

        /** The error carried by a successful reply without a body. */
        val EMPTY_REPLY: String
            get() = L.t(R.string.server_api_serveur_na_rien_renvoye)

        /** The [Accept-Language] header value: the device's default locale. */
        fun acceptLanguage(): String = Locale.getDefault().toLanguageTag()

        /** The instance's reported failure ({@code {error:…}}) when its JSON body carries
         *  one, else the generic code message. */
        fun failure(code: Int, body: String?): String =
            runCatching { com.google.gson.JsonParser.parseString(body ?: "") }.getOrNull().let {
                // Uses the instance's own message only when the body is a JSON object whose error
                // field is a primitive. For a 400 with {"error":"unknown id"} the result is
                // "unknown id"; non-JSON or {"error":{...}} falls back to the status message.
                if (it != null && it.isJsonObject && it.asJsonObject.has("error") &&
                    it.asJsonObject["error"].isJsonPrimitive
                ) {
                    // A numeric or boolean primitive is turned into its text, so {"error":42}
                    // gives "42".
                    it.asJsonObject["error"].asString
                } else {
                    ErrorText.httpStatus(code)
                }
            }
    }
}
