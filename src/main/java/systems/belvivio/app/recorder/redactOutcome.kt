package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/** Adds the range of [seg] to the recording's redactions, or removes every
 *  range that covers it, and saves the result. Without a view the outcome
 *  of the view step is returned as it is. */
internal suspend fun TranscriptActivity.redactOutcome(
    flow: RedactionFlow,
    on: Boolean,
    seg: ServerApi.Segment,
    next: ServerApi.Segment?,
) =
    flow.view(id).let { first ->
        first.view?.let { v ->
        flow.apply(id, if (on) v.ranges + Redactions.rangeOf(seg, next)
            else v.ranges - Redactions.covering(seg, next, v.ranges).toSet())
    } ?: first }
