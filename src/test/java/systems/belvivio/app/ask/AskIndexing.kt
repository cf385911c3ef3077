package systems.belvivio.app.ask

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import systems.belvivio.app.ConclaveApp
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens

/** Test helper: Ask switched on as its switch does it (the choice stored, then the app's follow-up,
 *  which queues [AskIndexWorker]), and the index that worker builds. The work runs on a test
 *  WorkManager with the app's worker factory: the network it waits for is given through the test
 *  driver, then the helper waits until the work has succeeded. [end] forgets that WorkManager. */
object AskIndexing {
    /** The app whose test WorkManager [on] installed, until [end]. */
    private var installed: Context? = null

    fun on(app: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory((app.applicationContext as ConclaveApp).workManagerConfiguration.workerFactory)
            .setExecutor(SynchronousExecutor()).build())
        installed = app
        AskSettings.choose(app, true)
        AskSettings.changed(app, true)
        val work = WorkManager.getInstance(app)
        val infos = { work.getWorkInfosForUniqueWork(AskIndexWorker.WORK).get() }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(infos().single().id)
        // Ended, or sent back to wait for a retry (its first run did not finish the index).
        Screens.waitFor("the Ask index work") { infos().single().let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        assertEquals(WorkInfo.State.SUCCEEDED, infos().single().state)
    }

    /** Cancels the work [app]'s test WorkManager still holds (the Ask screen queues the worker again)
     *  and forgets that WorkManager: kept, it would run later tests' work with this app. */
    fun end(app: Context) {
        if (installed !== app) return
        installed = null
        Fixtures.endWork(app)
    }
}
