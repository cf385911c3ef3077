/*
 * On-device copies: transcripts by recording and mode, the note cache (bases, trees, notes and
 * pending drafts) and the sealed-titles cache. Each entry is a file under filesDir/offline, sealed
 * with a key of the Android keystore (DeviceSeal); its plaintext is the save time (8 bytes,
 * big-endian ms) followed by the UTF-8 text. Transcripts older than MAX_AGE_MS are pruned.
 */
package systems.belvivio.app.recordings

import android.content.Context
import systems.belvivio.app.MainActivity
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.audio.DeviceSeal
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer

object OfflineStore {
    /** A stored value and the time it was saved (ms). */
    class Saved<T>(val value: T, val at: Long)

    private const val ALIAS = "conclave_offline"
    private const val MAX_AGE_MS = 30L * 86_400_000L
    /** Below this much free space, optional copies are not made. */
    private const val LOW_BYTES = 200L * 1024 * 1024

    private fun root(ctx: Context) = File(ctx.applicationContext.filesDir, "offline")
    private fun dir(ctx: Context, vararg parts: String) = parts.fold(root(ctx)) { d, p -> File(d, enc(p)) }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    @Synchronized
    private fun write(file: File, text: String?) {
        if (text == null) { file.delete(); return }
        file.parentFile?.mkdirs()
        val plain = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array() + text.toByteArray(Charsets.UTF_8)
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(DeviceSeal.seal(ALIAS, plain))
        tmp.renameTo(file)
    }

    private fun read(file: File): Saved<String>? {
        if (!file.isFile) return null
        val plain = runCatching { DeviceSeal.open(ALIAS, file.readBytes()) }.getOrNull() ?: return null
        return Saved(String(plain, 8, plain.size - 8, Charsets.UTF_8), ByteBuffer.wrap(plain, 0, 8).long)
    }

    // ---- transcripts -------------------------------------------------------------------------

    fun has(ctx: Context, id: String, mode: String): Boolean = dir(ctx, "t", id, mode).isFile
    fun putTranscript(ctx: Context, id: String, mode: String, body: String) = write(dir(ctx, "t", id, mode), body)
    fun transcript(ctx: Context, id: String, mode: String): Saved<String>? = read(dir(ctx, "t", id, mode))
    fun transcriptModes(ctx: Context, id: String): Collection<String> =
        dir(ctx, "t", id).list()?.filterNot { it.endsWith(".tmp") }?.map(::dec).orEmpty()

    fun forget(ctx: Context, id: String) { dir(ctx, "t", id).deleteRecursively() }

    /** Drops transcripts saved more than MAX_AGE_MS ago, then what CachePolicy evicts ([gone]: recordings deleted, at once); returns how many. */
    fun prune(ctx: Context, gone: Set<String> = emptySet()): Int {
        val now = System.currentTimeMillis()
        val old = File(root(ctx), "t").walkBottomUp().filter { it.isFile && now - it.lastModified() > MAX_AGE_MS }.toList()
        old.forEach { it.delete() }
        val evicted = evict(ctx, now, gone)
        File(root(ctx), "t").listFiles()?.filter { it.list()?.isEmpty() == true }?.forEach { it.delete() }
        return old.size + evicted
    }

    /**
     * Keeps the transcripts and the documents kept (RecapDocument's cache) within CachePolicy's
     * caps: counts and size, lower on low storage, documents before texts, pinned recordings kept.
     */
    private fun evict(ctx: Context, now: Long, gone: Set<String>): Int {
        val texts = File(root(ctx), "t").listFiles().orEmpty().flatMap { d ->
            d.listFiles().orEmpty().filter { it.isFile }.map { CachePolicy.Item(dec(d.name), it.path, CachePolicy.Kind.TEXT, it.length(), it.lastModified()) }
        }
        val docs = File(ctx.applicationContext.cacheDir, "documents").listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".pdf") }
            .map { CachePolicy.Item(it.name.removeSuffix(".pdf").substringBefore(".doc."), it.path, CachePolicy.Kind.DOCUMENT, it.length(), it.lastModified()) }
        val pinned = Vault.favorites(ctx) + MainActivity.cachedRecordings(ctx).filter { it.keep == true }.map { it.id }
        val out = CachePolicy.evict(texts + docs, pinned = pinned, gone = gone, now = now, lowStorage = lowStorage(ctx))
        out.forEach { File(it).delete() }
        return out.size
    }

    // ---- notes -------------------------------------------------------------------------------

    fun notes(ctx: Context, name: String): Saved<String>? = read(dir(ctx, "n", name))

    /** Null deletes the entry. */
    fun putNotes(ctx: Context, name: String, text: String?) = write(dir(ctx, "n", name), text)

    /** The note entries, oldest first. */
    fun notesNames(ctx: Context): List<String> =
        File(root(ctx), "n").listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?.sortedBy { it.lastModified() }?.map { dec(it.name) }.orEmpty()

    // ---- sealed titles -------------------------------------------------------------------------

    fun sealedTitles(ctx: Context): String? = read(dir(ctx, "titles"))?.value
    fun putSealedTitles(ctx: Context, text: String) = write(dir(ctx, "titles"), text)

    // ---- the whole store -----------------------------------------------------------------------

    fun size(ctx: Context): Long = root(ctx).walk().filter { it.isFile }.sumOf { it.length() }

    fun lowStorage(ctx: Context): Boolean = ctx.applicationContext.filesDir.usableSpace < LOW_BYTES

    /** Clears the copies of server content (transcripts, titles); pending note drafts stay. */
    fun clearCopies(ctx: Context) {
        File(root(ctx), "t").deleteRecursively()
        File(root(ctx), enc("titles")).delete()
    }

    /** Forgets everything (the phone leaves the Conclave). */
    fun forgetAll(ctx: Context) { root(ctx).deleteRecursively() }
}
