/*
 * Manages two file-backed caches for a model: one in zzb, keyed by a hash of an input list plus
 * the model name, and session caches in zzc, keyed by session id plus model name. Lookups return
 * an entry only if its model name matches and, for sessions, its session id matches too. When a
 * descriptor opens, the entry is rewritten with the current time, so least-recently-used ordering
 * follows reads. A session cache is written in steps: access$4200 opens a fresh file and records
 * it in zzd as pending, then access$4300 commits it to zzc with eviction, or access$4400 deletes
 * it.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.Log
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

class zzaga(
    private val zzb: zzaav,
    internal val zzc: zzaav
) {

    /**
     * Holds pending session files, keyed as zzA builds them, from access$4200 until access$4300 or
     * access$4400. Each finisher removes the key before using or deleting the file, so only one of
     * them acts on a given pending entry.
     */
    internal val zzd: ConcurrentHashMap<String, zzafl> = ConcurrentHashMap()

    private suspend fun zzB(
        context: Context,
        store: zzaav,
        metadata: zzafh
    ): ParcelFileDescriptor? {
        val cacheHash = metadata.zza()
        // With no stored entry, null is returned and nothing is opened.
        val entry = store.`access$3700`(context, cacheHash) ?: return null
        val pfd: ParcelFileDescriptor? = store.`access$4000`(context, entry)

        // The timestamp is refreshed only when the descriptor opened, so a failed open leaves the
        // eviction order unchanged.
        if (pfd != null) {
            val locationWithTimestamp = zzaff(entry, System.currentTimeMillis())
            store.`access$3900`(context, cacheHash, locationWithTimestamp)
        }
        return pfd
    }

    // Keeps at most 10 caches; returns the least recently used ones beyond that limit.
    internal fun zzC(entries: Map<String, zzafh>): List<zzafh> {
        if (entries.size <= 10) {
            return emptyList()
        }
        // For example, with 13 entries excessCount is 3, and the first three in zzafy order are
        // returned.
        val excessCount = entries.size - 10
        return entries.values
            .sortedWith(zzafy())
            .take(excessCount)
            .onEach { entry ->
                val hash = entry.zza()
                Log.i("ImplicitCacheManager", "Cache limit reached. Remove least recent used cache with name $hash")
            }
    }

    /**
     * Picks the least recently used session caches to remove until at most 50 session caches
     * remain and they take at most 256 MiB in total. Entries for which [zzaey.zzg] holds on the
     * session id are never picked.
     */
    private fun zzD(
        context: Context,
        entries: Map<String, zzafh>
    ): List<zzafh> {
        // Only entries with a session id are counted, so entries without one in the same map add
        // nothing toward the limits.
        val sessions = entries.values.filter { it.zzg() != null }
        var count = sessions.size
        // The totals include protected sessions, which count against the limits but are never
        // picked. If the candidates run out, the loop ends with the limits still exceeded.
        var bytes = sessions.sumOf { zzE(context, it) }
        val candidates =
            sessions
                .filterNot { zza.zzg(it.zzg()) }
                .sortedWith(zzafz())
        val victims = mutableListOf<zzafh>()
        for (victim in candidates) {
            // The limits are checked before each pick. For example, 52 sessions under 256 MiB give
            // two victims, after which count is 50 and the loop stops.
            if (count <= 50 && bytes <= 268435456L) break
            victims += victim
            count--
            bytes -= zzE(context, victim)
            Log.i("ImplicitCacheManager", "Session cache limit reached. Remove least recently used session cache ${victim.zza()}")
        }
        return victims
    }

    private fun zzE(context: Context, metadata: zzafh): Long {
        // Uses the stored size when known, otherwise asks the store for the file size.
        if (metadata.zzj() > 0L) return metadata.zzj()
        return zzc.zzi(context, metadata.zzb())
    }

    internal suspend fun `access$3700`(context: Context, list: List<zzip>, modelName: String): zzafh? {
        return `access$3800`(context, zza.zzi(list), modelName)
    }

    internal suspend fun `access$3800`(context: Context, hash: String, modelName: String): zzafh? {
        // An empty hash from zzaey.zzi means no cache is looked up.
        if (hash.isEmpty()) {
            return null
        }
        val key = zzF(hash, modelName)
        val entry = zzb.`access$3700`(context, key)
        // Requiring a null session id keeps a session entry from being returned here, and the
        // model check rejects an entry recorded for a different model name.
        if (entry != null && entry.zze() == modelName && entry.zzg() == null) {
            return entry
        }
        return null
    }

    internal suspend fun `access$3900`(context: Context, metadata: zzafh): ParcelFileDescriptor? {
        return zzB(context, zzb, metadata)
    }

    internal suspend fun `access$4000`(context: Context, sessionId: String, modelName: String): zzafh? {
        if (sessionId.isBlank()) {
            return null
        }
        val key = zzA(sessionId, modelName)
        val entry = zzc.`access$3700`(context, key)
        // Both the model name and the session id stored in the entry must match the request.
        if (entry != null && entry.zze() == modelName && entry.zzg() == sessionId) {
            return entry
        }
        return null
    }

    internal suspend fun `access$4100`(context: Context, sessionId: String, modelName: String): ParcelFileDescriptor? {
        // zzB on zzc opens the file and refreshes the entry's timestamp.
        val entry = `access$4000`(context, sessionId, modelName) ?: return null
        return zzB(context, zzc, entry)
    }

    internal suspend fun `access$4200`(context: Context, sessionId: String, modelName: String): ParcelFileDescriptor? {
        if (sessionId.isBlank()) {
            return null
        }
        val key = zzA(sessionId, modelName)
        // Drops the file of a previous session cache with the same key before creating a new one.
        val previous = zzd.remove(key)
        if (previous != null) {
            zzc.`access$4400`(context, previous.zzb())
        }
        // Each attempt gets a fresh path from zzaaw.zza(), so a new write never reuses an earlier
        // file.
        val path = zzaaw.zza()
        val pfd: ParcelFileDescriptor? = zzc.`access$4200`(context, path)
        // The pending record is kept only if the open succeeded, so a failed open leaves nothing
        // to commit.
        if (pfd != null) {
            zzd[key] = zzafl(sessionId, modelName, path)
        }
        return pfd
    }

    internal suspend fun `access$4300`(
        context: Context,
        sessionId: String,
        modelName: String,
        count: Int,
        otherCount: Int,
        extra: String?
    ) {
        if (sessionId.isBlank()) {
            return
        }
        val key = zzA(sessionId, modelName)
        // Without a pending entry from access$4200, the commit does nothing. Because the key is
        // removed first, a second commit is also a no-op.
        val pending = zzd.remove(key) ?: return
        val store = zzc
        // The size is read from the written file and stored in the entry, so zzE can use it
        // without asking the store.
        val sizeBytes = store.zzi(context, pending.zzb())
        val path = pending.zzb()
        val now = System.currentTimeMillis()
        val extraOrNull = if (extra != null && !extra.isBlank()) extra else null
        // Negative counts are clamped to 0, for example -3 becomes 0. A blank extra was turned
        // into null above.
        val entry =
            zzafh(
                key,
                path,
                now,
                modelName,
                count.coerceAtLeast(0),
                sessionId,
                otherCount.coerceAtLeast(0),
                extraOrNull,
                sizeBytes
            )
        // zzD is passed as a callback, so eviction runs over the caches map that the store hands
        // to it.
        store.`access$4300`(context, entry) { currentCaches -> zzD(context, currentCaches) }
    }

    internal suspend fun `access$4400`(context: Context, sessionId: String, modelName: String) {
        if (sessionId.isBlank()) {
            return
        }
        val key = zzA(sessionId, modelName)
        // This is the discard path. It performs the same removal as the commit, so only one of the
        // two ever acts on a pending file.
        val pending = zzd.remove(key) ?: return
        zzc.`access$4400`(context, pending.zzb())
    }

    internal suspend fun `access$4500`(
        context: Context,
        sessionKey: String,
    ): Boolean {
        if (sessionKey.isBlank()) {
            return false
        }
        return zza.zzj(sessionKey, zzafr(this, sessionKey, context, null))
    }

    internal suspend fun `access$4600`(context: Context) {
        // Each entry leaves zzd before its file is deleted.
        val iter = zzd.entries.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            iter.remove()
            zzc.`access$4400`(context, entry.value.zzb())
        }

        // The branch uses identity (===). access$5000 makes the same choice for zzb, passing
        // zzafe.zza.
        if (zzc === zzb) {
            zzc.`access$4500`(context, zzafc.zza)
        } else {
            zzc.`access$4700`(context)
        }
    }

    /**
     * Registers a new entry with zeroed counters, no session id and size 0 at a fresh path. An
     * empty hash returns null without touching zzb.
     */
    internal suspend fun `access$4700`(context: Context, list: List<zzip>, modelName: String): Any? {
        val hash = zza.zzi(list)
        if (hash.isEmpty()) {
            return null
        }
        val key = zzF(hash, modelName)
        val path = zzaaw.zza()
        val now = System.currentTimeMillis()
        // A size of 0 makes zzE ask the store for the real file size.
        val entry = zzafh(key, path, now, modelName, 0, null, 0, null, 0L)
        return zzb.`access$4100`(context, entry, zzaft(this))
    }

    internal suspend fun `access$4800`(context: Context, list: List<zzip>, modelName: String, count: Int) {
        val hash = zza.zzi(list)
        if (hash.isEmpty()) {
            return
        }
        val key = zzF(hash, modelName)
        // Updates the entry stored under the same key as access$3800 looks up, passing
        // zzafd(count).
        zzb.`access$3900`(context, key, zzafd(count))
    }

    internal suspend fun `access$4900`(context: Context, metadata: zzafh): Any? {
        return zzb.`access$4600`(context, metadata)
    }

    internal suspend fun `access$5000`(context: Context) {
        if (zzc === zzb) {
            zzb.`access$4500`(context, zzafe.zza)
        } else {
            zzb.`access$4700`(context)
        }
    }

    suspend fun zzi(context: Context, sessionKey: String): Boolean {
        return `access$4500`(context, sessionKey)
    }

    suspend fun zzk(context: Context) {
        `access$4600`(context)
    }

    companion object {
        @JvmField
        val zza = zzaey()

        @Volatile private var zzh: zzaga? = null

        private val zze: ConcurrentHashMap<String, Mutex> = ConcurrentHashMap()
        private val zzf: WeakHashMap<Bitmap, zzaen> = WeakHashMap()
        private val zzg = AtomicInteger()

        @JvmStatic fun zzx(): zzaga? = zzh
        @JvmStatic fun zzy(manager: zzaga) { zzh = manager }
        @JvmStatic fun zzv(): ConcurrentHashMap<String, Mutex> = zze
        @JvmStatic internal fun zzw(): WeakHashMap<Bitmap, zzaen> = zzf
        @JvmStatic fun zzu(): AtomicInteger = zzg

        @JvmStatic
        fun zzA(
            sessionId: String,
            modelName: String
        ): String {
            // For example, "s1" and "m" give "mlkit_session_v1:m:s1".
            return "mlkit_session_v1:$modelName:$sessionId"
        }

        /**
         * For example, "abc" and "m" give "abc_m", a format distinct from the keys zzA builds.
         */
        private fun zzF(resourceName: String, replicaId: String) =
            "${resourceName}_$replicaId"
    }
}
