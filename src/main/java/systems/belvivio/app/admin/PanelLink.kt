/*
 * Opens the admin panel only after a HEAD probe through the tunnel-routed client gets a status
 * from 200 to 499. If the first probe fails while Reach reports connecting, it polls every 500 ms
 * for up to 30 s and probes once more. On success it starts PanelActivity with the URL and an
 * optional setup item; otherwise it shows an unreachable notice. via() maps a host to a
 * PanelRoute.Via using the tunnel host and whether a SOCKS endpoint is set.
 */
package systems.belvivio.app.admin

import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import systems.belvivio.app.DirectMode
import systems.belvivio.app.Reach
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.tunnel.withTunnel
import systems.belvivio.app.ui.Notice

/**
 * Opens the web admin panel in [PanelActivity].
 *
 * Before launching, a HEAD probe goes through the tunnel-routed OkHttp client. Any HTTP
 * response below 500 (incl. 401/404) counts as "reachable": the panel answered. If the
 * probe fails while [Reach] is still connecting, the open waits for it to settle (up to
 * 30 s), probes once more, and only then shows the "server unreachable" notice.
 */
object PanelLink {
    /**
     * The client is built once on first use and shared. A probe gets 4 s to connect and 8 s for
     * the whole call.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .withTunnel()
            .build()
    }

    /** HEAD probe; any failure counts as unreachable. */
    suspend fun reachable(url: String): Boolean =
        withContext(Dispatchers.IO) {
            // Timeouts, network errors and URLs that OkHttp rejects all become false.
            runCatching {
                client.newCall(Request.Builder().url(url).head().build()).execute().use {
                    val code = it.code
                    // For example, 401 or 404 gives true, while 503 gives false.
                    code in 200 until 500
                }
            }.getOrDefault(false)
        }

    suspend fun open(context: Context, url: String, setupItem: String? = null) {
        // A URL whose host PanelRoute does not allow is dropped silently, without a notice.
        if (PanelRoute.allowedHost(url) == null) return

        var ok = reachable(url)
        // In the worst case, this costs 30 s of polling plus a second probe of up to 8 s.
        if (!ok && Reach.connecting()) {
            // Let a connecting tunnel settle, then retry once.
            val deadline = System.currentTimeMillis() + 30_000L
            while (Reach.connecting() && System.currentTimeMillis() < deadline) {
                delay(500)
            }
            ok = reachable(url)
        }
        if (!ok) {
            Notice.failed(context, DirectMode.UNREACHABLE)
            return
        }

        // PanelActivity reads the extras under the keys "url" and "setup_item".
        val intent = Intent(context, PanelActivity::class.java).putExtra("url", url)
        if (setupItem != null) {
            intent.putExtra("setup_item", setupItem)
        }
        context.startActivity(intent)
    }

    internal fun via(host: String): PanelRoute.Via =
        PanelRoute.via(host, TunnelRoute.host, TunnelRoute.socks != null)
}
