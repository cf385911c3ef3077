/*
 * Runs the pending uploads of the advanced vault on the IO dispatcher through
 * CoffreFileFlow.flush, whose result says whether some remain. The change is always reported, and
 * WorkManager is told to retry or stop.
 */
package systems.belvivio.app.notes

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog

/** Envoie en arrière-plan les fichiers en attente du coffre-fort avancé. */
class CoffreUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val pending = try {
            CoffreFileFlow(applicationContext).flush()
        } catch (e: Throwable) {
            // Un échec ne fait pas échouer le worker : il est traité comme un envoi
            // encore en attente, donc retenté.
            AppLog.append("Coffre-fort avancé : envoi interrompu (${e.javaClass.simpleName})")
            true
        }
        // Signale toujours un changement, quelle que soit l'issue.
        CoffreFileFlow.changed(true)
        // Retries while files are still pending and runAttemptCount is below 20, then reports
        // success so the work is no longer rescheduled.
        if (pending && runAttemptCount < 20) Result.retry() else Result.success()
    }
}
