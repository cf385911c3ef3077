package systems.belvivio.app.recorder

/**
 * Oublie un tag du document : le sien, ou celui que le thème a imposé.
 */
internal fun forgetTag(
    flow: SegmentTagsFlow,
    activity: TranscriptActivity,
    tag: String,
    mine: Boolean,
    theme: SegmentTags.ThemeTags?,
): SegmentTagsFlow.LibraryOutcome =
    flow.forget(activity.id, tag, if (mine) null else theme!!.id)
