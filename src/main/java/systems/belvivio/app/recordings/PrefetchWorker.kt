/*
 * Runs on the IO dispatcher and builds a ServerApi from AppSettings. It decrypts with the
 * AudioKeyVault private key, supplied lazily per fetch. It consumes the parallel id and mode
 * arrays written by Prefetch.enqueue.
 */
package systems.belvivio.app.recordings

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

/**
 * Walks a planned [Prefetch] list and stores each transcript into [OfflineStore].
 * Strictly sequential: items already present are skipped; a sealed result or one
 * without a readable transcript is not retried; a failed fetch retries the whole work
 * while the run attempt count is below [MAX_ATTEMPTS], after that the pass stops.
 */
class PrefetchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = AppSettings(applicationContext)
        // An unconfigured app finishes as success, so WorkManager neither retries nor fails the
        // request.
        if (!settings.isConfigured) return@withContext Result.success()
        val ids = inputData.getStringArray(Prefetch.KEY_IDS) ?: emptyArray()
        val modes = inputData.getStringArray(Prefetch.KEY_MODES) ?: emptyArray()
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val vault = AudioKeyVault(applicationContext)
        // zip stops at the shorter array. Missing input data gives empty arrays and a success
        // without fetches.
        for ((id, mode) in ids.zip(modes)) {
            if (isStopped) break
            // Transcripts stored by an earlier attempt are skipped here, so a retried run does not
            // fetch them again.
            if (OfflineStore.has(applicationContext, id, mode)) continue
            // Any thrown error becomes null and counts as a transient failure.
            val result = runCatching { api.fetchTranscript(id, mode) { vault.privateKey() } }
                .getOrNull()
            val body = result?.body
            if (result?.transcript != null && body != null) {
                OfflineStore.putTranscript(applicationContext, id, mode, body)
                continue
            }
            // A result with a transcript but no body, or a sealed one, will not improve by
            // retrying.
            val definitive = result != null && (result.transcript != null || result.sealed)
            if (definitive) continue // sealed: never openable here, skip without waiting
            // runAttemptCount starts at 0, so runs 0, 1 and 2 may retry. Run 3 breaks, giving at
            // most four runs.
            if (runAttemptCount < MAX_ATTEMPTS) return@withContext Result.retry()
            // Retry budget spent: end the pass.
            break
        }
        // Success is returned even after giving up, so WorkManager schedules nothing further.
        Result.success()
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
