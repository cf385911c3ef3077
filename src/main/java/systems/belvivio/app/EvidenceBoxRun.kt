/*
 * Makes one GET for the server's evidence on the IO dispatcher, then hands the parsed report, or
 * null, to the shared painter along with the caller's formatters and pin history.
 */
package systems.belvivio.app

import android.widget.LinearLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.Evidence
import systems.belvivio.app.tunnel.NetTrace

/** Fetch what the server signed off the main thread, parse it unless the call
 *  failed, then paint the box with the result.
 */
suspend fun evidenceBoxRun(
    ev: Evidence,
    activity: MainActivity,
    box: LinearLayout,
    trace: NetTrace?,
    history: List<ConclavePins.Seen>,
    date: (Long) -> String,
    moment: (Long) -> String,
    day: (String) -> String,
    at: (String) -> String,
) {
    val first =
        withContext(Dispatchers.IO) {
            ServerApi(
                activity.settings.baseUrl,
                activity.settings.deviceToken,
            ).call("GET", "/api/conclave/evidence")
        }
    // A failed call paints with a null report instead of parsing an error body.
    val report = if (first.error == null) ev.parse(first.body) else null
    // The last two arguments are fixed here as null and false, while the formatting lambdas pass
    // straight through.
    MainActivity.evidenceBoxPaint(
        box,
        activity,
        ev,
        trace,
        history,
        date,
        moment,
        day,
        at,
        report,
        null,
        false,
    )
}
