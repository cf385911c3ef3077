package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.security.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.ConclaveServer

/** Participants of a card recording: saved on the phone, sent once uploaded, pulled back. */
@RunWith(RobolectricTestRunner::class)
class RecordingParticipantsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val serial = "8810A1B2C3D4E5F6"
    private val sid = 1_765_000_000L

    @After fun stop() = server.stop()

    @Test
    fun savesSendsAndPullsTheParticipants() {
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        val store = RecorderStore(File(app.filesDir, "plaud/store"))
        val rsa = RsaDecryptor(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair().private)
        val ogg = RecorderProtocol.writeOggOpus(List(100) { ByteArray(80) { 1 } })
        store.writeRecording(serial, sid, ogg, rsa, "k1", 1, true, null, 20,
            RecorderStore.Transfer("wifi", RecorderStore.utcNow(), RecorderStore.utcNow(), 0, 1.0))
        server.store.recordings["r-1"] = JsonObject().apply {
            addProperty("id", "r-1")
            add("source_meta", JsonObject().apply { addProperty("device_sn", serial); addProperty("session_id", sid.toString()) })
        }
        store.markUploaded(serial, sid, "r-1", "uploaded")

        val participants = ParticipantsStore(app)
        assertTrue(participants.save(serial, sid, listOf("Ana", " ana ", "Bruno")))
        assertEquals(ParticipantsClient.Outcome.SAVED, participants.flush())
        assertEquals("[\"Ana\",\"Bruno\"]", server.store.recordings["r-1"]!!["participants"].toString())
        assertTrue("Bruno" in participants.suggestions())

        server.store.recordings["r-1"]!!.add("participants", JsonArray().apply { add("Ana"); add("Chloé") })
        participants.pullRemote()
        val row = store.manifests().map(store::summary).single()
        assertEquals(listOf("Ana", "Chloé"), row.participants)
    }
}
