// Stand-in (stubs/): the prompt SDK's cache pieces the tree lacks (cache entries and their factory,
// the cache store the obfuscated sources name zzaav, its update and eviction functions); written
// from their callers. They run over the tree's CacheFileManager and ImplicitCacheMetadata, the
// same things under their other names.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.TextPart
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/** An entry of a cache index: its name, its file, and its JSON form. */
interface CacheEntry {
    val name: String
    val path: String
    val fileName: String get() = path
    val key: String get() = name

    fun toJson(): JSONObject

    /** Writes the JSON form into [obj]. */
    fun toJson(obj: JSONObject) {
        val own = toJson()
        for (k in own.keys()) obj.put(k, own.get(k))
    }
}

/** The key of a cached prompt prefix: the static prefix's hash, then the leading contents. */
class PromptCacheKey(val promptHash: String) {
    /** The hash of the key and the first [count] contents' text. */
    fun matches(contents: List<Content>, count: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(promptHash.toByteArray())
        for (content in contents.take(count)) {
            digest.update(byteArrayOf(content.role.toByte()))
            content.parts.filterIsInstance<TextPart>().forEach { digest.update(it.textString.toByteArray()) }
        }
        return digest.digest().joinToString("", transform = byteHexFormatter1)
    }
}

fun CacheEntry(promptHash: String) = PromptCacheKey(promptHash)

fun interface CacheEntryFactory {
    fun create(obj: JSONObject): CacheEntry
}

typealias zzaay = CacheEntryFactory
typealias zzafh = ImplicitCacheMetadata

fun zzafh.zza() = name
fun zzafh.zzb() = path
fun zzafh.zze() = modelName
fun zzafh.zzg() = sessionId
fun zzafh.zzj() = sizeBytes

val ImplicitCacheMetadata.Companion.zza: zzaay get() = CacheEntryFactory { ImplicitCacheMetadata.fromJson(it) }

internal typealias zzaen = CachedBitmapDigest

internal fun zzaen.zza() = generationId
internal fun zzaen.zzb() = digestHex

/** A new cache file name. */
object zzaaw {
    @JvmStatic fun zza(): String = CacheNameGenerator.generateName()
}

/** A session's cache file still being written. */
class zzafl(val sessionId: String, val modelName: String, val path: String) {
    fun zzb() = path
}

/** A staged cache file, by name. */
class zzaax(private val entry: zzafh) {
    fun zza(): zzafh = entry
    fun zzb(): String = entry.path
}

/** The cache index of a session store and its pending files. */
class CacheIndex(val storage: zzaav, val sessionEntries: MutableMap<String, zzafl>)

/** Matches the entries of one session. */
class SessionFilter(private val sessionId: String) : (CacheEntry) -> Boolean {
    override fun invoke(entry: CacheEntry) = (entry as? zzafh)?.sessionId == sessionId
}

/** The keys the running coroutine holds locks for (see zzaey). */
class zzafa(private val keys: Set<String>) : AbstractCoroutineContextElement(zzafa) {
    fun zza(): Set<String> = keys

    companion object Key : CoroutineContext.Key<zzafa>
}

/** Marks an entry as used now. */
class zzaff(private val entry: zzafh, private val now: Long) : (CacheEntry) -> CacheEntry {
    override fun invoke(current: CacheEntry): CacheEntry = entry.copy(lastAccessTime = now)
}

/** Records how many tokens a cached prefix holds. */
class zzafd(private val count: Int) : (CacheEntry) -> CacheEntry {
    override fun invoke(current: CacheEntry): CacheEntry = (current as zzafh).copy(prefixTokenCount = count)
}

/** Session entries. */
object zzafc {
    @JvmField val zza: (CacheEntry) -> Boolean = { (it as? zzafh)?.sessionId != null }
}

/** Prefix entries. */
object zzafe {
    @JvmField val zza: (CacheEntry) -> Boolean = { (it as? zzafh)?.sessionId == null }
}

/** Least recently used first. */
class zzafy : Comparator<zzafh> {
    override fun compare(a: zzafh, b: zzafh) = a.lastAccessTime.compareTo(b.lastAccessTime)
}

/** Least recently used session first. */
class zzafz : Comparator<zzafh> {
    override fun compare(a: zzafh, b: zzafh) = a.lastAccessTime.compareTo(b.lastAccessTime)
}

/** The prefix entries to evict once a new one is in. */
class zzaft(private val manager: zzaga) : (Map<String, zzafh>) -> List<zzafh> {
    override fun invoke(entries: Map<String, zzafh>) = manager.zzC(entries)
}

/** Clears one session's caches. */
class zzafr(
    private val manager: zzaga,
    private val sessionId: String,
    private val context: Context,
    private val completion: Continuation<*>?,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        removeSessionEntriesLambda(CacheIndex(manager.zzc, manager.zzd), sessionId, context)()
}

/** Commits a staged file into the index. */
class zzzw(
    private val cacheFile: zzaax,
    private val store: zzaav,
    private val context: Context,
    private val callback: Function1<*, *>?,
) : suspend (MutableMap<String, CacheEntry>) -> Any? {
    override suspend fun invoke(entries: MutableMap<String, CacheEntry>): Any? {
        entries[cacheFile.zza().name] = cacheFile.zza()
        return true
    }
}

