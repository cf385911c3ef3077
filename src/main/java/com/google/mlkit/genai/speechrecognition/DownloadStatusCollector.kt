/*
 * Emits download progress for a recognizer's two models into the receiving collector: an
 * unsupported recognizer gets one failure, AMBIENT_CONTINUOUS is handled first, and
 * AMBIENT_ONESHOT only once CONTINUOUS is present.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.android.gms.internal.mlkit_genai_speech.zzajb
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<DownloadStatus>.collectDownloadStatus(
    recognizer: SpeechRecognizer
) {
    // This check runs before any model query, so an unsupported recognizer never starts a
    // download.
    if (!recognizer.isSupported()) {
        emit(DownloadStatus.DownloadFailed(GenAiException(null, 8)))
        return
    }

    // This value is kept for the ONESHOT step: when true, ONESHOT statuses other than a failure are
    // not forwarded, and only a final DownloadCompleted is emitted.
    val precheckModelAvailable = recognizer.isModelAvailable(zzajb.AMBIENT_CONTINUOUS)
    if (!precheckModelAvailable) {
        var hasDownloadCompleted = false
        recognizer.downloadModelFlow(zzajb.AMBIENT_CONTINUOUS).collect {
            if (it != DownloadStatus.DownloadCompleted) emit(it)
            if (it == DownloadStatus.DownloadCompleted) {
                hasDownloadCompleted = true
            }
        }
        // Skip downloading ONESHOT if CONTINUOUS is not downloaded.
        if (!hasDownloadCompleted) {
            return
        }
    }

    // This line is reached when CONTINUOUS was already present or has just completed; if ONESHOT
    // is already present, the flow ends with a single DownloadCompleted.
    val modelAvailable = recognizer.isModelAvailable(zzajb.AMBIENT_ONESHOT)
    if (modelAvailable) {
        emit(DownloadStatus.DownloadCompleted)
        return
    }
    // Iterate AMBIENT_ONESHOT download flow and:
    // (1) If CONTINUOUS not yet available, or the status is a failure: forward to the caller
    //     through our own |emit|.
    // (2) Once the ONESHOT download has completed, emit |DownloadStatus.DownloadCompleted|
    //     after the collection ends.
    var hasDownloadCompleted = false
    recognizer.downloadModelFlow(zzajb.AMBIENT_ONESHOT).collect {
        if ((!precheckModelAvailable || it is DownloadStatus.DownloadFailed) &&
            it != DownloadStatus.DownloadCompleted) {
            emit(it)
        }
        if (it == DownloadStatus.DownloadCompleted) {
            hasDownloadCompleted = true
        }
    }
    // If the ONESHOT flow ends without a DownloadCompleted, nothing more is emitted here.
    if (hasDownloadCompleted) {
        emit(DownloadStatus.DownloadCompleted)
    }
}
