/*
 * Loads the cache index from getIndexFile(context) as a JSON array and turns it into a
 * key-to-CacheEntry map through parseEntries. It never throws for the handled cases and returns an
 * empty map instead: a missing or blank file, a read error, or malformed JSON.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONException

/** Reads the cache index file. */
internal class ReadCacheIndexLambda(
  private val cacheManager: CacheFileManager,
  private val context: Context
) : suspend (CoroutineScope) -> Map<String, CacheEntry> {
  override suspend fun invoke(scope: CoroutineScope): Map<String, CacheEntry> {
    val indexFile: File =  cacheManager .getIndexFile(context)
    if (!indexFile.exists()) return emptyMap()
    return try {
      val jsonString = indexFile.readText()
      if (jsonString.isBlank()) return emptyMap()
      cacheManager .parseEntries(JSONArray(jsonString))
    } catch (e: IOException) {
      Log.e("CacheFileManager", "Failed to read cache index file.",
          e
        )
      emptyMap()
    } catch (e: JSONException) {
      Log.e("CacheFileManager", "Cache index file is corrupted.",
          e
        )
      // Unlike a read error, malformed JSON also deletes the index file, so the next read finds it
      // missing.
      indexFile.delete()
      emptyMap()
    }
  }
}
