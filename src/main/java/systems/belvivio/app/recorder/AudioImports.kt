/*
 * Keeps a queue of audio files to send to the box, stored in shared preferences, in which each row
 * moves from COPYING to QUEUED, then SENDING, and ends as SENT or FAILED. [add] copies picker
 * content into private storage and [addRecording] moves a phone recording in; each writes its row
 * under [lock] and then calls [enqueue], which appends to one unique WorkManager chain.
 * [ImportWorker] takes rows one at a time from [ImportQueue.next], uploads each one, and writes
 * the outcome back. The rows outlive the process, but [copying], [progress] and [sealing] exist
 * only in memory, so [reconcile] uses [copying] to tell live copies from orphans. Listeners added
 * with [onChange] are called after each visible change.
 */
package systems.belvivio.app.recorder

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.recordings.AudioImport
import systems.belvivio.app.recordings.ImportQueue
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.sync.Notifications

/**
 * The phone-side queue of audio files to upload to the box. Every chosen file
 * goes through a [ImportQueue.State.COPYING] step first: the picker's content
 * `Uri` is copied into app storage before the row is queued for upload.
 *
 * Also queues recordings made on this phone ([addRecording]): same queue,
 * same upload loop.
 *
 * The queue is kept in shared preferences, so it survives the process.
 */
object AudioImports {
    private const val PREFS = "audio_imports"
    private const val KEY = "queue"
    private const val DIR = "imports"
    /**
     * Every [enqueue] call uses this one unique work name, so all upload passes share a single
     * WorkManager chain.
     */
    private const val UNIQUE = "audio-imports"
    private const val NOTIFICATION_ID = 4103
    /**
     * Given to phone recordings whatever their file extension is.
     */
    const val RECORDED_MIME = "audio/mp4"

    /**
     * A copy-on-write set lets [changed] iterate safely while copy threads, the worker and the UI
     * add or remove listeners.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Every read-modify-write of the stored queue runs inside this monitor, so a copy thread and
     * the worker never interleave their reads and writes of the same preference key.
     */
    private val lock = Any()

    /**
     * Files still being copied in THIS process. A `COPYING` row with no entry
     * here cannot ever finish (its owning thread died with the process); it
     * waits for [reconcile] to fail it.
     */
    private val copying = CopyOnWriteArraySet<String>()

    /** The import currently on the wire, and its upload progress. */
    @Volatile
    private var progress: Triple<String, Long, Long>? = null

    /** Ids of imports whose bytes are all sent and that wait for the server to finish. */
    private val sealing = CopyOnWriteArraySet<String>()

    /**
     * Builds a fresh view over the single preference key on every call; writing null removes the
     * key.
     */
    private fun layer(ctx: Context): PersistedChanges<Set<String>, ImportQueue.Item> {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return ImportQueue.layer(
            object : PersistedChanges.Store {
                override fun read(): String? = prefs.getString(KEY, null)
                override fun write(text: String?) {
                    // commit writes synchronously, so the new queue is stored before the caller
                    // releases [lock].
                    prefs.edit().apply { text?.let { putString(KEY, it) } ?: remove(KEY) }.commit()
                }
            },
        )
    }

