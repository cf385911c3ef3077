package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/** Like [redactOutcome] for several segments at once, saved as one
 *  change. */
internal suspend fun TranscriptActivity.redactTurnOutcome(
    flow: RedactionFlow,
    on: Boolean,
    pairs: List<Pair<ServerApi.Segment, ServerApi.Segment?>>,
) = flow.view(id).let { first ->
    first.view?.let { v ->
        flow.apply(id, if (on) v.ranges +
            pairs.map { (seg, next) -> Redactions.rangeOf(seg, next) }
            else v.ranges - pairs.flatMap { (seg, next) -> Redactions.covering(seg, next, v.ranges) }.toSet())
    } ?: first
}
