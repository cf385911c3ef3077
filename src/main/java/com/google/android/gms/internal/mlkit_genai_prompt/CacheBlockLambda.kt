/*
 * Suspending step that wraps the block in a CacheFileLambda and returns whatever
 * cacheManager.runWithEntriesOf yields for it.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * @param context Android [Context].
 * @param block The logic handed on to [CacheFileLambda].
 */
internal class CacheBlockLambda(
  private val cacheManager: CacheFileManager,
  private val context: Context,
  private val block: (TypedCacheFileTree) -> Any?
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    // Runs first on every invocation, so ensureJobStartedOf always comes before runWithEntriesOf.
    cacheManager .ensureJobStartedOf(context)
    return (cacheManager .runWithEntriesOf(CacheFileLambda(block, cacheManager , context)))
  }
}
