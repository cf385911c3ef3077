package systems.belvivio.app.recorder

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.app.stub.StandIn

/** A pulled recording waits while the phone is offline, then the send job uploads it sealed once back online. */
@RunWith(RobolectricTestRunner::class)
class PulledAudioUploadTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val serial = "8810A1B2C3D4E5F6"

    // The send job as enqueueSendWhenOnline queues it (its input keys are the worker's own).
    private fun send(attempt: Int) = runBlocking {
        TestListenableWorkerBuilder<RecorderTransferWorker>(app)
            .setInputData(workDataOf("action" to RecorderTransferWorker.ACTION_SEND, "retry" to true))
            .setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun sendRetriesOfflineAndUploadsSealedWhenBackOnline() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        RecorderKeyVault.store(app, RecorderKeyBundle.parse(CardKeyMaker(serial, "bind-1").bundle()))
        AudioKeyVault(app).apply { create() }
            .confirmBox(AudioKeyRoutes.keys(server.store).single { it["name"].asString == "boite" }["public"].asString)
        val store = pulled(app, serial, 1_765_000_000L, 250, 3)

        RecorderTransferWorker.enqueueSendWhenOnline(app)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("plaud_upload_retry").get().single().state)
        assertEquals(ListenableWorker.Result.retry(), send(0))
        assertTrue(RecorderRoutes.uploads(server.store).isEmpty())

        StandIn.online(app)
        assertEquals(ListenableWorker.Result.success(), send(1))
        val upload = RecorderRoutes.uploads(server.store).values.single()
        assertTrue(upload.metadata["encrypted"]?.asBoolean == true)
        assertFalse(store.manifests().map(store::summary).single().pending)
    }
}
