/*
 * Runs the client side of device pairing: it turns a pairing code or an invitation into a minted
 * token, and asks the Conclave to revoke this device's own token. Each call builds one JSON or
 * empty POST, sends it over the direct client or the lazily built tunnel client, and maps the HTTP
 * status or exception onto a small sealed result. The companion's parse, invitationMessage and
 * httpMessage helpers hold the decoding and message rules that all three calls share. The only
 * state shared between calls is the two OkHttpClient instances; tokens are returned and never
 * stored.
 */
package systems.belvivio.app.pairing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import systems.belvivio.app.ClientVersion
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.tunnel.withTunnel

/**
 * The consumer side of the pairing channel: redeems a pairing code or an
 * invitation with the Conclave, and revokes this device's own token.
 *
 * A claim POSTs `{code | invitation, device_name, platform:"android"}` to the
 * link's claim URL and gets back a freshly minted token. The token is a result
 * handed to the caller, not something this object keeps.
 *
 * A failure collapses into a [Result.Failed] carrying a localized, user-facing
 * line. A claim is a single POST; nothing is retried.
 */
class DeviceClaimClient(
    private val client: OkHttpClient = defaultClient,
) {

    sealed class Result {
        /** A minted token plus the device record's id and scopes. */
        data class Paired(
            val token: String,
            val deviceId: String,
            val scopes: List<String>,
        ) : Result()

        /** A user-facing failure line. */
        data class Failed(val message: String) : Result()
    }

    /**
     * Redeem the code [link] carries, identifying as [deviceName]. [verifier], when
     * given, is sent as `code_verifier`. A link with a setup key is dialled through
     * the tunnel client, otherwise through [client]. Blocking; runs on the caller's
     * thread, so call it off the main thread.
     */
    fun claim(link: PairingLink, deviceName: String, verifier: String? = null): Result {
        // The verifier goes through let, so a null verifier leaves the code_verifier key out of
        // the body rather than sending a JSON null.
        val body = JsonObject().apply {
            addProperty("code", link.code)
            addProperty("device_name", deviceName)
            addProperty("platform", PLATFORM)
            verifier?.let { addProperty("code_verifier", it) }
        }
        val request = Request.Builder()
            .url(link.claimUrl)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // A link carrying a setup key goes through the tunnel client.
        val tunneled = link.setupKey != null
        // The early returns inside use are non-local returns from claim, and use still closes the
        // response on the way out.
        return try {
            (if (tunneled) tunnelClient else client).newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // TOFU: pin this host's certificate on the reply's handshake — but
                // ONLY on a 2xx that then mints a token. A non-2xx or a parse
                // failure returns before this line, so a hostile `host` can't
                // plant a pin it never earned.
                if (!response.isSuccessful) return Result.Failed(httpMessage(response.code))
                // A 2xx whose body is not a JSON object, or that has no non-blank token, still
                // counts as a failure and gets the "unreadable reply" line.
                val paired = parse(text)
                    ?: return Result.Failed(L.t(R.string.device_claim_client_reponse_conclave_illisible_reessayez))
                ConclavePins.trustOnFirstUse(link.host, response.handshake)
                paired
            }
        } catch (_: ConclavePins.PinMismatchException) {
            // A different certificate on an already-pinned host. Fail closed.
            Result.Failed("${ConclavePins.MISMATCH} ${ConclavePins.MISMATCH_HELP}")
        } catch (_: SocketTimeoutException) {
            // A direct dial that timed out gets its own line.
            Result.Failed(if (tunneled) UNREACHABLE else L.t(R.string.device_claim_client_delai_depasse_verifiez_reseau_puis))
        } catch (_: IOException) {
            // For tunneled links every transport failure, timeouts included, shows the generic
            // UNREACHABLE line. Only direct dials tell a timeout apart from other failures.
            Result.Failed(if (tunneled) UNREACHABLE else L.t(R.string.direct_mode_conclave_injoignable))
        }
    }

    /**
     * Redeem the invitation [link] carries, identifying as [deviceName]. No
     * verifier is sent. Any transport failure collapses to [UNREACHABLE].
     */
    fun claimInvitation(link: JoinLink, deviceName: String): Result {
        // The body has the same shape as in claim, but with invitation in place of code and never
        // a code_verifier.
        val body = JsonObject().apply {
            addProperty("invitation", link.invitation)
            addProperty("device_name", deviceName)
            addProperty("platform", PLATFORM)
        }
        val request = Request.Builder()
            .url(link.claimUrl)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // An invitation always goes through the tunnel client.
        return try {
            // Unlike claim, there is no direct path here, so the first invitation claim is what
            // builds tunnelClient.
            tunnelClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // TOFU on the 2xx that mints a token, mirroring claim() —
                // a non-2xx never plants a pin it never earned.
                if (!response.isSuccessful) return Result.Failed(invitationMessage(response.code, text))
                // Non-2xx bodies are decoded by invitationMessage, so the Conclave's own error
                // text can reach the user. A 2xx body still goes through the same parse as in
                // claim.
                val paired = parse(text)
                    ?: return Result.Failed(L.t(R.string.device_claim_client_reponse_conclave_illisible_reessayez))
                ConclavePins.trustOnFirstUse(link.host, response.handshake)
                paired
            }
        } catch (_: ConclavePins.PinMismatchException) {
            Result.Failed("${ConclavePins.MISMATCH} ${ConclavePins.MISMATCH_HELP}")
        } catch (_: SocketTimeoutException) {
            Result.Failed(UNREACHABLE)
        } catch (_: IOException) {
            Result.Failed(UNREACHABLE)
        }
    }

    /**
     * Revocation uses its own result type because the caller must decide whether to drop or keep
     * the local token, and Unknown tells it the token can be dropped even without a 2xx.
     */
    sealed class Revoke {
        /** 2xx — the token is gone server-side, so it is safe to drop locally. */
        object Done : Revoke()

        /** 401 — the token is already unknown to the Conclave, which is the state
         *  being asked for. Drop it locally. */
        object Unknown : Revoke()

        /** Unreachable or refused — the token must be kept. */
        data class Failed(val message: String) : Revoke()
    }

    /**
     * Revoke this device's own token on the Conclave —
     * `POST {baseUrl}/api/devices/self/revoke` with [token] as bearer. A 2xx
     * yields [Revoke.Done], a 401 [Revoke.Unknown], anything else
     * [Revoke.Failed]. A single POST over [client]; the token is never stored
     * here. Blocking; call it off the main thread.
     */
    fun revokeSelf(baseUrl: String, token: String): Revoke {
        // OkHttp rejects a POST without a body, so an empty byte array with no media type is sent
        // instead.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + REVOKE_PATH)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // isSuccessful covers 200 to 299 and is checked before 401, so only a 401
                    // becomes Unknown. A 403 or a 500 falls through to Failed.
                    response.isSuccessful -> Revoke.Done
                    response.code == 401 -> Revoke.Unknown
                    else -> Revoke.Failed(L.t(R.string.device_claim_client_revocation_refusee_par_serveur))
                }
            }
        } catch (_: ConclavePins.PinMismatchException) {
            // The pinned host now answers with a different certificate. Fail closed.
            Revoke.Failed(ConclavePins.MISMATCH)
        } catch (_: IOException) {
            // Timeouts are IOExceptions, so they land here too and keep the token.
            Revoke.Failed(L.t(R.string.device_claim_client_conclave_injoignable_rien_na_ete))
        }
    }

    companion object {
        /**
         * Sent as the platform field in both claim bodies.
         */
        const val PLATFORM = "android"

        const val REVOKE_PATH = "/api/devices/self/revoke"

        /** Generic line for a Conclave that could not be reached. */
        val UNREACHABLE: String
            get() = L.t(R.string.device_claim_client_conclave_injoignable_verifiez_connexion_)

        /**
         * Shared media type for both claim bodies.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Built once in the companion and shared by every instance that does not pass its own
         * client. The pin interceptor is added as a network interceptor, which OkHttp runs with
         * the live connection.
         */
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(ClientVersion.interceptor)
            .addNetworkInterceptor(ConclavePins.interceptor)
            .eventListener(TunnelRoute.events)
            .build()

        /** The tunnel route client, built lazily on first use. */
        private val tunnelClient: OkHttpClient by lazy {
            // Uses the same 15-second connect and 20-second read timeouts as the direct client.
            // Being lazy, it costs nothing until a tunneled claim or an invitation needs it.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .withTunnel()
                .build()
        }

        /**
         * The device's own name: its model, trimmed and capped to 64 characters,
         * or "Android" if the model is missing or blank.
         */
        fun deviceName(model: String?): String {
            // ifEmpty turns a blank model into null, so "   " and null both fall through to
            // "Android". For example, "  Pixel 7  " becomes "Pixel 7", and a 100-character model
            // keeps its first 64 characters.
            val trimmed = model?.trim().orEmpty().ifEmpty { null }
            return trimmed?.take(64) ?: "Android"
        }

        /** Tolerant and whitespace-correct: a present `token` yields a `Paired` (scopes/device_id
         * default empty/blank), a missing or blank one or an unparsable body yields `null`. */
        internal fun parse(text: String): Result.Paired? = try {
            // A body that is valid JSON but not an object, such as "[]", makes asJsonObject throw.
            // The catch below turns that into null, as it does for malformed text.
            val json = JsonParser.parseString(text).asJsonObject
            // Non-primitive tokens such as an object become empty and so yield null. A token of "
            // abc " is stored as "abc".
            val token = json.get("token")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            // Scope entries are kept only if they are primitive and non-blank after trimming:
            // ["read", " ", 5, {}] gives ["read", "5"]. deviceId is taken as given and not
            // trimmed.
            if (token.isEmpty()) null else Result.Paired(
                token = token,
                scopes = json.get("scopes")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString?.trim() }
                    ?.filter { it.isNotEmpty() } ?: emptyList(),
                deviceId = json.get("device_id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            )
        } catch (_: Exception) {
            // Any decoding failure collapses to null, which callers report as an unreadable reply
            // and never as a pairing.
            null
        }

        /**
         * The line for an invitation that could not be spent: the Conclave's own
         * `error` text for a 4xx, else a generic line for the status.
         */
        internal fun invitationMessage(code: Int, text: String): String {
            // runCatching absorbs a non-JSON body or an error field that has no string value,
            // leaving coded null.
            val coded = runCatching {
                JsonParser.parseString(text).asJsonObject.get("error")?.asString
            }.getOrNull()?.trim()
            return when {
                // A 4xx that carries its own error text shows that text, and this includes 429.
                // For example, 429 with {"error":"slow down"} returns "slow down".
                !coded.isNullOrEmpty() && code in 400..499 -> coded
                // A 4xx without usable error text, apart from 429, reads as an expired or
                // already-used invitation. So 410 with an empty body gives that line, while a bare
                // 429 or a 503 goes to httpMessage.
                code in 400..499 && code != 429 -> L.t(R.string.device_claim_client_invitation_expiree_ou_deja_utilisee)
                else -> httpMessage(code)
            }
        }

        /** A generic line for a coded HTTP response — never the body. */
        internal fun httpMessage(code: Int): String = when (code) {
            // Only a 400 is told to check the code or ask for a new one.
            400 -> L.t(R.string.device_claim_client_code_refuse_verifiez_ou_demandez)
            // Statuses meaning the code no longer exists or was already consumed share one
            // "expired or already used" line.
            401, 403, 404, 409, 410 -> L.t(R.string.device_claim_client_code_expire_ou_deja_utilise)
            // Rate limiting gets its own "try again in a minute" line. Any status not listed, such
            // as 302 or 418, falls to the generic "pairing refused" line.
            429 -> L.t(R.string.device_claim_client_trop_essais_reessayez_dans_minute)
            in 500..599 -> L.t(R.string.device_claim_client_conclave_n_pas_pu_repondre)
            else -> L.t(R.string.device_claim_client_liaison_refusee_par_conclave)
        }
    }
}
