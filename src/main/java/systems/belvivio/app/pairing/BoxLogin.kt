/*
 * Linking through the conclave's own login page, without a scanner. The phone makes a one-time
 * verifier (32 random bytes, base64url), keeps it for the host, and opens the page with the
 * verifier's SHA-256 as an S256 challenge; once the member has logged in, the page hands back a
 * pairing link for that host, whose claim carries the verifier as code_verifier. A kept verifier
 * is used once and lasts VALID_MS.
 */
package systems.belvivio.app.pairing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/** Connexion par la page du Conclave (vérificateur à usage unique). */
object BoxLogin {
    private const val PREFS = "box_login"
    private const val VALID_MS = 15 * 60_000L
    private val random = SecureRandom()

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun b64u(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The challenge of a verifier: base64url of its SHA-256. */
    fun challenge(verifier: String): String =
        b64u(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** The host an address names ("https://x.y/...", "x.y"), or null when it is not one to log in to. */
    fun host(address: String): String? {
        val text = address.trim().lowercase(Locale.ROOT)
        if (text.isEmpty()) return null
        val host = Uri.parse(if (text.contains("://")) text else "https://$text").host ?: return null
        return host.takeIf { PairingLink.isAllowedHost(it) }
    }

    /** Opens the login page of the conclave at [address]; false when the address is refused. */
    fun start(activity: Activity, address: String): Boolean {
        val host = host(address) ?: return false
        return open(activity, host, "https://$host/app/link")
    }

    /** Opens the invitation's page, to accept it after logging in; false when refused. */
    fun startInvite(activity: Activity, link: JoinLink): Boolean {
        val host = host(link.host) ?: return false
        return open(activity, host, "https://$host/app/link?invitation=${Uri.encode(link.invitation)}")
    }

    private fun open(activity: Activity, host: String, page: String): Boolean {
        val verifier = b64u(ByteArray(32).also(random::nextBytes))
        prefs(activity).edit().putString("$host.v", verifier).putLong("$host.at", System.currentTimeMillis()).commit()
        val uri = Uri.parse(page).buildUpon()
            .appendQueryParameter("code_challenge", challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** The verifier kept for [host], once, while still valid; null otherwise. */
    fun take(context: Context, host: String): String? {
        val p = prefs(context)
        val key = host.lowercase(Locale.ROOT)
        val verifier = p.getString("$key.v", null) ?: return null
        val at = p.getLong("$key.at", 0L)
        p.edit().remove("$key.v").remove("$key.at").apply()
        return verifier.takeIf { System.currentTimeMillis() - at in 0..VALID_MS }
    }
}
