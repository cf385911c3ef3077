/*
 * Runs the transform on the given index map, then passes that same map to saveIndexOf and returns
 * the transform's result.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

/**
 * @param transform A block run on the current index map; the map is saved afterwards and the
 * block's result is returned.
 * @param context Android [Context].
 */
internal class TransformAndSaveIndexLambda(
  private val transform: suspend (Map<String, CacheEntry>) -> Any?,
  private val cacheManager: CacheFileManager,
  private val context: Context
) : suspend (Map<String, CacheEntry>) -> Any? {
  override suspend fun invoke(currentMap: Map<String, CacheEntry>): Any? {
    val result = transform(currentMap)
    // This runs only after transform returns; if transform throws, nothing is saved.
    cacheManager .saveIndexOf(context, currentMap)
    return result
  }
}
