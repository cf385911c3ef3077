/*
 * Opens a staged cache file for writing inside cacheDirOf(context), creating it if needed and
 * truncating it to empty. It returns null for a blank name or when the open fails.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

internal class OpenStagedCacheFileLambda(
  private val fileName: String,
  private val cacheManager: CacheFileManager,
  private val context: Context
) : suspend (CoroutineScope) -> ParcelFileDescriptor? {
  override suspend fun invoke(scope: CoroutineScope): ParcelFileDescriptor? {
    // A blank name returns null before ensureJobStartedOf runs or any file is touched.
    if (fileName .isBlank()) {
      return null
    }
    cacheManager .ensureJobStartedOf(context)
    val file = File(cacheManager .cacheDirOf(context), fileName)
    // If fileName contains path separators, mkdirs creates the missing parent directories under
    // the cache dir so the open can succeed.
    file.getParentFile()?.mkdirs()
    return try {
      ParcelFileDescriptor.open(
        file,
        ParcelFileDescriptor.MODE_WRITE_ONLY or
          ParcelFileDescriptor.MODE_CREATE or
          ParcelFileDescriptor.MODE_TRUNCATE
      )
    } catch (e: IOException) {
      Log.e("CacheFileManager", "Failed to open staged cache for writing",
          e
        )
      // Removes whatever file is at that path, including one that existed before this call.
      file.delete()
      null
    }
  }
}