    fun onChange(listener: () -> Unit) { listeners.add(listener) }
    fun offChange(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * Each listener runs under runCatching, so one that throws neither skips the others nor breaks
     * the copy thread or worker that called it.
     */
    private fun changed() {
        for (listener in listeners) runCatching { listener() }
    }

    /**
     * Returns a snapshot taken at the current time; later writes do not change the returned list.
     */
    fun items(ctx: Context): List<ImportQueue.Item> =
        synchronized(lock) { layer(ctx).entries(System.currentTimeMillis()).map { it.change } }

    /** Progress of the import currently on the wire, if it is this one. */
    fun sent(id: String): Pair<Long, Long>? =
        progress?.takeIf { it.first == id }?.let { it.second to it.third }

    /** True once this import's bytes are all sent and the server is finishing it. */
    fun sealing(id: String): Boolean = id in sealing

    /**
     * [update] also writes its changed row through this method, under the same id.
     */
    private fun put(ctx: Context, item: ImportQueue.Item) {
        synchronized(lock) { layer(ctx).add(item.id, item, System.currentTimeMillis()) }
    }

    /**
     * Returns null and writes nothing when the id is gone, for example after [remove] during a
     * copy. The nested synchronized call in [put] works because JVM monitors are reentrant.
     */
    private fun update(ctx: Context, id: String, change: (ImportQueue.Item) -> ImportQueue.Item): ImportQueue.Item? =
        synchronized(lock) {
            val current = layer(ctx).entries(System.currentTimeMillis())
                .find { it.key == id }?.change ?: return null
            val next = change(current)
            put(ctx, next)
            next
        }

    /**
     * Reconciles the queue with the ids the server reports. Copies orphaned by
     * a process death become failed rows, and every stored file whose id
     * belongs neither to a kept row with a local copy nor to a copy running
     * in this process is deleted.
     */
    fun reconcile(ctx: Context, serverIds: Set<String>) {
        // The whole pass holds [lock], so rows are not added or rewritten between failing orphans,
        // reconciling and deleting files.
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val ids = layer(ctx)
            val current = ids.entries(now).map { it.change }
            // A row counts as an orphan here only if its id is missing from [copying]; it is
            // rewritten as FAILED in place.
            for (item in ImportQueue.orphanCopies(current, copying)) {
                ids.add(
                    item.id,
                    item.copy(
                        state = ImportQueue.State.FAILED,
                        error = L.t(R.string.audio_imports_copie_interrompue_importez_fichier_nouve),
                    ),
                    now,
                )
            }
            // Only the rows that reconcile keeps decide which stored files survive.
            val kept = ids.reconcile(serverIds, now).map { it.change }
            // A stored file lives only as long as a row that points to a
            // local copy, or a copy running in this process.
            val live = kept.filter { it.path != null }.map { it.id }.toSet() + copying
            // The id is the name up to the first dot, so the .part of a live
            // copy is kept as well.
            dir(ctx).listFiles()
                ?.filter { it.name.substringBefore('.') !in live }
                ?.forEach { it.delete() }
        }
    }

