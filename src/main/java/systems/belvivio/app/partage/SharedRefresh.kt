/*
 * Re-sends the text of the user's own sealed recordings that have refresh entries pending. run
 * takes at most five ids from pending. For each, it builds a hand-over bundle through
 * RedactionFlow and posts it to that recording's refresh path. A missing bundle or a non-200 reply
 * is logged and skipped. The requests go one after another, and only 200 replies are counted.
 */
package systems.belvivio.app.partage

import android.content.Context
import com.google.gson.JsonObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.RedactionFlow

/**
 * Refresh the shared versions of the user's own sealed recordings that still have pending
 * refresh entries, by handing their text over again and posting it to the server.
 *
 * Best-effort and bounded. A version whose hand-over cannot be built on this device is logged
 * and left untouched.
 */
object SharedRefresh {

    /** Ids of the user's own sealed recordings with a pending refresh, at most [limit]. */
    fun pending(rows: List<ServerApi.Recording>, limit: Int = 5): List<String> =
        rows.asSequence()
            .filter { it.sealed && it.mine && it.sharing.refresh.isNotEmpty() }
            .map { it.id }
            .take(limit)
            .toList()

    /**
     * The id is form-encoded, so a space becomes + rather than %20. UTF-8 is a standard charset,
     * so the declared exception does not arise.
     */
    @Throws(UnsupportedEncodingException::class)
    fun path(id: String): String = "/api/conclave/recordings/${URLEncoder.encode(id, "UTF-8")}/version/refresh"

    /** Refresh the pending versions one at a time. Returns how many the server accepted. */
    @Throws(UnsupportedEncodingException::class)
    fun run(context: Context, rows: List<ServerApi.Recording>): Int {
        val ids = pending(rows)
        // Returns before reading settings or building any client when nothing is pending.
        if (ids.isEmpty()) return 0
        val settings = AppSettings(context)
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val flow = RedactionFlow(context)
        var refreshed = 0
        for (id in ids) {
            // A null bundle means this device could not build the hand-over; the reason is only
            // logged, as ? when absent.
            val (bundle, reason) = flow.handOver(id, "", null, "share")
            if (bundle == null) {
                AppLog.append("version partagée : passe non confiée (${reason ?: "?"})")
                continue
            }
            // The bundle is embedded as the text member of the request body.
            val raw = api.call("POST", path(id), JsonObject().apply { add("text", bundle) }.toString())
            // Any code other than exactly 200, including other 2xx codes, counts as refused.
            if (raw.code == 200) refreshed++ else AppLog.append("version partagée : rafraîchissement refusé (${raw.code})")
        }
        return refreshed
    }
}
