/*
 * Tracks prefix-cache creation requests and the token counts their results report. `access$3800`
 * registers a pending future for the request in zza, hands the request to zzS, and suspends until
 * that future completes. zzg builds the streaming generate request, whose error handler reaches
 * the future only while it is still registered. zzf records a positive token count only while the
 * request is pending. The count survives only a successful run, and a single zza(prefix) call or
 * close() clears it.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.guava.await

class zzzt(
  maxNumImages: Int,
  executor: ExecutorService?,
  eventLogger: zzbbn,
) : zzbck(executor, maxNumImages, -1, eventLogger), AutoCloseable {
  /** Pending cache-creation futures, keyed by prefix request. */
  private val zza = ConcurrentHashMap<zzagl, zzro<Boolean>>()

  /** Token counts reported for prefix requests. */
  private val zzc = ConcurrentHashMap<zzagl, Int>()

  init {
    CoroutineScope(zzv().asCoroutineDispatcher())
  }

  /**
   * Creates the cache for [request]. Throws if creation for the same prefix is already running or
   * the creation does not succeed; on failure the stored token count for the prefix is dropped.
   */
  internal suspend fun `access$3800`(request: zzagl): Boolean = coroutineScope {
    val pendingFuture = zzro.zza<Boolean>()
    // putIfAbsent registers the future atomically, so a concurrent second call with an equal
    // request fails with -103 instead of sharing the first call's future.
    if (zza.putIfAbsent(request, pendingFuture) != null) {
      throw GenAiException("Cache creation already in progress for prefix", null, -103)
    }
    // Drops any count left from an earlier run, so only a value recorded by zzf during this run
    // can survive.
    zzc.remove(request)
    val future: ListenableFuture<Boolean> = pendingFuture
    val workerAsync = async { future.await() }
    // Cancels the future once the awaiting coroutine completes or is cancelled, so abandoning the
    // wait also cancels the future.
    workerAsync.invokeOnCompletion { future.cancel(true) }
    var succeeded = false
    try {
      // Results reach zzf through zzh while the request is still in zza, which is what lets their
      // token count be stored.
      zzS(request, null)
      if (!workerAsync.await()) {
        throw GenAiException("Cache creation failed for prefix", null, -103)
      }
      succeeded = true
      true
    } catch (e: GenAiException) {
      pendingFuture.zzi(e)
      throw e
    } finally {
      // Removing the entry in finally stops zzf from recording further counts and cuts off the
      // error handler set in zzg.
      if (zza.remove(request) == null) {
        Log.w(TAG, "Future not found in map for prefix request")
      }
      // On any failure the count is discarded, so zza(prefix) then returns 0.
      if (!succeeded) {
        zzc.remove(request)
      }
    }
  }

  override fun close() {
    zzc.clear()
    super.close()
  }

  /**
   * Reads and removes the count in one step, so a second call for the same prefix returns 0.
   */
  fun zza(prefixParameters: zzagl): Int = zzc.remove(prefixParameters) ?: 0

  /** Falls back to 0 when the base call throws a [GenAiException]. */
  override suspend fun zzb(): Int =
    try {
      super.zzb()
    } catch (e: GenAiException) {
      0
    }

  companion object {
    @JvmStatic
    fun zzm(aicoreResult: zzja): Boolean = true
  }

  override fun zze(aiCoreClient: zzed, aiFeature: zzel): zzek {
    val builder = zzjj.zzd(aiCoreClient)
    builder.zzc(aiFeature)
    return zzjg.zzA(builder.zzd())
  }

  @Throws(GenAiException::class)
  override fun zzg(cacheRequest: Any, callback: StreamingCallback): Any {
    val request = cacheRequest as zzagl
    val prefixMessages = request.zza()
    // An empty prefix is rejected with code 0, while the other failures here use -103.
    if (prefixMessages.isEmpty()) {
      throw GenAiException("Prompt prefix is empty", null, 0)
    }

    val writeEnd = request.zzb() ?: throw GenAiException(
      "File descriptor to write is null",
      null,
      -103,
    )

    val streamingConfig = zzis.zzg()
    streamingConfig.zzc(1)
    streamingConfig.zzd(writeEnd)
    // Looks up the pending future when an error arrives; if the request has already left zza, the
    // error is dropped.
    streamingConfig.zze { error -> zza[request]?.zzh(error) }
    val config = streamingConfig.zzg()

    val generateRequest = zziw.zzy()
    generateRequest.zzq(config)
    generateRequest.zza(prefixMessages)
    return generateRequest.zzu()
  }

  fun zzf(request: zzagl, aicoreResult: zzja): Boolean {
    // A missing or negative count becomes 0, for example -5 gives 0, and 0 is never stored.
    val tokenCount = aicoreResult.zzb()?.zza()?.coerceAtLeast(0) ?: 0
    if (tokenCount > 0 && zza.containsKey(request)) {
      zzc[request] = tokenCount
    }
    return zzm(aicoreResult)
  }

  override fun zzh(cacheRequest: Any, result: Any): Any = zzf(cacheRequest as zzagl, result as zzja)

  override fun zzi(result: Any): Any = zzm(result as zzja)
}

private const val TAG = "CacheCreationProcessor"
