/*
 * Feeds one list of recordings through four steps in a fixed order, each getting the same context
 * and rows, and only the last step's outcome reaches the caller.
 */
package systems.belvivio.app

import android.content.Context
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

import systems.belvivio.app.partage.SharedRefresh
import systems.belvivio.app.recordings.SealedRetouch
import systems.belvivio.app.recordings.SealedThemesOut
import systems.belvivio.app.recordings.SealedTitles

/**
 * Runs the background steps on the recordings already in hand: titles,
 * retouch, themes out, then the shared refresh.
 * Each phase has its own safety net and runs alone, so one throwing step
 * doesn't take the ones behind it down.
 */
suspend fun sealedTitlesRun(
    ctx: Context,
    rows: List<ServerApi.Recording>,
): Result<Int> {
    try {
        SealedTitles.askTitles(ctx, rows)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Log.w("sealedTitlesRun", "titles step failed", e)
    }
    try {
        SealedRetouch.catchUp(ctx, rows)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Log.w("sealedTitlesRun", "retouch step failed", e)
    }
    try {
        SealedThemesOut.run(ctx, rows)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Log.w("sealedTitlesRun", "themes out step failed", e)
    }
    // A throw here becomes a failed Result instead of propagating, and the Int comes from
    // SharedRefresh alone.
    return runCatching { SharedRefresh.run(ctx, rows) }
}
