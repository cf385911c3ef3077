/*
 * Sends the participants that wait once the network is back, then pulls the intranet's lists.
 * One unique work, plaud-participants; a send the intranet asks to retry retries with backoff.
 */
package systems.belvivio.app.recorder

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ParticipantsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = ParticipantsStore(applicationContext)
        val outcome = runCatching { store.flush() }.getOrDefault(ParticipantsClient.Outcome.RETRY)
        runCatching { store.pullRemote() }
        if (outcome == ParticipantsClient.Outcome.RETRY) Result.retry() else Result.success()
    }

    companion object {
        const val WORK = "plaud-participants"

        fun enqueue(ctx: Context) {
            val request = OneTimeWorkRequestBuilder<ParticipantsWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
