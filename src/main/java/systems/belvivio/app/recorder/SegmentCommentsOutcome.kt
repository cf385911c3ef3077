package systems.belvivio.app.recorder

/** Loads the segment comments outcome for this recording. */
internal suspend fun segmentCommentsOutcome(flow: SegmentCommentsFlow, activity: TranscriptActivity): SegmentCommentsFlow.Outcome =
    flow.view(activity.id)
