package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** After a sync with the card, the phone reports the card's last contact to the Conclave, once. */
@RunWith(RobolectricTestRunner::class)
class CardContactReportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val serial = "8810A1B2C3D4E5F6"

    @After fun stop() = server.stop()

    private fun reported(key: String): JsonObject? {
        repeat(150) { (server.store.extra[key] as? JsonObject)?.let { return it }; Thread.sleep(20) }
        return null
    }

    @Test
    fun aSyncIsReportedAsTheCardsLastContact() {
        KeystoreStandIn.install()
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        RecorderKeyVault.store(app, RecorderKeyBundle.parse(CardKeyMaker(serial, "bind-1").bundle()))
        val at = System.currentTimeMillis() - 5_000
        CardContactStore.synced(app, at = at)
        CardContactStore.send(app)
        val body = reported("card-contact:" + device.id)
        assertNotNull(body)
        assertEquals(serial, body!!["serial"].asString)
        assertEquals(CardContact.iso(at), body["last_contact_at"].asString)
        assertEquals(CardContact.iso(at), body["last_sync_at"].asString)
        // Nothing new since: not sent again.
        Thread.sleep(300)  // the first send notes what it sent once the Conclave has answered
        server.store.extra.remove("card-contact:" + device.id)
        CardContactStore.send(app)
        Thread.sleep(500)
        assertTrue(server.store.extra["card-contact:" + device.id] == null)
    }
}
