/*
 * Keeps saved server connections ("spaces") as a JSON array in private shared preferences, with
 * each space's device token stored apart in a TokenVault slot named from a hash of its identity
 * key. The identity key joins the normalized base URL and the conclave id, so the same server with
 * different conclaves gives separate entries. saved() decodes the list and prunes any entry that
 * is not a direct conclave server, clearing its token. remember() writes the token before the
 * metadata. switchTo() and forget() both rely on the slot to find the credential and any parked
 * tunnel.
 */
package systems.belvivio.app.home

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import systems.belvivio.app.AppSettings
import systems.belvivio.app.DirectMode
import systems.belvivio.app.ServerApi
import systems.belvivio.app.pairing.TokenVault
import systems.belvivio.app.tunnel.TunnelController

/**
 * Saved spaces: plaintext metadata in prefs, the device token of each one in its own TokenVault slot.
 */
object Spaces {

    private const val PREFS = "conclave_spaces"
    private const val KEY = "spaces"

    data class Space(
        val baseUrl: String,
        val host: String,
        val conclaveId: String?,
        val name: String,
        val deviceId: String,
        val deviceName: String,
        val scopes: List<String>,
        val savedAt: Long,
        val logoUrl: String? = null,
    ) {
        /**
         * Worked out again on every access, so entries whose base URLs differ only in case,
         * surrounding spaces or trailing slashes share one key.
         */
        val key: String get() = keyOf(baseUrl, conclaveId)

        val slot: String get() = slotOf(key)
    }

    /** Vault slot for a key. */
    fun slotOf(key: String): String = "space_" + sha(key).take(16)

    /** Identity key: base (normalized) + conclave. */
    fun keyOf(baseUrl: String, conclaveId: String?): String =
        "${baseUrl.trim().trimEnd('/').lowercase()}#${conclaveId ?: ""}"

    /** Upsert keyed on identity, most-recent first. */
    fun upsert(list: List<Space>, s: Space): List<Space> = listOf(s) + list.filterNot { it.key == s.key }

    /**
     * Removes every entry with that key; if none matches, the list comes back with the same
     * contents.
     */
    fun without(list: List<Space>, key: String): List<Space> = list.filterNot { it.key == key }

    /** Keeps only the spaces whose base URL is a direct conclave server. */
    fun conclavesOnly(list: List<Space>): List<Space> = list.filter { DirectMode.isDirect(it.baseUrl) }

    /** Everything but the current one, most-recent first. Null current = all of them. */
    fun others(list: List<Space>, current: String?): List<Space> =
        list.filterNot { it.key == current }.sortedByDescending { it.savedAt }

    /**
     * Matches the stored host or the base URL's host, ignoring case, and returns the first hit in
     * stored order. Because this goes through saved(), it can also prune and rewrite the stored
     * list.
     */
    fun slotOfHost(
        context: Context,
        host: String,
    ): String? = saved(context).firstOrNull { it.host.equals(host, true) || DirectMode.hostOf(it.baseUrl).equals(host, true) }?.slot

    /** The saved Space for this exact base + conclave. */
    fun find(list: List<Space>, baseUrl: String, conclaveId: String): Space? = list.firstOrNull { it.key == keyOf(baseUrl, conclaveId) }

    /**
     * Null conclave and logo fields are left out rather than written as JSON null; fromJson reads
     * a missing field back as null.
     */
    fun toJson(list: List<Space>): String =
        JsonArray().apply {
            list.forEach { s ->
                add(
                    JsonObject().apply {
                        addProperty("base", s.baseUrl)
                        addProperty("host", s.host)
                        s.conclaveId?.let { addProperty("conclave", it) }
                        addProperty("name", s.name)
                        addProperty("device_id", s.deviceId)
                        addProperty("device_name", s.deviceName)
                        add("scopes", JsonArray().apply { s.scopes.forEach { add(it) } })
                        addProperty("saved_at", s.savedAt)
                        s.logoUrl?.let { addProperty("logo", it) }
                    },
                )
            }
        }.toString()

