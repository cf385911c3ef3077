/*
 * Turns each staged term into a correction entry stamped with rid and now, then stores all of them
 * with a single CorrectionLog.add call.
 */
package systems.belvivio.app.recorder

import android.content.Context

import systems.belvivio.app.reglages.CorrectionLog
import systems.belvivio.app.reglages.Corrections

/** Records the staged term corrections in the correction log. */
suspend fun afterTerms(ctx: Context?, terms: List<TranscriptActivity.StagedTerm>, rid: String, now: Long) {
    // ctx!! is evaluated first and throws NullPointerException if ctx is null, before any entry is
    // built. An empty terms list still makes the call, with an empty list.
    CorrectionLog.add(ctx!!, terms.map { Corrections.Entry(it.term, it.fixed, rid, now) })
}
