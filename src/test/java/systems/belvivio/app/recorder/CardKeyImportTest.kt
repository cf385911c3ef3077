package systems.belvivio.app.recorder

import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.CardKeySender
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.RecorderRoutes

/** The card's key reaches the phone: over the cable route from the card screen, and from the Conclave. */
@RunWith(RobolectricTestRunner::class)
class CardKeyImportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val serial = "8810A1B2C3D4E5F6"
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()


    @Test
    fun importsTheKeyOverTheCableFromTheCardScreen() {
        val screen = Robolectric.buildActivity(RecorderActivity::class.java).setup().get()
        systems.belvivio.app.Fixtures.cablePortFree()
        screen.findViewById<Button>(R.id.recorderUsbImport).performClick()
        val code = Regex("\\d{6}").find(screen.findViewById<TextView>(R.id.recorderUsbCode).text)!!.value
        // A wrong code is refused and the listener keeps waiting for the right one.
        assertTrue(CardKeySender.send("000000".takeIf { it != code } ?: "111111", "{}").startsWith("ERR"))
        assertTrue(CardKeySender.send(code, CardKeyMaker(serial, "bind-1").bundle()).startsWith("OK"))
        val status = screen.findViewById<TextView>(R.id.recorderKeyStatus)
        settle { status.text.contains(serial) }
        assertEquals(serial, RecorderKeyVault(app).status()?.serial)
    }

    @Test
    fun receivesTheCardKeyTheConclaveHoldsForThisPhone() {
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        val audio = AudioKeyVault(app).apply { create() }
        val sealed = CardShares.seal(CardKeyMaker(serial, "bind-2").bundle().toByteArray(), serial, "phone",
            systems.belvivio.audio.AudioEnvelope.unb64u(audio.ownerPublic!!))
        RecorderRoutes.cards(server.store).getOrPut(device.id) { mutableMapOf() }[serial] = JsonObject().apply {
            addProperty("serial", serial); addProperty("role", "owner"); add("sealed", sealed)
        }
        // As the enrolment screen asks it: no serial given, the owner's card entry is opened.
        val reply = ServerApi(server.baseUrl, device.token).call("GET", CardKeyDelivery.PATH)
        val result = CardKeyDelivery.receive(CardKeyDelivery.Reply(reply.body, reply.error, reply.code), audio.privateKey()) {
            RecorderKeyVault.store(app, it)
        }
        assertEquals(serial, (result as CardKeyDelivery.Result.Imported).serial)
        assertEquals(serial, RecorderKeyVault(app).status()?.serial)
    }
}
