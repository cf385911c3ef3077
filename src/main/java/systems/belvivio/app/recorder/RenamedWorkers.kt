/*
 * A WorkerFactory that maps worker class names from an older package to the current worker
 * classes, so jobs queued under those names still run. Every other name is left to WorkManager.
 */
package systems.belvivio.app.recorder

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

/**
 * Un travail en attente peut nommer une classe que l'application ne possède plus. Il faut la rejouer
 * tout de même.
 */
object RenamedWorkers : WorkerFactory() {

    /** La classe à exécuter à la place d'une ancienne, ou null pour tout autre nom. */
    fun current(className: String): Class<out ListenableWorker>? = when (className) {
        "systems.belvivio.app.plaud.PlaudTransferWorker" -> RecorderTransferWorker::class.java
        "systems.belvivio.app.plaud.ParticipantsWorker" -> ParticipantsWorker::class.java
        else -> null
    }

    /**
     * An unmapped name returns null, and WorkManager then falls back to its default reflection. A
     * mapped class is built through its (Context, WorkerParameters) constructor.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? = current(workerClassName)
        ?.getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
        ?.newInstance(appContext, workerParameters)
}
