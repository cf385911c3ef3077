/*
 * Exposes BaseEngine's future-based internal operations as suspend functions. Each one calls the
 * matching internal method and suspends on the kotlinx-coroutines Guava await until the future
 * completes. Failures surface as the exception that completes the future, except in the status
 * check, which catches GenAiException.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.guava.await

// The start method id is not passed on; the base engine always gets -1.
abstract class BaseGenAiEngine(
  executor: ExecutorService?,
  runnerMemPoolSize: Int,
  startMethodId: Int,
  eventLogger: EventLogger,
) : BaseEngine(executor, runnerMemPoolSize, -1, eventLogger) {

  /**
   * The Throws annotation declares GenAiException for Java callers, because Kotlin itself does not
   * check exceptions.
   */
  @Throws(GenAiException::class)
  suspend fun getBaseModelName(): String = getBaseModelNameInternal().await()

  suspend fun runInference(request: Any?, callback: StreamingCallback?) =
    runInferenceInternal(request, callback).await()

  suspend fun download(callback: DownloadCallback?) {
    downloadFeatureInternal(callback).await()
  }

  suspend fun prepareInferenceEngine() {
    prepareInferenceEngineInternal().await()
  }

  suspend fun getTokenInfo(request: Any?): TokenInfo = getTokenInfoInternal(request).await()

  suspend fun getTokenCapacity(): Int = getTokenCapacityInternal().await()

  // A failed status check is reported as status 0.
  open suspend fun checkFeatureStatus(): Int {
    return try {
      // Only GenAiException is caught here. Other failures, including cancellation of the calling
      // coroutine, still propagate.
      checkFeatureStatusInternal().await()
    } catch (e: GenAiException) {
      Log.w("GenAiProcessorKt", "checkFeatureStatus failed", e)
      0
    }
  }
}