    /**
     * mkdirs runs on every call, so callers can list files or create targets without checking the
     * directory first.
     */
    private fun dir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, DIR).apply { mkdirs() }

    /**
     * Reads a single provider row, and takes each column only when it exists and is non-null. If
     * the query throws, every field stays null, and the upload is then refused or given fallbacks
     * further on.
     */
    private fun meta(ctx: Context, uri: Uri): Meta {
        val resolver = ctx.contentResolver
        var name: String? = null
        var size: Long? = null
        var modified: Long? = null
        runCatching {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        .takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { name = cursor.getString(it) }
                    cursor.getColumnIndex(OpenableColumns.SIZE)
                        .takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { size = cursor.getLong(it) }
                    // The documents provider column, which is already in milliseconds.
                    cursor.getColumnIndex("last_modified")
                        .takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let { modified = cursor.getLong(it) }
                    // MediaStore's date_modified is in seconds.
                    if (modified == null)
                        // For example, 1000 seconds becomes 1,000,000 ms; a zero or negative value
                        // leaves [modified] null.
                        cursor.getColumnIndex("date_modified")
                            .takeIf { it >= 0 && !cursor.isNull(it) }
                            ?.let { modified = cursor.getLong(it).takeIf { s -> s > 0 }?.times(1000) }
                }
            }
        }
        // A file URI is in no content database: its segment is the name.
        if (name == null && uri.scheme == "file") name = uri.lastPathSegment
        // The type query is guarded on its own, so a provider that throws here still yields the
        // name and size.
        return Meta(name, size, modified, runCatching { resolver.getType(uri) }.getOrNull())
    }

    /**
     * Copies every chosen file in and queues it. Each copy runs on its own
     * thread, or on the calling thread when [wait] is set. [source] is stored
     * on every entry ([ImportQueue.Item.source]).
     *
     * Returns one readable line per file that was refused; a failed copy
     * surfaces later as a failed row.
     */
    fun add(ctx: Context, uris: List<Uri>, source: String? = null, wait: Boolean = false): List<String> {
        // Only the application context reaches the copy threads, so they hold no reference to an
        // Activity.
        val appContext = ctx.applicationContext
        val refused = ArrayList<String>()
        for (uri in uris) {
            val meta = meta(appContext, uri)
            val mime = AudioImport.mimeFor(meta.name, meta.type)
            // A non-null refusal skips this file. A null refusal is taken to mean that mime is
            // known, which the !! below depends on.
            val refusal = AudioImport.refusal(mime, meta.size)
            if (refusal != null) {
                // For example, a refusal "Too large" for the file a.wav gives "a.wav : too large".
                refused.add("${AudioImport.displayName(meta.name)} : ${refusal.replaceFirstChar { c -> c.lowercase() }}")
                continue
            }
            // Sixteen hex characters from a random UUID with its dashes removed. The id is both
            // the row key and the stored file's name, up to the first dot.
            val id = UUID.randomUUID().toString().replace("-", "").take(16)
            val name = AudioImport.fileName(meta.name, mime!!)
            val now = System.currentTimeMillis()
            // Marks the copy as owned by this process before the row exists, so [reconcile] keeps
            // its row and its .part file.
            copying.add(id)
            // The row is written as COPYING before the thread starts, so the UI shows it while
            // bytes are still arriving.
            put(
                appContext,
                ImportQueue.Item(
                    id = id, name = name, mime = mime!!, state = ImportQueue.State.COPYING,
                    addedAt = now, bytes = meta.size,
                    startedAt = AudioImport.startedAt(meta.modified, null, now),
                    source = source,
                ),
            )
            changed()
            // The finally block clears the mark even when [copy] throws, so a dead copy can later
            // be failed by [reconcile].
            val run = Runnable {
                try {
                    copy(appContext, id, uri, name, mime, meta.modified)
                } finally {
                    copying.remove(id)
                    changed()
                }
            }
            // With [wait] set, each file is copied in turn on the caller's thread, and the call
            // blocks until every copy has finished.
            if (wait) run.run() else Thread(run, "import-$id").start()
        }
        return refused
    }

    /**
     * Queues [file], a recording made on this phone, as part of [title].
     * The file is moved into the import directory, or copied when the move
     * fails. Returns false when the file is missing or empty, or could not be
     * brought in.
     */
    fun addRecording(ctx: Context, file: File, name: String, title: String, startedAt: Long, durationMs: Long): Boolean {
        val appContext = ctx.applicationContext
        // A missing or zero-length file is turned away before any row or id exists.
        if (file.isFile.not() || file.length() == 0L) return false
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        val dir = dir(appContext)
        // Falls back to the m4a extension when the name has none.
        val target = File(dir, "$id.${AudioImport.extension(name) ?: "m4a"}")
        // The id is marked before the row is written, so [reconcile] never sees this COPYING row
        // without its owner.
        copying.add(id)
        val queued = try {
            put(
                appContext,
                ImportQueue.Item(
                    id = id, name = name, mime = RECORDED_MIME, state = ImportQueue.State.COPYING,
                    addedAt = System.currentTimeMillis(), bytes = file.length(),
                    startedAt = startedAt, durationMs = durationMs,
                    source = "phone", title = title,
                ),
            )
            // A rename when possible, else a copy.
            if ((file.renameTo(target) || runCatching { file.copyTo(target, overwrite = true) }.isSuccess) && target.isFile) {
                // After a rename this delete finds nothing; after a copy it removes the original.
                file.delete()
                // The measured duration wins; the duration passed in is used only when it cannot
                // be read.
                update(appContext, id) {
                    it.copy(state = ImportQueue.State.QUEUED, bytes = target.length(), path = target.path, durationMs = durationOf(target) ?: durationMs)
                }
                true
            } else {
                // Deletes any half-written target, then drops the row entirely instead of leaving
                // a FAILED row.
                target.delete()
                synchronized(lock) { layer(appContext).refused(id) }
                false
            }
        } finally {
            // Cleared whatever the outcome, so this row is never treated as a live copy after the
            // call returns.
            copying.remove(id)
            changed()
        }
        // The worker is started only for a recording that was queued.
        if (queued) enqueue(appContext)
        return queued
    }

    private fun copy(ctx: Context, id: String, uri: Uri, name: String, mime: String, modified: Long?) {
        // Stored under the id: a user-chosen name carries no promise of being
        // unique and is not trusted to name a path. The shown name survives in
        // the row.
        val stored = File(dir(ctx), "$id.${AudioImport.extension(name) ?: "bin"}")
        // Bytes go to a .part file and are renamed only once complete, so a stored file without
        // .part is always whole.
        val partial = File("${stored.path}.part")
        try {
            var written = 0L
            // A null stream from the provider becomes an IOException and ends as the generic
            // failed row.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        // The limit is checked after each write, so up to one 64 KiB buffer past 1
                        // GiB can reach the .part before TooBig is thrown.
                        written += n
                        // 1 GiB
                        if (written > 1024L * 1024 * 1024) throw TooBig()
                    }
                }
            } ?: throw IOException("illisible")
            // A stream that ends without any bytes fails the row instead of queueing an empty
            // upload.
            if (written == 0L) throw Empty()
            if (!partial.renameTo(stored)) throw IOException("écriture")
            val bytes = written
            val durationMs = durationOf(stored)
            val now = System.currentTimeMillis()
            // If the row was removed during the copy, update writes nothing and the stored file
            // stays until [reconcile] deletes it. The date from startedAt falls back to addedAt,
            // or to now when addedAt is zero.
            update(ctx, id) {
                it.copy(
                    state = ImportQueue.State.QUEUED,
                    bytes = bytes, path = stored.path,
                    startedAt = AudioImport.startedAt(modified, durationMs, it.addedAt.takeIf { d -> d > 0 } ?: now),
                    durationMs = durationMs,
                )
            }
            // Runs after each successful copy; appending to the unique chain starts or extends an
            // upload pass.
            enqueue(ctx)
        } catch (e: TooBig) {
            // The specific exceptions are caught before the generic Exception, so each one gets
            // its own message. SecurityException comes from a provider that denies access.
            fail(ctx, id, L.t(R.string.audio_imports_ce_fichier_depasse_1_go), partial, stored)
        } catch (e: Empty) {
            fail(ctx, id, L.t(R.string.audio_imports_ce_fichier_est_vide), partial, stored)
        } catch (e: SecurityException) {
            fail(ctx, id, L.t(R.string.audio_imports_android_n_pas_donne_acces), partial, stored)
        } catch (e: Exception) {
            // Only the unexpected case is logged; the others are expected user-facing outcomes.
            AppLog.append("Import: copy failed: ${e.message}")
            fail(ctx, id, L.t(R.string.audio_imports_fichier_n_pas_pu_etre), partial, stored)
        }
    }

    /**
     * Deletes whatever files it is given and clears path, so a FAILED row never points to a file.
     * The worker calls it with no files.
     */
    private fun fail(ctx: Context, id: String, reason: String, vararg files: File) {
        files.forEach { it.delete() }
        update(ctx, id) { it.copy(state = ImportQueue.State.FAILED, path = null, error = reason) }
    }

    /**
     * Returns null when the file has no duration, when the duration is zero or not a number, or
     * when the retriever throws; release always runs.
     */
    private fun durationOf(file: File): Long? =
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 }
            } finally {
                runCatching { retriever.release() }
            }
        }.getOrNull()

    /**
     * Queues one import again. Returns false when the item or its local copy
     * is gone: re-copying means importing the file again from the picker.
     */
    fun retry(ctx: Context, id: String): Boolean {
        val item = items(ctx).find { it.id == id } ?: return false
        // Only a row whose local copy still exists can be retried; SENT rows have no path, so they
        // return false.
        if (item.path?.let(::File)?.isFile != true) return false
        update(ctx, id) { it.copy(state = ImportQueue.State.QUEUED, error = null) }
        // [update] notifies nobody, so listeners are told here.
        changed()
        enqueue(ctx)
        return true
    }

    /**
     * Drops the rows [ImportQueue.leaving] picks from [seen] and [gone],
     * together with their local copies. Does nothing when both sets are empty.
     */
    fun forget(ctx: Context, seen: Set<String> = emptySet(), gone: Set<String> = emptySet()) {
        if (seen.isEmpty() && gone.isEmpty()) return
        // The selection and the deletions share one lock hold, so no row can change between
        // choosing it and dropping it.
        val forgotten = synchronized(lock) {
            val ids = layer(ctx)
            val current = ids.entries(System.currentTimeMillis()).map { it.change }
            ImportQueue.leaving(current, seen, gone).also { items ->
                for (item in items) {
                    item.path?.let { File(it) }?.delete()
                    ids.refused(item.id)
                }
            }
        }
        // Listeners are notified only when a row actually left.
        if (forgotten.isNotEmpty()) changed()
    }

    /** Drops the item and its local copy. */
    fun remove(ctx: Context, id: String) {
        // The row and its file go even if a copy thread is still writing; that thread's later
        // [update] then finds no row.
        synchronized(lock) {
            val ids = layer(ctx)
            ids.entries(System.currentTimeMillis()).find { it.key == id }?.change
                ?.path?.let { File(it) }?.delete()
            ids.refused(id)
        }
        changed()
    }

    /**
     * Expedited when quota allows and regular work otherwise, it runs only with a network and
     * backs off exponentially from one minute. APPEND_OR_REPLACE chains the new pass after a
     * running one, so rows added mid-upload get another pass, and it replaces a chain that failed
     * or was cancelled.
     */
    fun enqueue(ctx: Context) {
        val request = OneTimeWorkRequest.Builder(ImportWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    private data class Meta(val name: String?, val size: Long?, val modified: Long?, val type: String?)

    /**
     * Private exception types, so [copy] can map these two cases to their own messages.
     */
    private class TooBig : Exception()
    private class Empty : Exception()

    class ImportWorker(appContext: Context, params: WorkerParameters) :
        CoroutineWorker(appContext, params) {

        /**
         * Time of the last notification and listener refresh from upload progress; zero means the
         * first callback always shows.
         */
        private var lastShown = 0L

        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            val appContext = applicationContext
            try {
                // When the foreground service cannot start, the upload goes on as plain background
                // work.
                setForeground(foregroundInfo(null, 0, 0))
            } catch (t: Throwable) {
                AppLog.append("Import: foreground unavailable: ${t.message}")
            }
            var deferred = false
            // Each id is tried at most once per run, so a row put back to QUEUED after an error is
            // not retried in a tight loop within the same run.
            val resting = HashSet<String>()
            while (true) {
                val next = ImportQueue.next(items(appContext).filterNot { it.id in resting }) ?: break
                resting.add(next.id)
                val file = next.path?.let(::File)?.takeIf { it.isFile }
                if (file == null) {
                    // A row whose local copy vanished is failed here; it has no files left to
                    // delete.
                    fail(appContext, next.id, L.t(R.string.audio_imports_fichier_copie_disparu_ce_telephone))
                    changed()
                    continue
                }
                // runAttemptCount counts earlier runs, so runs 0 to 19 ask for a retry and the
                // twenty-first run gives up with success. The row has not been marked SENDING yet,
                // so it keeps its state.
                if (!NetworkWatch.isOnline(appContext)) {
                    return@withContext if (runAttemptCount < 20) Result.retry() else Result.success()
                }
                update(appContext, next.id) { it.copy(state = ImportQueue.State.SENDING) }
                changed()
                try {
                    // The hash is computed over the whole local file before sending, and the start
                    // time falls back to addedAt.
                    val request = IntranetUploader.importMetadata(
                        ref = next.id,
                        fileName = next.name,
                        startedAt = next.startedAt ?: next.addedAt,
                        durationMs = next.durationMs,
                        sha256 = RecorderStore.sha256File(file),
                        appVersion = "0.1.480",
                        source = next.source,
                        title = next.title,
                    )
                    // Calls [onRead] with bytes done and total; for example, with callbacks at
                    // 100, 300 and 600 ms, listeners and the notification update at 100 and 600
                    // ms, and on the last callback.
                    val result = RecorderPuller(appContext).uploadImport(
                        metadata = request,
                        audio = file,
                        type = next.mime,
                        name = next.name,
                        progress = { done, total ->
                            progress = Triple(next.id, done, total)
                            val now = System.currentTimeMillis()
                            if (now - lastShown > 400 || done == total) {
                                lastShown = now
                                changed()
                                notify(next, done, total)
                            }
                        },
                        // All bytes sent, the server's answer is pending.
                        onSealing = { sealing.add(next.id); changed() },
                    )
                    // Uploaded: the local copy is no longer needed.
                    file.delete()
                    // path is cleared because the file was just deleted; encrypted is true when
                    // the server reports any recipients.
                    update(appContext, next.id) {
                        it.copy(
                            state = ImportQueue.State.SENT, path = null,
                            recordingId = result.recordingId, error = null,
                            sealed = result.encryptedFor.isNotEmpty(),
                        )
                    }
                    // Counts zero bytes when the row's size is unknown.
                    AppLog.append("Import: sent ${next.bytes ?: 0} bytes as ${result.recordingId}")
                    // Polls again shortly so the new recording shows up.
                    ConclaveSync.pollLater(appContext, 2)
                } catch (e: RecorderUploadException) {
                    // A retryable error puts the row back in the queue and asks WorkManager for a
                    // retry later; any other error fails the row with a readable reason.
                    if (e.retryable) {
                        update(appContext, next.id) {
                            it.copy(state = ImportQueue.State.QUEUED, error = null)
                        }
                        deferred = true
                    } else {
                        update(appContext, next.id) {
                            it.copy(state = ImportQueue.State.FAILED, error = ImportQueue.reason(e.message))
                        }
                    }
                } catch (e: CancellationException) {
                    // The worker is being stopped: the row goes back to the
                    // queue for the next run and the cancellation is passed on.
                    update(appContext, next.id) { it.copy(state = ImportQueue.State.QUEUED) }
                    // Rethrown so that the coroutine is cancelled as WorkManager expects.
                    throw e
                } catch (e: Exception) {
                    // Unexpected errors are logged, and the row is retried on a later run instead
                    // of being failed.
                    AppLog.append("Import: ${e.javaClass.simpleName}: ${e.message}")
                    update(appContext, next.id) { it.copy(state = ImportQueue.State.QUEUED) }
                    deferred = true
                } finally {
                    // The import is no longer on the wire.
                    progress = null
                    sealing.remove(next.id)
                    changed()
                }
            }
            // After twenty earlier attempts, the worker reports success even with rows still
            // deferred, which ends the backoff chain.
            if (deferred && runAttemptCount < 20) Result.retry() else Result.success()
        }

        /**
         * WorkManager asks for this when it runs expedited work as a foreground service; it shows
         * the preparing text.
         */
        override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(null, 0, 0)

        private fun notify(item: ImportQueue.Item, done: Long, total: Long) {
            val manager = NotificationManagerCompat.from(applicationContext)
            // Posting is skipped when the user has disabled notifications.
            if (!manager.areNotificationsEnabled()) return
            // Best effort: a failure to post is ignored.
            runCatching { manager.notify(NOTIFICATION_ID, notification(item, done, total)) }
        }

        private fun notification(item: ImportQueue.Item?, done: Long, total: Long): Notification {
            val context = applicationContext
            // For example, 250 of 1000 bytes gives 25; coerceIn keeps the value between 0 and 100,
            // and a total of zero shows no percentage.
            val percent = if (total > 0) " ${L.percent((100 * done / total).coerceIn(0L, 100L))}" else ""
            val body = if (item == null) L.t(R.string.audio_imports_preparation_envoi)
            else L.t(R.string.audio_imports_envoi_conclave, percent, AudioImport.displayName(item.name))
            // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return Notifications.progress(
                context,
                L.t(R.string.audio_imports_import_fichier_audio),
                body, done, total, intent,
            )
        }

        private fun foregroundInfo(item: ImportQueue.Item?, done: Long, total: Long): ForegroundInfo {
            val value = notification(item, done, total)
            // From Android Q onward, a foreground service type must be declared, so the data-sync
            // type is passed; older versions use the constructor without a type.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ForegroundInfo(NOTIFICATION_ID, value, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else ForegroundInfo(NOTIFICATION_ID, value)
        }
    }
}
