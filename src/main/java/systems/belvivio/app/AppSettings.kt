package systems.belvivio.app

import android.content.Context
import androidx.work.WorkManager
import systems.belvivio.app.ask.AskIndexWorker
import systems.belvivio.app.ask.AskStore
import systems.belvivio.app.pairing.PairingLink
import systems.belvivio.app.pairing.TokenVault
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.ui.ScreenCache

/** App-wide settings.
 *
 *  The device token is held by [TokenVault]; the URL and the pairing identity
 *  stay in SharedPreferences.
 */
class AppSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val vault = TokenVault(context)
    private val oldRelayVault = TokenVault(context, "relay_token_gcm")
    private val app = context.applicationContext

    /** Base URL of the server. */
    val baseUrl: String
        get() {
            // An active target overrides the stored profile.
            ConclaveTarget.current()?.baseUrl?.let { return it.trim().trimEnd(*charArrayOf()) }
            // Demo mode uses its fixed endpoint.
            if (Demo.active) return "https://demo.example"
            return prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty()
                .trim().trimEnd(*charArrayOf())
        }

    fun setBaseUrl(value: String) {
        // Neither demo mode nor an active target may change the stored URL.
        if (Demo.active || ConclaveTarget.overridden) return
        prefs.edit().putString(KEY_BASE_URL, value.trim().trimEnd(*charArrayOf())).apply()
        TunnelController.install(app, this)
    }

    /** This phone's device token. One getter over both stores — every caller stays on String. */
    var deviceToken: String
        get() {
            ConclaveTarget.current()?.let { return it.token }
            if (Demo.active) return "demo"
            // Cached after the first successful read.
            tokenCache?.let { return it }
            vault.read()?.let {
                tokenCache = it
                return it
            }
            val legacy = prefs.getString(KEY_DEVICE_TOKEN, "").orEmpty().trim()
            // A token still kept in plain preferences moves into the vault when the vault accepts it.
            if (legacy.isNotEmpty() && vault.write(legacy)) prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
            return legacy
        }
        set(value) {
            if (Demo.active || ConclaveTarget.overridden) return
            val trimmed = value.trim()
            tokenCache = trimmed.ifEmpty { null }
            if (trimmed.isEmpty()) {
                vault.clear()
                prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
            } else if (vault.write(trimmed)) {
                // Only once the key has persisted does the old copy go.
                prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
            } else {
                // The vault cannot store it: keep the token in plain preferences rather than lose it.
                vault.clear()
                prefs.edit().putString(KEY_DEVICE_TOKEN, trimmed).apply()
            }
        }

    /** Whether the held token is encrypted at rest. */
    val tokenEncrypted: Boolean
        get() = vault.hasToken

    /** The device identity recorded at pairing, or null if this phone is not paired. */
    val pairing: Pairing?
        get() {
            ConclaveTarget.current()?.let { t ->
                return Pairing(t.deviceId.ifBlank { "?" }, t.deviceName, t.host, t.scopes, 0L)
            }
            if (Demo.active) {
                return Pairing("d-demo", "Android", "demo.example", emptyList(), 0L)
            }
            val id = prefs.getString(KEY_PAIRED_DEVICE_ID, null) ?: return null
            return Pairing(
                deviceId = id,
                deviceName = prefs.getString(KEY_PAIRED_DEVICE_NAME, "").orEmpty(),
                host = prefs.getString(KEY_PAIRED_HOST, "").orEmpty(),
                scopes = prefs.getString(KEY_PAIRED_SCOPES, "").orEmpty()
                    .split(',').filter { it.isNotBlank() },
                pairedAt = prefs.getLong(KEY_PAIRED_AT, 0L),
            )
        }

    /** Apply a scanned pairing link: endpoint, token and device identity. */
    fun applyPairing(link: PairingLink, token: String, deviceId: String, deviceName: String, scopes: List<String>) {
        restore(link.baseUrl, link.host, token, deviceId, deviceName, scopes)
    }

    /** Store a base URL, token and device identity, replacing any previous pairing. */
    fun restore(base: String, host: String, token: String, deviceId: String, deviceName: String, scopes: List<String>) {
        // Neither demo mode nor an active target may change the stored profile.
        if (Demo.active || ConclaveTarget.overridden) return
        forgetOldRelay()
        deviceToken = token
        prefs.edit()
            .putString(KEY_BASE_URL, base.trim().trimEnd(*charArrayOf()))
            .putString(KEY_PAIRED_DEVICE_ID, deviceId.ifBlank { "?" })
            .putString(KEY_PAIRED_DEVICE_NAME, deviceName)
            .putString(KEY_PAIRED_HOST, host)
            .putString(KEY_PAIRED_SCOPES, scopes.joinToString(","))
            .putLong(KEY_PAIRED_AT, System.currentTimeMillis())
            .apply()
        TunnelController.install(app, this)
    }

    /** Forget the pairing and this server's cached data on this device. The base URL is kept. */
    fun unlink() {
        // Neither demo mode nor an active target may unlink the stored profile.
        if (Demo.active || ConclaveTarget.overridden) return
        ConclavePins.Store.forget(DirectMode.hostOf(baseUrl))
        setDeviceTokenEmpty()
        forgetOldRelay()
        clearPairing()
        // Drop everything cached for this server.
        ScreenCache.forget(app)
        runCatching { WorkManager.getInstance(app).cancelUniqueWork("conclave-prefetch") }
        OfflineStore.forgetAll(app)
        AskIndexWorker.cancel(app)
        AskStore.forgetAll(app)
        MainActivity.forgetCachedRecordings(app)
    }

    private fun setDeviceTokenEmpty() {
        deviceToken = ""
    }

    /** Clears the token and settings left by the former relay mode. */
    fun forgetOldRelay() {
        oldRelayVault.clear()
        prefs.edit().remove(KEY_OLD_RELAY_BASE_URL).remove(KEY_OLD_RELAY_TOKEN).apply()
    }

    private fun clearPairing() {
        prefs.edit()
            .remove(KEY_PAIRED_DEVICE_ID)
            .remove(KEY_PAIRED_DEVICE_NAME)
            .remove(KEY_PAIRED_HOST)
            .remove(KEY_PAIRED_SCOPES)
            .remove(KEY_PAIRED_AT)
            .apply()
    }

    /** Epoch millis of the last app-update check. */
    var updateCheckedAt: Long
        get() = prefs.getLong(KEY_UPDATE_CHECKED_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_UPDATE_CHECKED_AT, value).apply()

    /** Version code of the newest available update; 0 = none. */
    var updateAvailableCode: Int
        get() = prefs.getInt(KEY_UPDATE_AVAILABLE_CODE, 0)
        set(value) = prefs.edit().putInt(KEY_UPDATE_AVAILABLE_CODE, value).apply()

    /** Version code whose update prompt has already been offered. */
    var updateOfferedCode: Int
        get() = prefs.getInt(KEY_UPDATE_OFFERED_CODE, 0)
        set(value) = prefs.edit().putInt(KEY_UPDATE_OFFERED_CODE, value).apply()

    /** Version code of an install handed to the system and awaiting its outcome. */
    var updateAwaitingCode: Int
        get() = prefs.getInt(KEY_UPDATE_AWAITING_CODE, 0)
        set(value) = prefs.edit().putInt(KEY_UPDATE_AWAITING_CODE, value).apply()

    /** When that install was handed to the system. */
    var updateAwaitingAt: Long
        get() = prefs.getLong(KEY_UPDATE_AWAITING_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_UPDATE_AWAITING_AT, value).apply()

    /** Update lines the user has already seen. */
    var updateLinesSeen: Set<String>
        get() = prefs.getStringSet(KEY_UPDATE_LINES_SEEN, null)?.toSet().orEmpty()
        set(value) = prefs.edit().putStringSet(KEY_UPDATE_LINES_SEEN, value.toSet()).apply()

    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && deviceToken.isNotBlank() && DirectMode.isDirect(baseUrl)

    fun url(path: String): String = baseUrl.trimEnd(*charArrayOf()) + path

    /** A message if this phone can't reach a working server, else null. */
    fun missingConfigMessage(): String? = when {
        baseUrl.isBlank() || deviceToken.isBlank() ->
            L.t(R.string.app_settings_ce_telephone_nest_pas_encore)
        !DirectMode.isDirect(baseUrl) ->
            L.t(R.string.app_settings_ce_telephone_est_lie_serveur)
        else -> null
    }

    /** Save endpoint and token entered by hand. A changed token drops the local pairing identity. */
    fun save(newBaseUrl: String, newToken: String) {
        if (Demo.active || ConclaveTarget.overridden) return
        val trimmedToken = newToken.trim()
        val tokenChanged = trimmedToken != deviceToken
        if (tokenChanged) {
            deviceToken = trimmedToken
            clearPairing()
        }
        setBaseUrl(newBaseUrl)
    }

    /** Device identity the server knows this phone by. */
    data class Pairing(
        val deviceId: String,
        val deviceName: String,
        val host: String,
        val scopes: List<String>,
        val pairedAt: Long,
    )

    companion object {
        const val DEFAULT_BASE_URL = ""
        private const val PREFS_NAME = "conclave_settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_OLD_RELAY_BASE_URL = "relay_base_url"
        private const val KEY_OLD_RELAY_TOKEN = "relay_token"
        private const val KEY_PAIRED_DEVICE_ID = "paired_device_id"
        private const val KEY_PAIRED_DEVICE_NAME = "paired_device_name"
        private const val KEY_PAIRED_HOST = "paired_host"
        private const val KEY_PAIRED_SCOPES = "paired_scopes"
        private const val KEY_PAIRED_AT = "paired_at"
        private const val KEY_UPDATE_CHECKED_AT = "update_checked_at"
        private const val KEY_UPDATE_AVAILABLE_CODE = "update_available_code"
        private const val KEY_UPDATE_OFFERED_CODE = "update_offered_code"
        private const val KEY_UPDATE_AWAITING_CODE = "update_awaiting_code"
        private const val KEY_UPDATE_AWAITING_AT = "update_awaiting_at"
        private const val KEY_UPDATE_LINES_SEEN = "update_lines_seen"

        /** The stored base URL (or the demo endpoint), read without an [AppSettings] instance. */
        fun activeBaseUrl(context: Context): String =
            if (Demo.active) "https://demo.example"
            else context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty().trim().trimEnd(*charArrayOf())

        /** Host that scopes this launch's reads: the active target's, or the stored profile's. */
        fun scopeHost(context: Context): String =
            (ConclaveTarget.current()?.baseUrl ?: activeBaseUrl(context))
                .let { if (it.isBlank()) null else DirectMode.hostOf(it) }
                .orEmpty()

        /** Path of the recorder's recordings endpoint. */
        const val RECORDER_RECORDINGS_PATH = "/api/audio/recordings"

        /** Token cached across instances once read. */
        @Volatile private var tokenCache: String? = null
    }
}
