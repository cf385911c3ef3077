/*
 * What a box setup remembers between launches: the admin code and its check, the Mac step, the
 * pairing with the box on the local network (its address, the session key and the serial's tail),
 * the last status the box sent (kept as its raw body and parsed again on reading), the handoff
 * once collected or known to be gone, and the last state an alert was raised for. All of it lives
 * in one private preferences file, which clear() empties when the device is linked.
 */
package systems.belvivio.app.enrol

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/** L'état enregistré d'une installation de boîtier. */
object SetupStore {
    private const val PREFS = "admin_setup"
    private const val K_CODE = "code"
    private const val K_CHECK = "check."
    private const val K_MAC = "mac_ready"
    private const val K_HOST = "host"
    private const val K_PORT = "port"
    private const val K_KEY = "session_key"
    private const val K_SERIAL = "serial_tail"
    private const val K_STATUS = "status"
    private const val K_HANDOFF = "handoff."
    private const val K_GONE = "handoff_gone"
    private const val K_ALERTED = "alerted"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether a setup was begun on this phone. */
    fun started(ctx: Context): Boolean = prefs(ctx).contains(K_CODE)

    fun saved(ctx: Context): AdminSetup.Saved {
        val p = prefs(ctx)
        return AdminSetup.Saved(
            code = p.getString(K_CODE, null),
            check = check(p),
            macReady = p.getBoolean(K_MAC, false),
            paired = p.contains(K_KEY),
            status = AdminSetup.parseStatus(p.getString(K_STATUS, null)),
            handedOver = p.contains(K_HANDOFF + "link"),
            handoffGone = p.getBoolean(K_GONE, false),
        )
    }

    private fun check(p: SharedPreferences): AdminSetup.Check? {
        val state = p.getString(K_CHECK + "state", null)
            ?.let { s -> AdminSetup.CheckState.values().firstOrNull { it.name == s } } ?: return null
        fun s(k: String) = p.getString(K_CHECK + k, null)
        return AdminSetup.Check(state, s("org"), s("admin_name"), s("admin_email"), s("conclave"),
            p.getLong(K_CHECK + "expires", -1L).takeIf { it >= 0 }, s("hostname"))
    }

    /** The code the admin typed and what the server said of it. */
    fun saveCheck(ctx: Context, code: String, check: AdminSetup.Check) {
        prefs(ctx).edit()
            .putString(K_CODE, code)
            .putString(K_CHECK + "state", check.state.name)
            .putString(K_CHECK + "org", check.orgId)
            .putString(K_CHECK + "admin_name", check.adminName)
            .putString(K_CHECK + "admin_email", check.adminEmail)
            .putString(K_CHECK + "conclave", check.conclaveName)
            .putLong(K_CHECK + "expires", check.expiresAt ?: -1L)
            .putString(K_CHECK + "hostname", check.hostname)
            .apply()
    }

    fun macReady(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_MAC, true).apply()
    }

    /** The box took the code: where it listens, the session key and its serial's tail. */
    fun paired(ctx: Context, qr: AdminSetup.PairQr, sessionKey: ByteArray, serial: String?) {
        prefs(ctx).edit()
            .putString(K_HOST, qr.host)
            .putInt(K_PORT, qr.port)
            .putString(K_KEY, Base64.encodeToString(sessionKey, Base64.NO_WRAP))
            .putString(K_SERIAL, serial)
            .commit()
    }

    /** Host and port of the paired box, or null before pairing. */
    fun address(ctx: Context): Pair<String, Int>? {
        val p = prefs(ctx)
        val host = p.getString(K_HOST, null) ?: return null
        return host to p.getInt(K_PORT, 0)
    }

    fun sessionKey(ctx: Context): ByteArray? =
        prefs(ctx).getString(K_KEY, null)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    fun serialTail(ctx: Context): String? = prefs(ctx).getString(K_SERIAL, null)

    /** The status body as the box sent it. */
    fun saveStatus(ctx: Context, body: String) {
        prefs(ctx).edit().putString(K_STATUS, body).apply()
    }

    fun saveHandoff(ctx: Context, handoff: AdminSetup.Handoff) {
        prefs(ctx).edit()
            .putString(K_HANDOFF + "link", handoff.appLink)
            .putString(K_HANDOFF + "invite", handoff.invite)
            .putString(K_HANDOFF + "hostname", handoff.hostname)
            .putString(K_HANDOFF + "conclave", handoff.conclaveName)
            .commit()
    }

    fun handoff(ctx: Context): AdminSetup.Handoff? {
        val p = prefs(ctx)
        val link = p.getString(K_HANDOFF + "link", null) ?: return null
        return AdminSetup.Handoff(link, p.getString(K_HANDOFF + "invite", null),
            p.getString(K_HANDOFF + "hostname", null), p.getString(K_HANDOFF + "conclave", null))
    }

    /** The box no longer has the handoff (another phone took it). */
    fun handoffGone(ctx: Context) {
        prefs(ctx).edit().putBoolean(K_GONE, true).apply()
    }

    /** The state an alert was last raised for, so the same one is not raised twice. */
    fun alerted(ctx: Context): AdminSetup.PairState? =
        prefs(ctx).getString(K_ALERTED, null)?.let { s -> AdminSetup.PairState.values().firstOrNull { it.name == s } }

    fun markAlerted(ctx: Context, state: AdminSetup.PairState) {
        prefs(ctx).edit().putString(K_ALERTED, state.name).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().commit()
    }
}