    fun fromJson(raw: String?): List<Space> {
        if (raw == null) return emptyList()
        return try {
            // Elements without a primitive "base" are skipped one by one. A non-object element or
            // a non-string scope throws instead, and that lands in the catch below.
            JsonParser.parseString(raw).asJsonArray.mapNotNull { el ->
                val o = el.asJsonObject
                // A logo is kept only when it is a path under /api/conclave/logo/. Any other
                // value, full URLs included, becomes null.
                Space(
                    baseUrl = o.primitiveString("base") ?: return@mapNotNull null,
                    host = o.primitiveString("host").orEmpty(),
                    conclaveId = o.primitiveString("conclave"),
                    name = o.primitiveString("name").orEmpty(),
                    deviceId = o.primitiveString("device_id").orEmpty(),
                    deviceName = o.primitiveString("device_name").orEmpty(),
                    scopes = o.getAsJsonArray("scopes")?.map { it.asString } ?: emptyList(),
                    savedAt = o.get("saved_at")?.asLong ?: 0,
                    logoUrl = o.primitiveString("logo")?.takeIf { it.startsWith("/api/conclave/logo/") },
                )
            }
        } catch (t: Throwable) {
            // Any parse failure gives an empty list, not the entries that decoded before it.
            emptyList()
        }
    }

    /**
     * Objects and arrays under the key count as absent instead of throwing from asString.
     */
    private fun JsonObject.primitiveString(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saved(context: Context): List<Space> {
        val decoded = fromJson(prefs(context).getString(KEY, null))
        val kept = conclavesOnly(decoded)
        // Subtracting the kept set relies on data class equality to find the dropped entries. The
        // list is written back only when something was dropped.
        if (kept.size != decoded.size) {
            (decoded - kept.toSet()).forEach { TokenVault(context, it.slot).clear() }
            save(context, kept)
        }
        return kept
    }

    private fun save(
        context: Context,
        list: List<Space>,
    ) = prefs(context).edit().putString(KEY, toJson(list)).apply()

    /** Which Space the app is connected to right now (null if not configured). */
    fun currentKey(context: Context): String? {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return null
        // The conclave comes from the cached account, so it may not match the server until that
        // cache is refreshed.
        return keyOf(settings.baseUrl, AccountStore.cached(context).account?.active?.id)
    }

    /**
     * Remember the current connection as a Space: metadata in prefs, the device token in a
     * vault under its own slot.
     */
    fun remember(context: Context, account: ServerApi.Account) {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return
        val active = account.active
        val pairing = settings.pairing
        val space = Space(
            baseUrl = settings.baseUrl,
            host = pairing?.host ?: DirectMode.hostOf(settings.baseUrl),
            conclaveId = active?.id,
            name = active?.name ?: DirectMode.hostOf(settings.baseUrl),
            deviceId = pairing?.deviceId ?: account.user?.deviceId.orEmpty(),
            deviceName = pairing?.deviceName ?: account.user?.deviceName.orEmpty(),
            scopes = pairing?.scopes ?: account.user?.scopes ?: emptyList(),
            savedAt = System.currentTimeMillis(),
            logoUrl = active?.logoUrl,
        )
        // The token goes in first. If the write fails, no metadata is saved, so no entry is ever
        // saved without a credential.
        if (!TokenVault(context, space.slot).write(settings.deviceToken)) return
        save(context, upsert(saved(context), space))
    }

    /** Restore a Space's credential and flip the whole app to it. */
    fun switchTo(context: Context, space: Space): Boolean {
        val token = TokenVault(context, space.slot).read()
        // A null or blank token cannot restore a session, so the entry and its slot are removed.
        if (token.isNullOrBlank()) {
            // No usable credential: drop the entry.
            forget(context, space.key)
            return false
        }
        // The current tunnel is parked before the settings change, and the cached account is
        // dropped after it. The target slot's parked tunnel is then resumed, and the sync runs off
        // the caller's thread with its errors swallowed.
        TunnelController.parkOwned(context)
        AppSettings(context).restore(space.baseUrl, space.host, token, space.deviceId, space.deviceName, space.scopes)
        AccountStore.forget(context)
        TunnelController.unpark(context, space.slot)
        val appContext = context.applicationContext
        Thread({ runCatching { TunnelController.sync(appContext) } }, "tunnel-switch").start()
        return true
    }

    fun forget(context: Context, key: String) {
        val list = saved(context)
        // The vault slot and any parked tunnel are cleared before the metadata is rewritten.
        list.filter { it.key == key }.forEach {
            TokenVault(context, it.slot).clear()
            TunnelController.discardParked(context, it.slot)
        }
        save(context, without(list, key))
    }

    /**
     * Gives 64 lowercase hex characters. slotOf keeps only the first 16 of them.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
