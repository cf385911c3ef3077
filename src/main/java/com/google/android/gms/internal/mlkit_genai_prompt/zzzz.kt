/*
 * Suspend function object that builds a zzzy from the prefix, store and context and returns
 * whatever zzaav.zzq yields for it.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Runs the staging work for [prefix] through [zzaav.zzq]. */
internal class zzzz(
  private val cacheStore: zzaav,
  private val context: Context,
  private val prefix: String,
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? =
    zzaav.zzq(cacheStore, context, zzzy(prefix, cacheStore, context))
}
