/*
 * Opens a write-only descriptor for a cache entry's file, located at the entry's fileName inside
 * cacheDirOf(context). Before opening, it hands a WriteCacheFileLambda to runLockedOf. If the open
 * fails, it logs the error, calls runInScopeOf with the entry's key, and returns null instead of a
 * descriptor.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * @param entry The [CacheEntry] to be written.
 * @param context Android [Context].
 */
internal class OpenCacheFileLambda(
  private val entry: CacheEntry,
  private val cacheManager: CacheFileManager,
  private val context: Context,
  private val block: (ParcelFileDescriptor) -> Unit
) : suspend (CoroutineScope) -> ParcelFileDescriptor? {
  override suspend fun invoke(scope: CoroutineScope): ParcelFileDescriptor? {
    val key = entry.key
    val file =  File(cacheManager .cacheDirOf(context), entry.fileName)
    // This call is made before the open below, so the locked step runs first on every invocation.
    cacheManager .runLockedOf(context,  WriteCacheFileLambda(key, cacheManager, context, entry, block))
    return try {
      ParcelFileDescriptor.open(
        file,
        ParcelFileDescriptor.MODE_WRITE_ONLY or
          ParcelFileDescriptor.MODE_CREATE
      )
    } catch (e: IOException) {
      Log.e("CacheFileManager", "Failed to open cache for writing",
          e
        )
      cacheManager .runInScopeOf(context, key)
      null
    }
  }
}
