/*
 * Turns a throwable into one DownloadFailed status, wrapping a GenAiException built from it, and
 * emits that status to the receiving collector.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<DownloadStatus>.handleDownloadError(throwable: Throwable) {
    emit(DownloadStatus.DownloadFailed(GenAiException(throwable, 8)))
}
