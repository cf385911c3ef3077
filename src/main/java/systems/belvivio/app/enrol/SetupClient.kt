/*
 * Runs the setup exchanges: check posts an activation code to the portal through an OkHttp client,
 * while pair, status and handoff talk to the box through LocalHttp. pair must end in SENT first,
 * because only then does SetupStore receive the address and session key that status and handoff
 * read back; without them both return null at once. Those two calls authenticate with an X-Pair
 * header made from that key by SetupPairCrypto. handoff also reads the last status that status
 * saved and passes whether its state is READY into the outcome it acts on.
 */
package systems.belvivio.app.enrol

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests made during setup: one to the portal, the rest to the box over [LocalHttp].
 */
object SetupClient {
    /** The portal's activation check. */
    const val PORTAL_CHECK_URL = "https://api.portal.example/box/v1/activation/check"

    /** Where the check goes: the portal, unless a setting points it elsewhere (a stand-in). */
    @Volatile var portalCheckUrl: String = PORTAL_CHECK_URL

    // The portal's client only; a request to the box is built by hand in [LocalHttp].
    private val portal: OkHttpClient by lazy {
        // Built on first use; connect is capped at 8 s and the whole call, including reading the
        // body, at 15 s.
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // ---- portal --------------------------------------------------------------

    /**
     * Asks the portal about [code]. Any failure to get an answer is
     * [AdminSetup.CheckOutcome.Unreachable].
     */
    fun check(code: String): AdminSetup.CheckOutcome = try {
        val req = Request.Builder()
            .url(portalCheckUrl)
            .post(AdminSetup.checkBody(code).toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response; the code and the body text, null when there is no body, are
        // judged by AdminSetup.checkOutcome.
        portal.newCall(req).execute().use { resp ->
            AdminSetup.checkOutcome(resp.code, resp.body?.string())
        }
    } catch (_: Throwable) {
        // Catching Throwable folds connection errors and timeouts alike into Unreachable.
        AdminSetup.CheckOutcome.Unreachable
    }

    // ---- box (calls a QR reached) ---------------------------------------------

    class Paired(
        val outcome: AdminSetup.SendOutcome,
        val serialTail: String? = null,
    )

    /**
     * The whole handshake.
     *
     * Two calls. The hello check runs before the code goes anywhere, so a wrong address,
     * or a box that doesn't answer as the QR says, stops there. Only then is the code sent.
     */
    fun pair(context: Context, qr: AdminSetup.PairQr, code: String): Paired {
        val hello = LocalHttp.call(qr, "GET", "/pair/hello")
        /**
         * Code 0 means nothing usable came back, so it is kept apart from a box that answered but
         * wrongly.
         */
        if (hello.code == 0) return Paired(AdminSetup.SendOutcome.UNREACHABLE)
        if (hello.code != 200 || !AdminSetup.helloMatches(hello.body, qr)) {
            return Paired(AdminSetup.SendOutcome.REFUSED)
        }
        val serial = AdminSetup.serialTail(hello.body)

        /**
         * work carries both the request body and the session key; the key is kept only if the send
         * succeeds.
         */
        val work = AdminSetup.codeHandOver(qr, code)
        val send = LocalHttp.call(qr, "POST", "/pair/code", json = work.body)
        val outcome = AdminSetup.sendOutcome(send.code)
        if (outcome == AdminSetup.SendOutcome.SENT) {
            // Saving only on SENT means a refused or lost send leaves no session key, so later
            // status and handoff calls return null.
            SetupStore.paired(context, qr, work.sessionKey, serial)
        }
        return Paired(outcome, serial)
    }

    /**
     * One reading of the box's status, saved when it parses. Null when not paired, when
     * the box does not answer 200, or when the reply does not parse.
     */
    fun status(context: Context): AdminSetup.Status? {
        val pair = SetupStore.address(context) ?: return null
        val key = SetupStore.sessionKey(context) ?: return null
        val reply = LocalHttp.call(pair.first, pair.second, "GET", "/pair/status",
            headers = mapOf("X-Pair" to SetupPairCrypto.header(key)))
        if (reply.code != 200) return null
        val status = AdminSetup.parseStatus(reply.body) ?: return null
        // The raw body text is stored, not the parsed Status.
        SetupStore.saveStatus(context, reply.body!!)
        return status
    }

    /**
     * The box's credentials: the stored ones if already collected, otherwise asked of the
     * box and opened with the session key.
     */
    fun handoff(context: Context): AdminSetup.Handoff? {
        // Already collected: no need to ask the box again.
        SetupStore.handoff(context)?.let { return it }
        val pair = SetupStore.address(context) ?: return null
        val key = SetupStore.sessionKey(context) ?: return null
        val reply = LocalHttp.call(pair.first, pair.second, "GET", "/pair/handoff",
            headers = mapOf("X-Pair" to SetupPairCrypto.header(key)))
        // The box field is read before the code is checked, but it is only opened for a 200 reply.
        val box = AdminSetup.obj(reply.body)?.get("box")?.takeIf { it.isJsonObject }?.asJsonObject
        val opened = if (reply.code == 200) AdminSetup.parseHandoff(SetupPairCrypto.open(key, box)) else null
        // The outcome weighs the reply code, whether opening succeeded, and whether the last saved
        // status was READY.
        when (AdminSetup.handoffOutcome(reply.code, opened != null, SetupStore.saved(context).status?.state == AdminSetup.PairState.READY)) {
            AdminSetup.HandoffOutcome.GOT -> SetupStore.saveHandoff(context, opened!!)
            AdminSetup.HandoffOutcome.GONE -> SetupStore.handoffGone(context)
            // NOT_YET stores nothing, so the next call asks the box again.
            AdminSetup.HandoffOutcome.NOT_YET -> Unit
        }
        return opened
    }
}
