package systems.belvivio.app.recorder

/** Applies the given set of tag annotations. */
suspend fun applyTags(
    flow: SegmentTagsFlow,
    activity: TranscriptActivity,
    next: List<SegmentTags.Annotation>,
): SegmentTagsFlow.Outcome =
    flow.apply(activity.id, next)
