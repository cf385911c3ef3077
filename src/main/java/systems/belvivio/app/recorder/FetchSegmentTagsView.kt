/*
 * Delegates to the flow's view lookup with the activity's recording id and returns its outcome
 * unchanged.
 */
package systems.belvivio.app.recorder

/** Fetches the segment tags of the current recording. */
internal class FetchSegmentTagsView(
    private val flow: SegmentTagsFlow,
    private val activity: TranscriptActivity,
) {
    suspend fun execute(): SegmentTagsFlow.Outcome = flow.view(activity.id)
}
