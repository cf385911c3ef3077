/*
 * Flag-setting wrapper like CompletionFlagCollector, with intermediate statuses optionally
 * suppressed. Completion sets the shared flag without being forwarded, failures always reach
 * downstream, and other statuses pass only when dropIntermediate is false.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.DownloadStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that wraps another collector and tracks if upstream completed successfully. Failures
 * are always forwarded downstream; other statuses are forwarded unless [dropIntermediate] is set.
 */
internal class ConditionalCompletionCollector(
  private val completed: Ref.BooleanRef,
  private val downstream: FlowCollector<DownloadStatus>,
  private val dropIntermediate: Boolean,
) : FlowCollector<DownloadStatus> {
  override suspend fun emit(value: DownloadStatus) {
    if (value is DownloadStatus.DownloadCompleted) {
      completed.element = true
    } else if (value is DownloadStatus.DownloadFailed) {
      downstream.emit(value)
    } else if (!dropIntermediate) {
      downstream.emit(value)
    }
  }
}
