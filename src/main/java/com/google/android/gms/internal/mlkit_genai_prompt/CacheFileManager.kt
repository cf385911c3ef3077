/*
 * Keeps a name-keyed index of cache entries, each backed by a file in one directory under the
 * app's files or no-backup storage, and stores that index as a JSON array in a file named index
 * beside them. The first call from a map-using method starts a single background load. That load
 * reads the index, drops entries whose file is gone, and deletes files the index doesn't list;
 * those methods then wait for it to finish. The in-memory map is guarded by entriesMutex, and
 * changing paths rewrite the whole index while still holding the lock, so the file matches the map
 * after each change.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class CacheFileManager(
  private val backgroundExecutor: ExecutorService,
  private val cacheDirName: String,
  private val metadataFactory: CacheEntryFactory,
  private val useNoBackupDir: Boolean
) {

  companion object {
    private const val INDEX_FILE_NAME = "index"
    private const val TAG = "CacheFileManager"
  }

  /**
   * Dispatcher backed by backgroundExecutor; the withContext calls below move file and index work
   * onto it.
   */
  private val scope = CoroutineScope(backgroundExecutor.asCoroutineDispatcher())
  
  /**
   * Guards only the check-and-set of cacheJob, so two concurrent first callers launch one load,
   * not two.
   */
  private val fileMutex = Mutex()

  private var cacheJob: Job? = null
  
  private val entriesMutex = Mutex()
  /**
   * Holds only entries whose file existed at load time or that were added since; read or change it
   * only under entriesMutex.
   */
  private val entries = mutableMapOf<String, CacheEntry>()

  // The index is loaded once; later callers wait for the same job.
  suspend fun ensureJobStarted(context: Context) {
    fileMutex.withLock {
      if (cacheJob == null) {
        cacheJob = scope.launch { loadIndex(context) }
      }
    }
    // The join happens outside fileMutex, so a caller waiting on the load doesn't hold the lock
    // the others need to reach the same join.
    cacheJob?.join()
  }

  /**
   * Gives block the live map under the lock without saving, so any change block makes stays in
   * memory until a later save.
   */
  suspend fun <T> withEntriesLocked(context: Context, block: suspend (MutableMap<String, CacheEntry>) -> T): T {
      ensureJobStarted(context)
      return entriesMutex.withLock {
          block(entries)
      }
  }
  
  /**
   * Rewrites the index after block returns, still inside the lock, so no other change can come
   * between the edit and the save; if block throws, nothing is saved.
   */
  internal suspend fun <T> runLocked(context: Context, block: suspend (MutableMap<String, CacheEntry>) -> T): T {
    ensureJobStarted(context)
    return runWithEntries { entries ->
        block(entries).also { saveIndex(context, entries) }
    }
  }

  /**
   * Takes the lock without waiting for the load; loadIndex needs this because the other helpers
   * join cacheJob, and the load job would then wait on itself.
   */
  internal suspend fun <T> runWithEntries(block: suspend (MutableMap<String, CacheEntry>) -> T): T {
    return entriesMutex.withLock {
        block(entries)
    }
  }

  internal suspend fun getEntry(context: Context, name: String): CacheEntry? {
    // An empty name returns null before the load is even started.
    if (name.isEmpty()) return null
    return withEntriesLocked(context) { entries -> entries[name] }
  }

  internal suspend fun getEntries(context: Context): List<CacheEntry> =
    withEntriesLocked(context) { entries -> entries.values.toList() }

  internal suspend fun updateEntry(context: Context, name: String, update: (CacheEntry) -> CacheEntry) {
    if (name.isEmpty()) return
    ensureJobStarted(context)
    runWithEntries { entries ->
      val entry = entries[name]
      // Only an existing entry is replaced and saved; an unknown name leaves both map and index
      // untouched.
      if (entry != null) {
        entries[name] = update(entry)
        saveIndex(context, entries)
      }
    }
  }

  internal suspend fun putEntry(context: Context, entry: CacheEntry): CacheEntry? =
    withContext(scope.coroutineContext) {
      // Returns the entry previously stored under that name, or null; if its fileName differs, the
      // old file stays until the next load deletes it as unlisted.
      runLocked(context) { entries -> entries.put(entry.name, entry) }
    }

  internal suspend fun writeEntry(context: Context, entry: CacheEntry, writer: (File) -> Unit) {
    withContext(scope.coroutineContext) {
      // The file is written before the entry is listed, so if writer throws, the index never names
      // the file.
      writer(File(getCacheDir(context), entry.fileName))
      runLocked(context) { entries -> entries[entry.name] = entry }
    }
  }

  internal suspend fun getEntryFile(context: Context, name: String): File? =
    withContext(scope.coroutineContext) {
      withEntriesLocked(context) { entries ->
        entries[name]?.let { File(getCacheDir(context), it.fileName) }
      }
    }

  internal suspend fun <T> readEntry(context: Context, entry: CacheEntry, reader: (File) -> T): T =
    withContext(scope.coroutineContext) {
      // Uses the entry's fileName without consulting or waiting for the index, so reader may get a
      // path to a file that no longer exists.
      reader(File(getCacheDir(context), entry.fileName))
    }

  internal suspend fun deleteFile(context: Context, fileName: String): Boolean =
    withContext(scope.coroutineContext) {
      deleteCacheFile(context, fileName)
    }

  internal suspend fun removeEntriesIf(context: Context, predicate: (CacheEntry) -> Boolean) {
    withContext(scope.coroutineContext) {
      runLocked(context) { entries ->
        val removed = entries.values.filter(predicate)
        for (entry in removed) {
          entries.remove(entry.name)
          deleteCacheFile(context, entry.fileName)
        }
      }
    }
  }

  internal suspend fun removeEntry(context: Context, entry: CacheEntry): Boolean =
    removeEntry(context, entry.name)

  internal suspend fun removeEntry(context: Context, name: String): Boolean =
    withContext(scope.coroutineContext) {
      runLocked(context) { entries ->
        entries.remove(name)?.let { deleteCacheFile(context, it.fileName) } ?: false
      }
    }

  internal suspend fun clearAll(context: Context) {
    withContext(scope.coroutineContext) {
      runLocked(context) { entries ->
        for (entry in entries.values) {
          deleteCacheFile(context, entry.fileName)
        }
        entries.clear()
      }
    }
  }

  private suspend fun loadIndex(context: Context) {
    val loadedEntries = withContext(scope.coroutineContext) {
      val loaded = mutableMapOf<String, CacheEntry>()
      val indexFile = getIndexFile(context)
      if (indexFile.exists()) {
        try {
          val text = indexFile.readText()
          val jsonArray = JSONArray(text)
          loaded.putAll(parseEntries(jsonArray))
        } catch (e: Exception) {
          Log.e(TAG, "Failed to load index.", e)
        }
      }
      loaded
    }

    runWithEntries { entries ->
      entries.clear()
      val invalidEntries = mutableListOf<String>()
      for ((key, entry) in loadedEntries) {
        val file = File(getCacheDir(context), entry.fileName)
        // Example: an index listing a and b with only a's file present keeps a and rewrites the
        // index with a alone.
        if (file.isFile) {
          entries[key] = entry
        } else {
          invalidEntries.add(key)
          Log.w(TAG, "Cache file missing for name: $key. Removing from index.")
        }
      }

      if (invalidEntries.isNotEmpty()) {
        saveIndex(context, entries)
      }

      // Removes files left by entries that were removed, replaced or never indexed; the index file
      // itself is spared.
      deleteUnlistedFiles(context, entries.values.map { it.fileName }.toSet())
    }
  }

  internal suspend fun saveIndex(context: Context, entries: Map<String, CacheEntry>) {
      withContext(scope.coroutineContext) {
        val jsonArray = JSONArray()
        for (entry in entries.values) {
          val obj = JSONObject()
          entry.toJson(obj)
          jsonArray.put(obj)
        }
        getIndexFile(context).writeText(jsonArray.toString())
      }
  }

  internal fun getIndexFile(context: Context) = File(getCacheDir(context), INDEX_FILE_NAME)

  internal fun getCacheDir(context: Context): File {
    val applicationContext = context.applicationContext
    val dir = if (useNoBackupDir) {
      // Falls back to filesDir when noBackupFilesDir is null.
      applicationContext.noBackupFilesDir
       ?: applicationContext.filesDir
    } else {
      applicationContext.filesDir
    }
    val cacheDir = File(dir, cacheDirName)
    if (!cacheDir.exists()) {
      cacheDir.mkdirs()
    }
    return cacheDir
  }

  internal fun parseEntries(jsonArray: JSONArray): Map<String, CacheEntry> {
    val map = mutableMapOf<String, CacheEntry>()
    for (i in 0 until jsonArray.length()) {
      val obj = jsonArray.getJSONObject(i)
      val entry = metadataFactory.create(obj)
      // A repeated name keeps the later object: two objects both named a leave only the second.
      if (map.containsKey(entry.name)) {
        Log.w(TAG, "Duplicate cache name: ${entry.name}. Overwriting.")
      }
      map[entry.name] = entry
    }
    return map
  }

  private fun deleteUnlistedFiles(context: Context, validFileNames: Set<String>) {
    getCacheDir(context).listFiles()?.forEach { file ->
      if (file.isFile && file.name != INDEX_FILE_NAME && !validFileNames.contains(file.name)) {
        file.delete()
      }
    }
  }

  private fun deleteCacheFile(context: Context, fileName: String): Boolean {
    val file = File(getCacheDir(context), fileName)
    // A missing file gives false, the same as a failed delete.
    if (file.exists()) {
      return try {
        val deleted = file.delete()
        if (!deleted) {
          Log.w(TAG, "Failed to delete cache file: $fileName.")
        }
        deleted
      } catch (e: SecurityException) {
        Log.e(TAG, "Failed to delete cache file: $fileName", e)
        false
      }
    }
    return false
  }

  fun sizeOf(context: Context, relativePath: String): Long {
     // Resolved under the cache directory without waiting for the load; a blank path, a directory
     // or a missing file gives 0.
     if (relativePath.isBlank()) return 0L
     val file = File(getCacheDir(context), relativePath)
     return if (file.isFile) {
       file.length()
     } else {
       0L
     }
  }
}
