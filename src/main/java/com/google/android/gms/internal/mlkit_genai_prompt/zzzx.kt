/*
 * Suspend function object that commits a staged cache file. It resolves the file by the name from
 * zzb inside the directory given by zzaav.zzo. If that file exists, it wraps the file, store,
 * context and callback in zzzw and runs it through zzaav.zzq.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Commits a staged cache file through [zzaav.zzq]; returns `false` when the staged file is
 * missing.
 */
internal class zzzx(
  private val cacheStore: zzaav,
  private val context: Context,
  private val cacheFile: zzaax,
  private val callback: Function1<*, *>?,
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    val stagingFile = File(zzaav.zzo(cacheStore, context), cacheFile.zzb())
    if (!stagingFile.exists()) {
      Log.w("CacheFileManager", "Staged cache file not found for commit: ${cacheFile.zzb()}")
      // Returns before zzq runs, so zzzw is never built and the callback is never handed on.
      return false
    }
    return zzaav.zzq(cacheStore, context, zzzw(cacheFile, cacheStore, context, callback))
  }
}
