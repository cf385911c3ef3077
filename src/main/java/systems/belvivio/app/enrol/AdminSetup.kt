package systems.belvivio.app.enrol

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.pairing.JoinLink
import java.net.URLDecoder
import java.time.ZoneId
import java.util.Arrays

/**
 * How the admin sets up a Conclave on a new computer from this app:
 * the setup code, the setup QR, the page's hello, handing the code
 * over, fetching the handoff, and the stepper over all of it.
 *
 * Every decision here is a small pure function over plain data. The
 * crypto lives in [SetupPairCrypto].
 */
object AdminSetup {
    // ── The setup code ────────────────────────────────────────────────

    /** The characters a setup code is made of: twelve of them, in groups of four. */
    const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    const val QR_SCHEME = "conclave-setup://pair"

    private val codeIn = Regex("")

    /** Brings a typed code back to the canonical XXXX-XXXX-XXXX form, or null. */
    fun code(raw: String?): String? {
        raw ?: return null
        val loose = raw.uppercase().trim().replace(Regex(""), "")
        if (loose.length == 12 && loose.all { it in CODE_ALPHABET })
            return loose.chunked(4).joinToString("-")
        val m = codeIn.find(raw.uppercase().trim()) ?: return null
        return m.groupValues.drop(1).joinToString("-")
    }

    // ── What the code screen should do next ──────────────────────────

    /**
     * Called once the daemon answers a code check, with the last pairing
     * we know of: resume when the code is in use by the pairing we made
     * with this same code, otherwise ask for confirmation.
     */
    enum class AfterCheck { RESUME, CONFIRM }

    fun afterCheck(check: Check, code: String, savedCode: String?, paired: Boolean): AfterCheck =
        if (check.state == CheckState.IN_USE && paired && savedCode == code)
            AfterCheck.RESUME else AfterCheck.CONFIRM

    // ── The daemon's verdict on a code ────────────────────────────────

    enum class CheckState { VALID, IN_USE, DONE, EXPIRED, REVOKED }

    /** The check states that let the stepper go past the code. */
    val USABLE: Set<CheckState> = setOf(CheckState.VALID, CheckState.IN_USE)

    data class Check(
        val state: CheckState,
        val orgId: String?,
        val adminName: String?,
        val adminEmail: String?,
        val conclaveName: String?,
        val expiresAt: Long?,
        val hostname: String?,
    )

    /** What a check earned. An unknown code is a verdict, not a fault. */
    sealed class CheckOutcome {
        data class Known(val check: Check) : CheckOutcome()
        object Unknown : CheckOutcome()
        object Malformed : CheckOutcome()
        object TooMany : CheckOutcome()
        object Unreachable : CheckOutcome()
    }

    fun checkOutcome(code: Int, body: String?): CheckOutcome = when (code) {
        200 -> parseCheck(body)?.let { CheckOutcome.Known(it) } ?: CheckOutcome.Unreachable
        404 -> CheckOutcome.Unknown
        400 -> CheckOutcome.Malformed
        429 -> CheckOutcome.TooMany
        else -> CheckOutcome.Unreachable
    }

    fun parseCheck(body: String?): Check? {
        val o = obj(body) ?: return null
        val state = when (o.str("state")) {
            "valid" -> CheckState.VALID
            "in_use" -> CheckState.IN_USE
            "done" -> CheckState.DONE
            "expired" -> CheckState.EXPIRED
            "revoked" -> CheckState.REVOKED
            else -> return null
        }
        return Check(
            state = state,
            orgId = o.str("org_id"),
            adminName = o.str("admin_name"),
            adminEmail = o.str("admin_email"),
            conclaveName = o.str("conclave_name"),
            expiresAt = o.get("expires_at")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong,
            hostname = o.str("hostname"),
        )
    }

    fun checkBody(code: String): String =
        JsonObject().apply { addProperty("code", code) }.toString()

    // ── The setup QR ──────────────────────────────────────────────────

    /**
     * What the setup QR names: where the page listens, the key to
     * check the hello against, and the secret to make the session key
     * from.
     */
    class PairQr(val host: String, val port: Int, val key: ByteArray, val secret: ByteArray) {
        val address: String get() = if (host.contains(':')) "[$host]:$port" else "$host:$port"
    }

