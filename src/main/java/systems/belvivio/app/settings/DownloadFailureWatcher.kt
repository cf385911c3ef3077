/*
 * Collects download statuses and records in a shared flag whether any of them was a failure.
 */
package systems.belvivio.app.settings

import com.google.mlkit.genai.common.DownloadStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Watches the download flow and notes whether it reported a failure. */
private class DownloadFailureWatcher(private val failed: Ref.BooleanRef) : FlowCollector<DownloadStatus> {
    override suspend fun emit(status: DownloadStatus) {
        // The flag is only ever set here, so one failure stays recorded through later statuses.
        if (status is DownloadStatus.DownloadFailed) failed.element = true
    }
}
