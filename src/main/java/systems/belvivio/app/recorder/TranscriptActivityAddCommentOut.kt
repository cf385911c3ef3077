package systems.belvivio.app.recorder

/** Adds a comment with the given text on the given range. */
suspend fun addCommentOut(
    flow: SegmentCommentsFlow,
    activity: TranscriptActivity,
    range: Redactions.Range,
    text: String,
): SegmentCommentsFlow.Outcome =
    flow.add(activity.id, range, text)