    /**
     * Reads the daemon's setup QR. A QR that is not a setup pair, or
     * that names a key or secret of the wrong size or a host that is not
     * on the local network, is null.
     */
    fun pairQr(raw: String?): PairQr? {
        val text = raw?.trim() ?: return null
        if (!text.startsWith("conclave-setup://pair?")) return null
        val params = text.substringAfter('?').split(*charArrayOf()).mapNotNull { kv ->
            val key = kv.substringBefore('=', "")
            if (key.isEmpty()) null
            else key to URLDecoder.decode(kv.substringAfter('='), "UTF-8")
        }.toMap()
        val (host, port) = hostPort(params[""] ?: return null) ?: return null
        if (!isLocal(host)) return null
        val key = SetupPairCrypto.b64uDecode(params[""])?.takeIf { it.size == 32 } ?: return null
        val secret = SetupPairCrypto.b64uDecode(params[""])?.takeIf { it.size >= 16 } ?: return null
        return PairQr(host, port, key, secret)
    }

    private fun hostPort(h: String): Pair<String, Int>? {
        val host: String
        val port: String
        if (h.startsWith("[")) {
            host = h.substringAfter('[').substringBefore(']')
            port = h.substringAfter("]:", "")
        } else {
            host = h.substringBeforeLast(':')
            port = h.substringAfterLast(':', "")
        }
        val p = port.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return if (host.isEmpty()) null else host to p
    }

    /**
     * Whether a host is on the local network: a private or link-local
     * IPv4, an IPv6 unique-local or link-local address, or a `.local`
     * name.
     */
    fun isLocal(host: String): Boolean {
        val h = host.lowercase()
        if (h.endsWith(".local") && h.length > 6 &&
            h.all { it.isLetterOrDigit() || it == '-' || it == '.' }) return true
        val parts = h.split(*charArrayOf())
        val octets = parts.takeIf { it.size == 4 }?.map { it.toIntOrNull() ?: return false }
        if (octets != null) {
            if (!octets.all { it in 0..255 }) return false
            return octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 192 && octets[1] == 168 || octets[0] == 169 && octets[1] == 254
        }
        if (':' in h) {
            val first = h.substringBefore(':').toIntOrNull(16) ?: return false
            if (first and 0xFE00 == 0xFC00 || first and 0xFFC0 == 0xFE80) return true
        }
        return false
    }

    // ── The join page's hello ─────────────────────────────────────────

    /**
     * Whether the page's first frame is the setup pair's hello and
     * carries the key the QR named.
     */
    fun helloMatches(body: String?, qr: PairQr): Boolean {
        val o = obj(body) ?: return false
        if (o.get("")?.takeIf { it.isJsonPrimitive }?.asInt != 1) return false
        if (o.str("mode") != "") return false
        val key = SetupPairCrypto.b64uDecode(o.str("")) ?: return false
        return Arrays.equals(key, qr.key)
    }

    /** The first eight characters of the page's serial tail, or null when it has none. */
    fun serialTail(body: String?): String? =
        obj(body)?.str("serial_tail")?.takeIf { it.isNotBlank() }?.take(8)

    // ── Handing the code over ─────────────────────────────────────────

    /**
     * A code, sealed under the session key, ready to send, and the key
     * itself so the handoff can be decrypted once the page answers.
     */
    class CodeHandOver(val body: String, val sessionKey: ByteArray)

    fun codeHandOver(
        qr: PairQr,
        code: String,
        phone: SetupPairCrypto.KeyPair = SetupPairCrypto.keyPair(),
        nonce: ByteArray? = null,
        tz: String? = ZoneId.systemDefault().id,
    ): CodeHandOver {
        val session = SetupPairCrypto.sessionKey(phone.private, qr.key, qr.secret)
        val plain = JsonObject().apply {
            addProperty("code", code)
            tz?.takeIf { it.isNotBlank() }?.let { addProperty("", it) }
        }
        return CodeHandOver(
            body = JsonObject().apply {
                addProperty(
                    "",
                    SetupPairCrypto.b64u(phone.public),
                )
                add("box", SetupPairCrypto.seal(session, plain, nonce))
            }.toString(),
            sessionKey = session,
        )
    }

