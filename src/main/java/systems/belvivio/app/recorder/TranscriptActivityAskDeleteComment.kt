package systems.belvivio.app.recorder

/** Deletes the given comment. */
suspend fun askDeleteComment(
    flow: SegmentCommentsFlow,
    activity: TranscriptActivity,
    comment: SegmentComments.Comment,
): SegmentCommentsFlow.Outcome =
    flow.delete(activity.id, comment.id)