/** Drops the entries whose name starts with a prefix. */
class zzzy(private val prefix: String, private val store: zzaav, private val context: Context) :
    suspend (MutableMap<String, CacheEntry>) -> Any? {
    override suspend fun invoke(entries: MutableMap<String, CacheEntry>): Any? =
        entries.keys.filter { it.startsWith(prefix) }.onEach { entries.remove(it) }.isNotEmpty()
}

/** A read-only view of a cache's entries and folder. */
class TypedCacheFileTree(val entries: Map<String, CacheEntry>, val dir: File)

/** Runs a block over the cache's entries. */
class CacheFileLambda(
    private val block: (TypedCacheFileTree) -> Any?,
    private val manager: CacheFileManager,
    private val context: Context,
) : suspend (MutableMap<String, CacheEntry>) -> Any? {
    override suspend fun invoke(entries: MutableMap<String, CacheEntry>): Any? =
        block(TypedCacheFileTree(entries.toMap(), manager.cacheDirOf(context)))
}

/** Puts an entry whose file is about to be written. */
class WriteCacheFileLambda(
    private val key: String,
    private val manager: CacheFileManager,
    private val context: Context,
    private val entry: CacheEntry,
    private val block: (ParcelFileDescriptor) -> Unit,
) : suspend (MutableMap<String, CacheEntry>) -> Any? {
    override suspend fun invoke(entries: MutableMap<String, CacheEntry>): Any? = entries.put(key, entry)
}

suspend fun CacheFileManager.ensureJobStartedOf(context: Context) = ensureJobStarted(context)
suspend fun <T> CacheFileManager.runWithEntriesOf(block: suspend (MutableMap<String, CacheEntry>) -> T): T = runWithEntries(block)
suspend fun <T> CacheFileManager.runLockedOf(context: Context, block: suspend (MutableMap<String, CacheEntry>) -> T): T = runLocked(context, block)
suspend fun CacheFileManager.saveIndexOf(context: Context, entries: Map<String, CacheEntry>) = saveIndex(context, entries)
fun CacheFileManager.cacheDirOf(context: Context): File = getCacheDir(context)

/** Drops an entry whose file could not be opened. */
suspend fun CacheFileManager.runInScopeOf(context: Context, key: String) = removeEntry(context, key)

/** The cache store: a CacheFileManager under the names the obfuscated sources call. */
class zzaav(executor: java.util.concurrent.ExecutorService, dirName: String, factory: zzaay, noBackup: Boolean) {
    private val files = CacheFileManager(executor, dirName, factory, noBackup)

    suspend fun `access$3700`(context: Context, key: String): zzafh? = files.getEntry(context, key) as? zzafh

    suspend fun `access$3900`(context: Context, key: String, update: (CacheEntry) -> CacheEntry) =
        files.updateEntry(context, key, update)

    suspend fun `access$4000`(context: Context, entry: zzafh): ParcelFileDescriptor? =
        files.readEntry(context, entry) { file ->
            if (file.isFile) ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) else null
        }

    suspend fun `access$4100`(context: Context, entry: zzafh, evict: (Map<String, zzafh>) -> List<zzafh>): Any? {
        val pfd = OpenCacheFileLambda(entry, files, context) {}.invoke(kotlinx.coroutines.GlobalScope)
        evictAfter(context, evict)
        return pfd
    }

    suspend fun `access$4200`(context: Context, fileName: String): ParcelFileDescriptor? =
        OpenStagedCacheFileLambda(fileName, files, context).invoke(kotlinx.coroutines.GlobalScope)

    suspend fun `access$4300`(context: Context, entry: zzafh, evict: (Map<String, zzafh>) -> List<zzafh>) {
        files.putEntry(context, entry)
        evictAfter(context, evict)
    }

    suspend fun `access$4400`(context: Context, fileName: String): Boolean = files.deleteFile(context, fileName)

    suspend fun `access$4500`(context: Context, predicate: (CacheEntry) -> Boolean) = files.removeEntriesIf(context, predicate)

    suspend fun `access$4600`(context: Context, entry: zzafh): Boolean = files.removeEntry(context, entry)

    suspend fun `access$4700`(context: Context) = files.clearAll(context)

    fun zzi(context: Context, path: String): Long = files.sizeOf(context, path)

    suspend fun deleteFile(context: Context, path: String): Boolean = files.deleteFile(context, path)

    /** Removes the entries [filter] matches; true when any was there. */
    suspend fun deleteMatching(context: Context, filter: (CacheEntry) -> Boolean): Boolean {
        val any = files.getEntries(context).any(filter)
        files.removeEntriesIf(context, filter)
        return any
    }

    private suspend fun evictAfter(context: Context, evict: (Map<String, zzafh>) -> List<zzafh>) {
        val all = files.getEntries(context).filterIsInstance<zzafh>().associateBy { it.name }
        for (victim in evict(all)) files.removeEntry(context, victim)
    }

    companion object {
        @JvmStatic suspend fun zzq(store: zzaav, context: Context, block: suspend (MutableMap<String, CacheEntry>) -> Any?): Any? =
            store.files.runLockedOf(context, block)

        @JvmStatic fun zzo(store: zzaav, context: Context): File = store.files.cacheDirOf(context)
    }
}
