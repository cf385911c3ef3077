package systems.belvivio.app.recorder

/**
 * [TranscriptActivity.estimatedPageHeight] as a plain function for the frame.
 */
internal fun TranscriptActivity.pageHeightForFrame(): Int = estimatedPageHeight()
