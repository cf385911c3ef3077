/*
 * Runs the Ask indexer as unique WorkManager work and chooses success or retry from its outcome.
 * enqueue checks the settings and store support before it submits a one-time request that needs a
 * network. cancel removes that work by the same name. doWork marks progress as running for its
 * whole run. Afterwards it always clears that mark and releases the store, even on failure or
 * cancellation.
 */
package systems.belvivio.app.ask

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog

/**
 * Background indexing for Ask. Runs the indexer on the IO dispatcher, marks progress as running
 * while it works, and releases the store when done.
 */
class AskIndexWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  /**
   * The isStopped lambda lets the indexer poll whether WorkManager has stopped this worker while
   * it runs on the IO dispatcher.
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val app = applicationContext
    AskIndexer.Progress.running(app, true)
    try {
      // Retry runs that did not finish, up to 20 attempts.
      val outcome = runCatching { AskIndexer.run(app) { isStopped } }
      // Exceptions are captured, not thrown, so a run that crashes falls to the retry branch
      // rather than ending the work as failed.
      outcome.onFailure { AppLog.append("Ask: index failed (${it.javaClass.simpleName})") }
      when {
        outcome.getOrNull() == AskIndexer.Outcome.Done -> Result.success()
        // runAttemptCount starts at 0, so runs 1 to 20 may retry. The 21st run reports success
        // whatever happened, which stops WorkManager from scheduling it again.
        runAttemptCount < 20 -> Result.retry()
        else -> Result.success()
      }
    } finally {
      // This finally block also runs when the coroutine is cancelled, so the running mark never
      // stays set after a stopped run.
      AskIndexer.Progress.running(app, false)
      AskStore.release()
    }
  }

  companion object {
    /**
     * Unique work name shared by enqueue and cancel, so both address the same work.
     */
    const val WORK = "ask-index"

    /**
     * Schedules indexing if Ask is enabled and supported. With [now], any pending run is replaced;
     * otherwise an existing one is kept.
     */
    fun enqueue(context: Context, now: Boolean = false, anyNetwork: Boolean = false) {
      val app = context.applicationContext
      // Returns without scheduling when Ask is off or the store is unsupported, so callers need no
      // checks of their own.
      if (!AskSettings.enabled(app) || !AskStore.supported) return
      val request =
        OneTimeWorkRequest.Builder(AskIndexWorker::class.java)
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(if (anyNetwork) NetworkType.CONNECTED else NetworkType.UNMETERED)
              .build()
          )
          .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
          .build()
      // Any exception from WorkManager, such as when it is not initialized, is swallowed so
      // scheduling never throws to the caller.
      runCatching {
        WorkManager.getInstance(app)
          .enqueueUniqueWork(WORK, if (now) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request)
      }
    }

    /** Cancels any scheduled or running indexing work. */
    fun cancel(context: Context) {
      runCatching { WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK) }
    }
  }
}
