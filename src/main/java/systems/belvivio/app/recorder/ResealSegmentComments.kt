/*
 * Re-seals stale comments for the activity's recording and passes the negated read-only flag, so
 * the caller carries on even when this throws.
 */
package systems.belvivio.app.recorder

/** Reseals stale segment comments; failures are ignored. */
internal suspend fun resealSegmentComments(
    flow: SegmentCommentsFlow,
    activity: TranscriptActivity,
    view: SegmentComments.View,
) {
    runCatching { flow.resealStale(activity.id, view, !activity.readOnly) }
}
