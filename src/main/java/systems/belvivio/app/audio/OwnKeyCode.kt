/*
 * Builds this device's member code: read checks settings and key presence, fetches the keys
 * response, and hands the member name and the key chosen by textKey to Approvals.memberCode. Each
 * failure returns a null code with a problem text instead of throwing.
 */
package systems.belvivio.app.audio

import android.content.Context
import com.google.gson.JsonArray
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.ui.KeyWords

/**
 * THIS device's member code, built from the public key for out-of-band checking.
 */
object OwnKeyCode {
    /** The public key the code is built from: with a pinned sign key, the pinned root's public
        key (or null when none matches); otherwise [own]. */
    fun textKey(member: String, keys: List<Approvals.Key>, own: String?,
                pinnedSign: String?): String? =
        if (pinnedSign != null) PeerKey.rootOf(member, keys, own, pinnedSign)?.public else own

    data class Result(val code: String?, val problem: String?)

    /** Fetches the keys and builds the member code. */
    fun read(context: Context): Result {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return Result(null, L.t(R.string.own_key_code_sans_cle))
        val vault = AudioKeyVault(context)
        // A key must exist for this profile — the vault or a pinned peer root.
        val pinned = PeerKey.pinned(context)
        /**
         * Either source is enough, because with a pin the vault key may be absent and textKey
         * looks up the pinned root instead.
         */
        if (pinned == null && vault.ownerPublic == null)
            return Result(null, L.t(R.string.own_key_code_sans_cle))
        /**
         * Any network or parsing failure, or a null body, becomes the try-later result.
         */
        val body = runCatching {
            IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480").keysBody()
        }.getOrNull() ?: return Result(null, KeyWords.TRY_LATER)
        val member = body.get("member")?.takeIf { it.isJsonPrimitive }?.asString
            ?: return Result(null, KeyWords.TRY_LATER)
        /**
         * A missing or non-array keys field becomes an empty array, so the lookup runs on no keys
         * instead of failing.
         */
        val keys = body.get("keys")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val pub = textKey(member, DeviceApprovals.keysOf(keys), vault.ownerPublic, pinned)
            ?: return Result(null, L.t(R.string.own_key_code_sans_cle))
        return Result(Approvals.memberCode(member, pub), null)
    }
}
