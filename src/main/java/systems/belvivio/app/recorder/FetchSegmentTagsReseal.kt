/*
 * Asks the segment tags flow to reseal the current recording's tags against the given view, and
 * discards any exception it throws.
 */
package systems.belvivio.app.recorder

/**
 * Reseals the recording's segment tags if they are stale, ignoring any failure.
 */
internal class FetchSegmentTagsReseal(
    private val flow: SegmentTagsFlow,
    private val activity: TranscriptActivity,
    private val view: SegmentTags.View,
) {
    suspend fun execute() {
        runCatching { flow.resealIfStale(activity.id, view) }
    }
}
