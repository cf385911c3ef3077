package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.stub.CardKeyMaker

/** After a sync with the card, the phone reports the card's last contact to the Conclave, once. */
@RunWith(RobolectricTestRunner::class)
class CardContactReportTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private val serial = "8810A1B2C3D4E5F6"

    /** Sends as the app does, then waits for its send thread to end: the Conclave has answered and the phone noted what it sent. */
    private fun send() {
        CardContactStore.send(app)
        Thread.getAllStackTraces().keys.filter { it.name == "card-contact" }.forEach { it.join() }
    }

    @Test
    fun aSyncIsReportedAsTheCardsLastContact() {
        val device = signedIn.device
        RecorderKeyVault.store(app, RecorderKeyBundle.parse(CardKeyMaker(serial, "bind-1").bundle()))
        val at = System.currentTimeMillis() - 5_000
        CardContactStore.synced(app, at = at)
        send()
        val body = server.store.extra["card-contact:" + device.id] as? JsonObject
        assertNotNull(body)
        assertEquals(serial, body!!["serial"].asString)
        assertEquals(CardContact.iso(at), body["last_contact_at"].asString)
        assertEquals(CardContact.iso(at), body["last_sync_at"].asString)
        // Nothing new since: not sent again.
        server.store.extra.remove("card-contact:" + device.id)
        send()
        assertTrue(server.store.extra["card-contact:" + device.id] == null)
    }
}
