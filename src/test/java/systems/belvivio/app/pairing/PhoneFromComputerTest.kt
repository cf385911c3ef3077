package systems.belvivio.app.pairing

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.audio.AudioEnvelope

/**
 * Phone from computer, through the stand-in's hand-over relay (PhoneHandover.relayUrl points the
 * screen's calls at it; a linking answer is read through PairingLink's host check, whose literals
 * are blank: only the refusal can be opened).
 */
@RunWith(RobolectricTestRunner::class)
class PhoneFromComputerTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() {
        PhoneJoin.cancel()
        PhoneHandover.relayUrl = PhoneHandover.RELAY
        server.stop()
    }

    @Test
    fun theScreenSendsAScannedLinkToTheRelayItsSettingNamesAndKeepsAnUnreadableOnesFailure() {
        L.init(RuntimeEnvironment.getApplication())
        PhoneJoin.cancel()
        PhoneHandover.relayUrl = server.baseUrl
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val box = PhoneHandover.newBox()
        val computerKey = AudioEnvelope.b64u(AudioEnvelope.publicOf(AudioEnvelope.newPrivateKey()))
        PhoneFromComputerActivity.openLink(host, "conclave://phone?r=$box&k=$computerKey&m=Office%20Mac")
        Fixtures.next(host, PhoneFromComputerActivity::class.java)
        Screens.waitFor("the request at the relay") { PhoneJoin.state is PhoneJoin.State.Waiting }
        assertNotNull(PhoneHandover.pick(box, server.baseUrl))
        PhoneJoin.cancel()

        PhoneFromComputerActivity.openLink(host, "conclave://phone?r=unreadable")
        val screen = Fixtures.next(host, PhoneFromComputerActivity::class.java).window.decorView
        assertNotNull(Screens.find(screen, L.t(R.string.phone_from_computer_code_illisible)))
    }

    @Test
    fun sealsTheRequestToTheComputerAndOpensItsAnswer() {
        val computer = AudioEnvelope.newPrivateKey()
        val computerKey = AudioEnvelope.b64u(AudioEnvelope.publicOf(computer))
        val qrBox = PhoneHandover.newBox()
        val link = PhoneHandover.parse("conclave://phone?r=$qrBox&k=$computerKey&m=Office%20Mac")!!
        assertEquals("Office Mac", link.machine)

        val phone = AudioEnvelope.newPrivateKey()
        val phoneKey = AudioEnvelope.publicOf(phone)
        val answerBox = PhoneHandover.newBox()
        val request = PhoneHandover.request(link, phoneKey, answerBox, "Pixel")
        assertEquals(PhoneHandover.Drop.SENT, PhoneHandover.drop(link.box, request, server.baseUrl))
        assertEquals(PhoneHandover.Drop.USED, PhoneHandover.drop(link.box, request, server.baseUrl))

        // The computer reads the request and shows the same code as the phone.
        val asked = JsonParser.parseString(String(SealedText.plain(PhoneHandover.pick(link.box, server.baseUrl)!!, computer))).asJsonObject
        assertEquals(answerBox, asked["box"].asString)
        assertEquals(PhoneHandover.code(link.key, AudioEnvelope.b64u(phoneKey)), PhoneHandover.code(computerKey, asked["public"].asString))

        val refusal = JsonObject().apply { addProperty("format", 1); addProperty("refused", true); addProperty("message", "Not this phone") }
        val answer = AccessKeys.seal(refusal.toString().toByteArray(), listOf("phone" to AudioEnvelope.unb64u(asked["public"].asString)), PhoneHandover.REF_REFUSED)
        assertEquals(PhoneHandover.Drop.SENT, PhoneHandover.drop(answerBox, answer, server.baseUrl))
        assertEquals(PhoneHandover.Opened.Refused("Not this phone"), PhoneHandover.open(PhoneHandover.pick(answerBox, server.baseUrl)!!, phone))
    }
}