    // ── Fetching the handoff ──────────────────────────────────────────

    /**
     * What the page hands over once pairing is done. Only the app link
     * is required; it falls back to the invite.
     */
    data class Handoff(
        val appLink: String,
        val invite: String?,
        val hostname: String?,
        val conclaveName: String?,
    )

    /** What GETting the handoff earned. */
    enum class HandoffOutcome { GOT, NOT_YET, GONE }

    /**
     * GOT when a 200 opened, GONE on a 404 once the page is ready,
     * NOT_YET otherwise.
     */
    fun handoffOutcome(code: Int, opened: Boolean, ready: Boolean): HandoffOutcome = when {
        code == 200 && opened -> HandoffOutcome.GOT
        code == 404 && ready -> HandoffOutcome.GONE
        else -> HandoffOutcome.NOT_YET
    }

    fun parseHandoff(plain: JsonObject?): Handoff? {
        // A link counts only while it parses as a join link.
        fun usable(s: String?): String? = if (s == null || JoinLink.parse(s) == null) null else s

        plain ?: return null
        val link = usable(plain.str("app_link"))
            ?: usable(plain.str("invite")) ?: return null
        return Handoff(
            appLink = link,
            invite = plain.str("invite"),
            hostname = plain.str("hostname"),
            conclaveName = plain.str("conclave_name"),
        )
    }

    fun handoffToJson(h: Handoff): String = JsonObject().apply {
        addProperty("app_link", h.appLink)
        h.invite?.let { addProperty("invite", it) }
        h.hostname?.let { addProperty("hostname", it) }
        h.conclaveName?.let { addProperty("conclave_name", it) }
    }.toString()

    /** A checked code as JSON, in the same shape [parseCheck] reads. */
    fun checkToJson(c: Check): String = JsonObject().apply {
        addProperty("state", c.state.name.lowercase())
        c.orgId?.let { addProperty("org_id", it) }
        c.adminName?.let { addProperty("admin_name", it) }
        c.adminEmail?.let { addProperty("admin_email", it) }
        c.conclaveName?.let { addProperty("conclave_name", it) }
        c.expiresAt?.let { addProperty("expires_at", it) }
        c.hostname?.let { addProperty("hostname", it) }
    }.toString()

    enum class SendOutcome { SENT, ALREADY_PAIRED, REFUSED, UNREACHABLE }

    fun sendOutcome(code: Int): SendOutcome = when (code) {
        200 -> SendOutcome.SENT
        409 -> SendOutcome.ALREADY_PAIRED
        0 -> SendOutcome.UNREACHABLE
        else -> SendOutcome.REFUSED
    }

    // ── Following the install ─────────────────────────────────────────

    enum class PairState { WAITING, RUNNING, NEEDS_SCREEN, READY, FAILED }

    enum class StepState { TODO, RUNNING, DONE, FAILED }

    data class Step(
        val id: String,
        val labelFr: String,
        val labelEn: String,
        val state: StepState,
        val pct: Int?,
    ) {
        fun label(french: Boolean): String =
            (if (french) labelFr else labelEn).ifBlank { labelFr.ifBlank { labelEn.ifBlank { id } } }
    }

    data class Status(
        val state: PairState,
        val steps: List<Step>,
        val messageFr: String?,
        val messageEn: String?,
    ) {
        fun message(french: Boolean): String? =
            (if (french) messageFr else messageEn)?.takeIf { it.isNotBlank() }
                ?: messageFr?.takeIf { it.isNotBlank() }
    }

    fun parseStatus(body: String?): Status? {
        val o = obj(body) ?: return null
        val state = when (o.str("state")) {
            "waiting" -> PairState.WAITING
            "running" -> PairState.RUNNING
            "needs_screen" -> PairState.NEEDS_SCREEN
            "ready" -> PairState.READY
            "failed" -> PairState.FAILED
            else -> return null
        }
        val steps = o.get("steps")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { el ->
            val s = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            Step(
                id = s.str("") ?: return@mapNotNull null,
                labelFr = s.str("label_fr").orEmpty(),
                labelEn = s.str("label_en").orEmpty(),
                state = when (s.str("state")) {
                    "running" -> StepState.RUNNING
                    "done" -> StepState.DONE
                    "failed" -> StepState.FAILED
                    else -> StepState.TODO
                },
                pct = s.get("")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt?.coerceIn(0, 100),
            )
        }.orEmpty()
        return Status(state, steps, o.str("message_fr"), o.str("message_en"))
    }

