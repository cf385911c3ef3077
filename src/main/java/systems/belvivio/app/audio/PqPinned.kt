/*
 * Tracks, per server base URL, which kid a server served, which pinned kid the app refused and
 * which former-to-served pair was resealed, keeping each as one string in private shared
 * preferences. The note functions write these values, and blocked compares the vault's pinned kid
 * against the stored served kid, the vault's kit kid and the refused record. noteServed writes the
 * served kid before calling blocked, because blocked reads that same value back. servedKidOf409
 * pulls a served kid out of a 409 conflict response so callers can feed it to noteServed or
 * noteRefused.
 */
package systems.belvivio.app.audio

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ScopedKeys
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.audio.PqWrap

object PqPinned {

    private const val PREFS = "niveau5"

    const val CODE = "pq_pinned"

    private const val SERVED = "root_pq_served"

    private const val REFUSED = "root_pq_refused"

    private const val RESEALED = "root_pq_resealed"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Values are prefixed with the base URL so they only count for the server they came from.
    private fun scoped(context: Context, v: String) =
        "${AppSettings(context).baseUrl}|$v"

    /**
     * True only when both kids are non-empty, they differ, and own is not the kit kid: served "b",
     * own "a", kit null gives true; with kit "a" it gives false.
     */
    fun blocks(served: String?, own: String?, kit: String?): Boolean =
        !served.isNullOrEmpty() && !own.isNullOrEmpty() && served != own && own != kit

    fun served(context: Context): String? = ScopedKeys.read(prefs(context), context, SERVED)
        ?.let { raw -> val p = AppSettings(context).baseUrl
            // A value stored under another base URL reads as null, and so does an empty kid after
            // the first '|'.
            if (raw.startsWith("$p|")) raw.substringAfter('|').ifEmpty { null } else null }

    /**
     * An empty or null kid is ignored; the former PQ key is kept only when the new value makes the
     * pin blocked.
     */
    fun noteServed(context: Context, vault: AudioKeyVault, servedKid: String?) {
        if (servedKid.isNullOrEmpty()) return
        prefs(context).edit()
            .putString(ScopedKeys.key(context, SERVED), scoped(context, servedKid)).apply()
        if (blocked(context, vault)) vault.keepFormerPq()
    }

    fun noteRefused(context: Context, vault: AudioKeyVault, servedKid: String?) {
        // Nothing is recorded without a pinned kid; otherwise the refused kid, and any served kid,
        // are stored before keepFormerPq always runs.
        val pinned = vault.pqKid() ?: return
        prefs(context).edit()
            .putString(ScopedKeys.key(context, REFUSED), scoped(context, pinned)).apply()
        if (!servedKid.isNullOrEmpty()) {
            prefs(context).edit()
                .putString(ScopedKeys.key(context, SERVED), scoped(context, servedKid)).apply()
        }
        vault.keepFormerPq()
    }

    private fun refused(context: Context, pinned: String?): Boolean {
        if (pinned == null) return false
        return ScopedKeys.read(prefs(context), context, REFUSED) == scoped(context, pinned)
    }

    fun blocked(context: Context, vault: AudioKeyVault): Boolean {
        val pinned = vault.pqKid()
        val served = served(context)
        val kitKid = vault.savedKitKids()?.second
        // A refused pinned kid stays blocked even when nothing was served or it equals the kit
        // kid, unless the served kid now equals it.
        return PqPinned.blocks(served, pinned, kitKid) || (served != pinned && refused(context, pinned))
    }

    fun needsKit(context: Context, vault: AudioKeyVault): Boolean =
        vault.hasKey && PeerKey.pinned(context) == null && blocked(context, vault)

    /**
     * Only one pair is stored, so a later noteResealed replaces the earlier pair.
     */
    fun resealed(context: Context, former: String, served: String): Boolean =
        ScopedKeys.read(prefs(context), context, RESEALED) ==
            scoped(context, "$former>$served")

    fun noteResealed(context: Context, former: String, served: String) {
        prefs(context).edit()
            .putString(ScopedKeys.key(context, RESEALED), scoped(context, "$former>$served"))
            .apply()
    }

    fun kidOf(pqB64: String?): String? {
        if (pqB64 == null) return null
        // Any decoding or kid failure gives null instead of throwing.
        return runCatching { PqWrap.kid(AudioEnvelope.unb64u(pqB64)) }.getOrNull()
    }

    /**
     * Top-level "code" and "pq_kid" win over those inside "error"; a pq_pinned conflict without a
     * kid returns "" rather than null, so callers can tell it from a non-conflict.
     */
    fun servedKidOf409(code: Int, body: String?): String? {
        if (code != 409 || body == null) return null
        val obj = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        val err = obj.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
        val errCode = obj.str("code") ?: err?.str("code")
        if (errCode != CODE) return null
        return obj.str("pq_kid") ?: err?.str("pq_kid") ?: ""
    }

    /**
     * Objects, arrays and missing keys give null.
     */
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
}
