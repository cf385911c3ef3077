package systems.belvivio.app.admin

import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import kotlin.text.Charsets

import systems.belvivio.app.DirectMode
import systems.belvivio.app.tunnel.ConclavePins

/**
 * The rules the tunnelled panel opens on: how a WebView request is to be
 * carried, and to where it is allowed to go. Every answer is pure, so each rule
 * can be tested on its own.
 *
 * A panel request travels one of two routes: through the loopback bridge when
 * the tunnel is up for this server, or directly otherwise. The panel host is
 * always taken from the base URL the app itself was configured with, never
 * assembled from anything a page supplied.
 */
object PanelRoute {

    private const val HTTPS = "https"

    const val HTTPS_PORT = 443

    /** Public HTTPS login path relative to the server origin. */
    const val LOGIN_PATH = "/login?panel=1"

    private const val LOOPBACK = "localhost"

    /**
     * Where the panel opens: `https://host` plus the path the browser declared,
     * or null when this server is not a direct HTTPS server; a relay server has
     * no public panel. The HOST is always taken from the stored base URL. The
     * path is taken from the page when, and only when, it is a login URL on a
     * direct server. Anything else, however the page phrases it, falls back to
     * the login page. A browser-supplied string can therefore pick which login
     * view to land on, never a host and never a non-HTTPS URL.
     */
    fun url(serverUrl: String?, baseUrl: String): String? {
        if (!DirectMode.isDirect(baseUrl)) return null
        val host = DirectMode.hostOf(baseUrl)
        val reported = serverUrl
            ?.takeIf { DirectMode.isDirect(it) }
            ?.substringAfter("://")
            ?.let { "/" + it.substringAfter('/', missingDelimiterValue = "") }
            ?.takeIf { it.startsWith("/login") }
            ?: LOGIN_PATH
        return "https://$host$reported"
    }

    /**
     * A page on the panel: the one host, the path the panel answered on.
     */
    fun page(host: String, path: String): String = "https://$host$path"

    /**
     * The panel host, or null when [url] is anything but a direct HTTPS URL.
     */
    fun allowedHost(url: String): String? =
        url.takeIf { it.startsWith("https://") && DirectMode.isDirect(it) }?.let(DirectMode::hostOf)

    enum class Via { TUNNEL, DIRECT }

    /**
     * Which route a request for [host] takes. The tunnel is used only when it is
     * up AND it is this host's; every other request goes direct.
     */
    fun via(host: String, tunnelHost: String?, tunnelUp: Boolean): Via =
        if (tunnelUp && tunnelHost != null && tunnelHost.equals(host, ignoreCase = true)) {
            Via.TUNNEL
        } else {
            Via.DIRECT
        }

    /**
     * Whether the WebView may leave its current page for [url]: only an HTTPS
     * address on the panel [host].
     */
    fun navigationAllowed(url: String, host: String): Boolean =
        url.startsWith("https://") && DirectMode.hostOf(url) == host.lowercase(Locale.ROOT)

    /**
     * Whether [url] is the panel's own sign-in page. The path, without any
     * query or fragment, must be `login`; a non-HTTPS URL never is.
     */
    fun isPanelLogin(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        val path = url.substringAfter("://").substringAfter('/', missingDelimiterValue = "")
        return path.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf()) == "login"
    }

    /**
     * The upstream a CONNECT request line names, as a host and port, or null
     * when the line is not one.
     */
    fun connectTarget(requestLine: String): Pair<String, Int>? {
        val parts = requestLine.trim().split(*charArrayOf()).filter { it.isNotEmpty() }
        if (parts.size < 2 || parts[0] != "CONNECT") return null
        val target = parts[1]
        val host = target.substringBeforeLast(':', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
        if (host.isEmpty()) return null
        return target.substringAfterLast(':').toIntOrNull()?.let { host to it }
    }

    /**
     * The `Proxy-Authorization` value the panel must present to the bridge:
     * a Basic credential for [PROXY_USER] and the secret, encoded as UTF-8.
     */
    fun proxyAuthorization(secret: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$PROXY_USER:$secret".toByteArray(Charsets.UTF_8))

    /**
     * Whether the request [head] (everything before the blank line) carries the
     * right proxy credential. The header value is compared in constant time
     * against [proxyAuthorization]. An empty [secret] authorises nothing at all.
     */
    fun proxyAuthorized(head: String, secret: String): Boolean {
        if (secret.isEmpty()) return false
        val present = head.split("\r\n").drop(1)
            .firstOrNull { it.substringBefore(':').trim().equals("Proxy-Authorization", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return false
        return MessageDigest.isEqual(present.toByteArray(), proxyAuthorization(secret).toByteArray())
    }

    /** The one user name the panel logs in with. */
    const val PROXY_USER = "conclave"

    /** The only proxy realm that is answered. */
    const val PROXY_REALM = "conclave-panel"

    /**
     * Whether the bridge should answer a `Proxy-Authenticate` challenge for
     * [host] and [realm]. Only the loopback host, in [PROXY_REALM], is
     * answered, so the secret is never posted to anything else.
     */
    fun answersProxyChallenge(host: String?, realm: String?): Boolean =
        realm == PROXY_REALM && host != null && isLoopback(host)

    private fun isLoopback(host: String): Boolean {
        val name = host.removePrefix("[").removeSuffix("]")
        if (name.equals(LOOPBACK, ignoreCase = true)) return true
        val literal = name.isNotEmpty() && (':' in name || name.all { it.isDigit() || it == '.' })
        return literal && try {
            InetAddress.getByName(name).isLoopbackAddress
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Whether the bridge dials [target] at all. The HOST is held to the one
     * given, compared lowercase, and the PORT is held to HTTPS's.
     */
    fun bridgeAllows(target: Pair<String, Int>?, host: String): Boolean =
        target?.first == host.lowercase(Locale.ROOT) && target?.second == HTTPS_PORT

    /**
     * Whether [spki] matches the pin for [host], via [ConclavePins]. A pin
     * mismatch is refused.
     */
    fun pinAccepts(host: String, spki: String): Boolean = try {
        ConclavePins.check(host, spki)
        true
    } catch (_: ConclavePins.PinMismatchException) {
        false
    }
}
