/*
 * Holds the update download's phase in one process-wide state flow and queues the download worker
 * under one unique name. start publishes Running before enqueueing, publish sets the later phases,
 * and consume clears a terminal phase only if nothing newer has replaced it. toData and fromData
 * carry a release through WorkManager's Data, while retries and backoffMs decide whether a failing
 * attempt is tried again and how long it waits.
 */
package systems.belvivio.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The shared end of the update download.
 *
 * The state lives here: a process-lifetime flow and an enqueue that keeps a
 * download already in flight rather than starting a second.
 */
object UpdateDownload {

    /**
     * Every phase except Idle carries its release, so a screen can name the version in any state.
     */
    sealed class Phase {
        /** Nothing requested. */
        object Idle : Phase()

        /** Queued or transferring. [fraction] is null when the length is not
         *  known yet. */
        data class Running(
            val release: AppUpdates.Release,
            val fraction: Float? = null,
            val waiting: Boolean = false,
        ) : Phase()

        /** The bytes are down and being checked. */
        data class Verifying(val release: AppUpdates.Release) : Phase()

        /** Verified and on disk at [path]. */
        data class Done(val release: AppUpdates.Release, val path: String) : Phase()

        /** The download of [release] failed with [message]. */
        data class Failed(
            val release: AppUpdates.Release,
            val message: String,
        ) : Phase()
    }

    /**
     * StateFlow skips a value equal to the current one, so republishing an equal data-class phase
     * does not notify collectors.
     */
    private val phase = MutableStateFlow<Phase>(Phase.Idle)

    /** The download's phase. New observers get the current value. */
    val state: StateFlow<Phase> = phase

    /** Sets the current phase. */
    internal fun publish(next: Phase) {
        phase.value = next
    }

    /**
     * Resets a terminal [seen] phase to Idle. Compare-and-set rather than a
     * plain reset, so a phase published since [seen] is not erased.
     */
    fun consume(seen: Phase) {
        // The comparison uses equals, so a newly published phase that is equal to seen is also
        // cleared.
        phase.compareAndSet(seen, Phase.Idle)
    }

    // How many surfaces are watching the download.
    private val watchers = AtomicInteger(0)

    fun watch() {
        // Each watch must be paired with one unwatch, or watched stays true.
        watchers.incrementAndGet()
    }

    fun unwatch() {
        // Never below zero.
        watchers.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    /**
     * This holds only a count, so it cannot tell which surfaces are watching.
     */
    val watched: Boolean get() = watchers.get() > 0

    /**
     * Start the download, and publish [Phase.Running] for [release] unless
     * a download is already running or verifying.
     */
    fun start(context: Context, release: AppUpdates.Release) {
        // Publish before enqueueing.
        val current = phase.value
        // A Running or Verifying phase is left alone, so a repeated start does not reset progress
        // or verification back to a fresh Running. Idle, Done and Failed are replaced.
        if (current !is Phase.Running && current !is Phase.Verifying) {
            publish(Phase.Running(release))
        }

        // RUN_AS_NON_EXPEDITED: the work runs expedited while quota allows,
        // and as a normal job once the expedited quota is spent.
        val request = OneTimeWorkRequest.Builder(UpdateDownloadWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(UNIQUE)
            .setConstraints(
                Constraints.Builder()
                    // Any connection, metered or not.
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(Data.Builder().putAll(toData(release)).build())
            .build()

        // KEEP and not REPLACE: a download already enqueued under [UNIQUE]
        // is kept, so repeated requests share one worker.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Whether to keep going after [error], for a Worker on its [attempt]th try.
     *
     * Refused updates are never retried; I/O failures are, and so are
     * HTTP statuses of 500 and above, 408 and 429.
     */
    fun retries(error: Throwable, attempt: Int): Boolean {
        // This check comes first, so once attempt reaches 6, even an IOException ends the retries.
        if (attempt >= MAX_ATTEMPTS) return false
        return when (error) {
            is AppUpdates.UpdateRefused -> false
            is IOException -> true
            else -> {
                // Classify by the status code in the message and nothing else.
                val match = HTTP_STATUS.find(error.message?.trim() ?: "")
                // The message is trimmed before matching. For example, "HTTP 503" gives 503 and is
                // retried, and "HTTP 404" gives 404 and is not. "HTTP 5031", other text, or a null
                // message gives no code and no retry.
                val code = match?.groupValues?.get(1)?.toIntOrNull()
                code != null && (code >= 500 || code == 408 || code == 429)
            }
        }
    }

    /**
     * The progress screen's state for [phase], or null when there is
     * nothing to show.
     */
    fun screen(phase: Phase): UpdateProgress.State? = when (phase) {
        is Phase.Running -> UpdateProgress.State.DOWNLOADING
        is Phase.Verifying -> UpdateProgress.State.VERIFYING
        is Phase.Done -> UpdateProgress.State.READY
        is Phase.Failed,
        Phase.Idle -> null
    }

    // The release's fields, flattened into what WorkManager's Data carries.
    fun toData(release: AppUpdates.Release): Map<String, Any?> = mapOf(
        K_CODE to release.versionCode,
        K_NAME to release.versionName,
        K_KEY to release.key,
        K_FILE to release.file,
        K_SHA to release.sha256,
        K_SOURCE to release.source.name,
        K_APK to release.apkName,
    )

    // Returns null rather than a half-built release when the version code
    // or name is missing or invalid.
    fun fromData(data: Map<String, Any?>): AppUpdates.Release? {
        // A missing value, a non-number, or a code of zero or less all return null. Any Number,
        // such as a Long, is narrowed with toInt.
        val code = (data[K_CODE] as? Number)?.toInt()?.takeIf { it > 0 } ?: return null
        // A blank or non-string name also returns null.
        val name = (data[K_NAME] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // A missing key becomes the empty string, and file and sha256 may stay null. An absent or
        // unknown source falls back to CONCLAVE, because the cast throws on null and valueOf
        // throws on an unmatched name, and runCatching catches both.
        return AppUpdates.Release(
            code,
            name,
            data[K_KEY] as? String ?: "",
            data[K_FILE] as? String,
            data[K_SHA] as? String,
            null,
            runCatching { AppUpdates.Source.valueOf(data[K_SOURCE] as String) }
                .getOrDefault(AppUpdates.Source.CONCLAVE),
            apkName = data[K_APK] as? String,
        )
    }

    /** Attempts before a download gives up. */
    const val MAX_ATTEMPTS = 6

    /** Backoff before an attempt, in milliseconds. */
    fun backoffMs(attempt: Int): Long = when (attempt) {
        // The waits are 2, 5, 10 and 20 seconds for attempts one to four. Attempt five and later,
        // and also zero or negative attempts, wait 30 seconds. Attempts one to five therefore wait
        // 67 seconds in total.
        1 -> 2_000L
        2 -> 5_000L
        3 -> 10_000L
        4 -> 20_000L
        else -> 30_000L
    }

    // Keys written into WorkManager's Data and read back by [fromData].
    private const val K_CODE = "versionCode"
    private const val K_NAME = "versionName"
    private const val K_KEY = "key"
    private const val K_FILE = "file"
    private const val K_SHA = "sha256"
    private const val K_SOURCE = "source"
    /**
     * WorkManager keeps input Data with queued work, so renaming a key makes fromData miss that
     * field for work queued under the old name.
     */
    private const val K_APK = "apkName"

    // A message that is exactly an HTTP status of three digits.
    private val HTTP_STATUS = Regex("""^HTTP (\d{3})$""")

    // Unique work name and tag, shared by every download request.
    const val UNIQUE = "app-update-download"
}
