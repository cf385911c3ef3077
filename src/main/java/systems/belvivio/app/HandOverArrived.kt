package systems.belvivio.app

import systems.belvivio.app.recordings.ImportQueue

/**
 * Hands over the recording ids of the arrived items; items without one are skipped.
 */
internal fun handOverArrived(activity: MainActivity, arrived: List<ImportQueue.Item>) =
    activity.handedOver(arrived.mapNotNull { it.recordingId })
