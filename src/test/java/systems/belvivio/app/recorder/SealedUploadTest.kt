package systems.belvivio.app.recorder

import java.io.File
import java.security.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.RecorderRoutes

/** A pulled recording never leaves unsealed: without a confirmed Conclave key it waits, with its reason. */
@RunWith(RobolectricTestRunner::class)
class SealedUploadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test
    fun withoutAConfirmedKeyTheUploadWaitsAndNothingLeaves() {
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        val store = RecorderStore(File(app.filesDir, "plaud/store"))
        val rsa = RsaDecryptor(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private)
        store.writeRecording("8810A1B2C3D4E5F6", 1_765_000_000L, RecorderProtocol.writeOggOpus(List(250) { ByteArray(80) { 3 } }),
            rsa, "k1", 1, true, null, 20, RecorderStore.Transfer("wifi", RecorderStore.utcNow(), RecorderStore.utcNow(), 0, 1.0))
        val (sent, left, why) = RecorderPuller(app).uploadPending("8810A1B2C3D4E5F6", null)
        assertEquals(0, sent)
        assertEquals(1, left)
        assertNotNull(why)
        assertTrue(RecorderRoutes.uploads(server.store).isEmpty())
        assertTrue(store.manifests().map(store::summary).single().pending)
    }
}
