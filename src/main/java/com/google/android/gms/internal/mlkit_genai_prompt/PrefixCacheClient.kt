/*
 * Runs prompt inference against a cached prompt prefix. streamWithCache registers the call's
 * PrefixParameters under a fresh RequestWrapper in an identity map, then runs inference through
 * zzS; zzg and zzh look that entry up by the same wrapper. When a write descriptor is given, a
 * future reporting the cache write is awaited after inference, and a false result becomes a
 * GenAiException. Cleanup always removes the entry, and close cancels every future still
 * registered.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentResponse
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.guava.await

class PrefixCacheClient(
    threadConfig: Int,
    executor: ExecutorService,
    eventLogger: zzbbn,
) : zzbck(executor, threadConfig, -1, eventLogger), AutoCloseable {

  private val cacheScope = CoroutineScope(workerExecutor.asCoroutineDispatcher())
  /**
   * Keyed by identity so concurrent calls with equal wrappers keep separate entries.
   */
  private val cacheEntries = Collections.synchronizedMap(IdentityHashMap<RequestWrapper, zzagf>())

  /**
   * A GenAiException from the base implementation becomes 0 instead of propagating.
   */
  override suspend fun zzb(): Int = try {
    super.zzb()
  } catch (e: GenAiException) {
    0
  }

  protected fun buildResponse(request: RequestWrapper, aicoreResult: zzja): GenerateContentResponse {
    // Null when the request was not registered by streamWithCache, leaving the count at 0.
    val params = cacheEntries[request]?.zza()

    // Only prefixes without a session id report a cached token count.
    var validTokenCount = 0
    if (params != null && params.sessionId.isNullOrBlank()) {
      // With no session id: count 12 plus a read descriptor gives 12, count 0 plus a read
      // descriptor gives -1, a negative count gives -1, and no read descriptor gives 0.
      if (params.prefixTokenCount >= 0) {
        if (params.fileDescriptorToRead != null) {
          validTokenCount = if (params.prefixTokenCount > 0) params.prefixTokenCount else -1
        }
      } else {
        validTokenCount = -1
      }
    }

    return zzacv.zzf(aicoreResult, validTokenCount)
  }

  override fun zze(aiCoreClient: zzed, aiFeature: zzel): zzek {
    val builder = zzjj.zzd(aiCoreClient)
    builder.zzc(aiFeature)
    return zzjg.create(builder.zzd())
  }

  @Throws(GenAiException::class)
  override fun zzg(
      requestWrapper: RequestWrapper,
      callback: StreamingCallback?,
  ) = run {
    // Error -103 covers requests never registered or already removed in cleanup.
    val params = cacheEntries[requestWrapper]
        ?: throw GenAiException("Prefix parameters not found for request", null, -103)

    zzacv.zzg(
        requestWrapper,
        callback,
        buildInferenceOptions(params.zza(), params.zzb()),
    )
  }

  override fun zzh(request: RequestWrapper, aicoreResult: zzja): GenerateContentResponse {
    return buildResponse(request, aicoreResult)
  }

  /**
   * Responses built without a request carry a token count of 0.
   */
  override fun zzi(aicoreResult: zzja): GenerateContentResponse {
    return zzacv.zzf(aicoreResult, 0)
  }

  @Throws(GenAiException::class)
  private fun buildInferenceOptions(
    params: PrefixParameters,
    pendingCache: zzro<Boolean>?,
  ): zzis {
    val prefixMessages = params.prefixMessages
    val sessionId = params.sessionId?.takeIf { it.isNotBlank() }
    val isSessionOnly = sessionId != null

    // A session id may stand in for prefix messages; with neither, there is nothing to cache.
    if (prefixMessages.isEmpty() && !isSessionOnly) {
      throw GenAiException("Prompt prefix is empty", null, 0)
    }

    val readFd = params.fileDescriptorToRead
    val writeFd = params.fileDescriptorToWrite
    val needsCacheWrite = isSessionOnly && prefixMessages.isEmpty() && writeFd != null

    // A session-only call with no messages and a write descriptor may omit the read descriptor;
    // every other call needs one.
    if (readFd == null && !needsCacheWrite) {
      throw GenAiException("File descriptor to read is null", null, -103)
    }

    return zzis.zzg().apply {
      zza(prefixMessages)
      zzb(readFd)
      zzd(writeFd)
      zzf(sessionId)
      pendingCache?.let { zze(zzage(it)) }
    }.build()
  }

  suspend fun streamWithCache(
      request: RequestWrapper,
      params: PrefixParameters,
      callback: StreamingCallback,
  ): GenerateContentResponse = coroutineScope {
    // A fresh wrapper gives this call its own key in the identity map.
    val originalWrapper = RequestWrapper(
        request.generateContentRequest,
        request.outputClass,
        request.includeSchemaInPrompt,
    )

    // Created only when a cache file is to be written.
    val pendingGuavaFuture = params.fileDescriptorToWrite?.let { zzro.zza<Boolean>() }

    cacheEntries[originalWrapper] = zzagf(params, pendingGuavaFuture)

    try {
      val deferredCache = pendingGuavaFuture?.let { future ->
        val deferred = async { future.await() }
        // Ties the future's lifetime to the deferred, so it is cancelled if this scope is
        // cancelled.
        deferred.invokeOnCompletion { future.cancel(false) }
        deferred
      }

      val response = zzS(originalWrapper, callback)

      if (deferredCache != null) {
        // Awaited after inference so the failure exception can carry the response.
        val success = deferredCache.await()
        if (!success) {
          throw GenAiException("Cache write failed during inference", zzagd(response), -103)
        }
      }
      response
    } finally {
      pendingGuavaFuture?.let { future ->
        if (!future.isDone || future.isCancelled) {
          future.cancel(false)
          runCatching { params.fileDescriptorToWrite?.close() }
        }
      }
      cacheEntries.remove(originalWrapper)
    }
  }

  override fun close() {
    // Iterating a synchronized map's view needs its lock; futures are cancelled after the lock is
    // released.
    val pending = synchronized(cacheEntries) {
      cacheEntries.values.mapNotNull { it.zzb() }.also {
        cacheEntries.clear()
      }
    }
    pending.forEach { it.cancel(false) }
    super.close()
  }

  companion object {
    const val DEFAULT_VALUE = 0
  }
}
