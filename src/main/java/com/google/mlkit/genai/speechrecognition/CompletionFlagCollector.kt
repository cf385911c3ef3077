/*
 * Wraps a download-status collector. A completion status only sets the shared flag and is never
 * forwarded, while every other status, failures included, goes downstream unchanged.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.DownloadStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Collector that wraps another collector and tracks if upstream completed successfully. */
internal class CompletionFlagCollector(
  private val completed: Ref.BooleanRef,
  private val downstream: FlowCollector<DownloadStatus>,
) : FlowCollector<DownloadStatus> {
  override suspend fun emit(value: DownloadStatus) {
    // Downstream never sees the completed status through this collector, so the flag is its only
    // record.
    if (value is DownloadStatus.DownloadCompleted) {
      completed.element = true
    } else if (value is DownloadStatus.DownloadFailed) {
      downstream.emit(value)
    } else {
      downstream.emit(value)
    }
  }
}
