package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * The rows of difference between the lines of the shown transcript and those of the
 * corrected one.
 */
internal suspend fun correctionRows(
    shown: ServerApi.Transcript,
    next: ServerApi.Transcript,
): List<CorrectionDiff.Row> = CorrectionDiff.rows(
    CorrectedArrival.lines(shown.segments),
    CorrectedArrival.lines(next.segments),
)
