package systems.belvivio.app.pairing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.audio.AudioEnvelope

/**
 * Phone from computer, through the stand-in's hand-over relay (reached by the relay calls' `base`:
 * PhoneJoin and its screen call the fixed default relay, and a linking answer is read through
 * PairingLink's host check, whose literals are blank: only the refusal can be opened).
 */
@RunWith(RobolectricTestRunner::class)
class PhoneFromComputerTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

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
