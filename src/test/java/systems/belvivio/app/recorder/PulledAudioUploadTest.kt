package systems.belvivio.app.recorder

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.io.File
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.AudioKeyRoutes
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.app.stub.StandIn

/** A pulled recording waits while the phone is offline, then the send job uploads it sealed once back online. */
@RunWith(RobolectricTestRunner::class)
class PulledAudioUploadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val serial = "8810A1B2C3D4E5F6"

    @After fun stop() = server.stop()

    // The send job as enqueueSendWhenOnline queues it (its input keys are the worker's own).
    private fun send(attempt: Int) = runBlocking {
        TestListenableWorkerBuilder<RecorderTransferWorker>(app)
            .setInputData(workDataOf("action" to RecorderTransferWorker.ACTION_SEND, "retry" to true))
            .setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun sendRetriesOfflineAndUploadsSealedWhenBackOnline() {
        KeystoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        RecorderKeyVault.store(app, RecorderKeyBundle.parse(CardKeyMaker(serial, "bind-1").bundle()))
        AudioKeyVault(app).apply { create() }
            .confirmBox(AudioKeyRoutes.keys(server.store).single { it["name"].asString == "boite" }["public"].asString)
        val store = RecorderStore(File(app.filesDir, "plaud/store"))
        val rsa = RsaDecryptor(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private)
        store.writeRecording(serial, 1_765_000_000L, RecorderProtocol.writeOggOpus(List(250) { ByteArray(80) { 3 } }),
            rsa, "k1", 1, true, null, 20, RecorderStore.Transfer("wifi", RecorderStore.utcNow(), RecorderStore.utcNow(), 0, 1.0))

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
