// Stand-in (stubs/): the states of a model download, not in the tree; written from its callers.
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    data class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    data class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    data class DownloadFailed(val e: GenAiException) : DownloadStatus()
}