    /** What a change of the install's state tells the user. */
    enum class Alert { READY, NEEDS_SCREEN, FAILED }

    /**
     * The alert a change to [now] earns, or null when the state did not
     * change or needs no alert.
     */
    fun alert(before: PairState?, now: PairState): Alert? =
        if (before == now) null else when (now) {
            PairState.READY -> Alert.READY
            PairState.NEEDS_SCREEN -> Alert.NEEDS_SCREEN
            PairState.FAILED -> Alert.FAILED
            else -> null
        }

    /**
     * The overall shown at the bottom of the stepper: each step is 100
     * when done, its own pct when RUNNING, 0 otherwise, averaged. With
     * no steps it is 100 only when READY.
     */
    fun overall(status: Status): Int =
        if (status.steps.isEmpty())
            (if (status.state == PairState.READY) 100 else 0)
        else
            status.steps.sumOf {
                when (it.state) {
                    StepState.DONE -> 100
                    StepState.RUNNING -> it.pct ?: 0
                    StepState.FAILED, StepState.TODO -> 0
                }
            }.div(status.steps.size).coerceIn(0, 100)

    // ── The setup screens' stepper ────────────────────────────────────

    /**
     * The step the onboarding is on. ORDINAL ORDER IS THE STEPPER ORDER:
     * marks index done < current < todo by ordinal, so the stages must
     * stay in workflow order.
     */
    enum class Stage { CODE, MAC, NETWORK, PREPARING, ACCOUNT }

    /** What the screen remembers between launches and observations. */
    data class Saved(
        val code: String? = null,
        val check: Check? = null,
        val macReady: Boolean = false,
        val paired: Boolean = false,
        val status: Status? = null,
        val handedOver: Boolean = false,
        val handoffGone: Boolean = false,
    )

    /**
     * Where a saved state puts the stepper. It stays at the code until a
     * code is saved and either its check is usable or the phone has
     * paired.
     */
    fun stage(s: Saved): Stage {
        val checked = s.code != null && (s.check?.state in USABLE || s.paired)
        if (!checked) return Stage.CODE
        // The MAC step is passed once the Mac is ready, the phone has
        // paired, or the code is already in use.
        if (!(s.macReady || s.paired) && s.check?.state != CheckState.IN_USE)
            return Stage.MAC
        if (!s.paired) return Stage.NETWORK
        // PREPARING ends once the handoff is taken or gone.
        return if (s.handedOver || s.handoffGone) Stage.ACCOUNT else Stage.PREPARING
    }

    /** How one rail step reads. ATTENTION and FAILED only mark PREPARING. */
    enum class Mark { DONE, CURRENT, TODO, ATTENTION, FAILED }

    /**
     * Each rail step's mark, in rail order: everything before the stage
     * is done, everything after is to come, and the stage itself is
     * current, unless PREPARING needs the screen (ATTENTION) or has
     * failed (FAILED).
     */
    fun marks(s: Saved): List<Pair<Stage, Mark>> {
        val at = stage(s)
        return Stage.values().map {
            it to when {
                it.ordinal < at.ordinal -> Mark.DONE
                it.ordinal > at.ordinal -> Mark.TODO
                at == Stage.PREPARING && s.status?.state == PairState.NEEDS_SCREEN -> Mark.ATTENTION
                at == Stage.PREPARING && s.status?.state == PairState.FAILED -> Mark.FAILED
                else -> Mark.CURRENT
            }
        }
    }

    // ── Small JSON helpers ────────────────────────────────────────────

    internal fun obj(body: String?): JsonObject? =
        runCatching { JsonParser.parseString(body!!).asJsonObject }.getOrNull()

    internal fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
