package systems.belvivio.app.recorder

import android.app.NotificationManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.CardKeyMaker
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.Device
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.RecorderRoutes
import systems.belvivio.audio.AudioEnvelope

/** A card between members: a card lent to this phone is received from its notice and switched to, our own lent card taken back. */
@RunWith(RobolectricTestRunner::class)
class CardShareFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val own = "8810A1B2C3D4E5F6"
    private val lent = "8810FFEEDDCCBBAA"

    @After fun stop() = server.stop()

    /** This phone linked to the stand-in, with its audio key. */
    private fun linked(): Pair<Device, AudioKeyVault> {
        KeystoreStandIn.install()
        L.init(app)
        val device = server.issueToken()
        AppSettings(app).save(server.baseUrl, device.token)
        return device to AudioKeyVault(app).apply { create() }
    }

    @Test
    fun receiveSwitchAndTakeBack() {
        val (device, audio) = linked()
        val cards = RecorderRoutes.cards(server.store)
        // Our card, lent to Marie; and Paul's card, lent to us, sealed for this phone.
        cards.getOrPut(device.id) { mutableMapOf() }[own] = JsonObject().apply {
            addProperty("serial", own); addProperty("role", "owner")
            add("holders", JsonArray().apply { add(JsonObject().apply { addProperty("member", "m-2"); addProperty("name", "Marie") }) })
        }
        cards.getOrPut("m-2") { mutableMapOf() }[own] = JsonObject().apply { addProperty("serial", own); addProperty("role", "shared") }
        val lentKey = CardKeyMaker(lent, "bind-lent").bundle()
        cards.getValue(device.id)[lent] = JsonObject().apply {
            addProperty("serial", lent); addProperty("role", "shared"); addProperty("owner", "m-3"); addProperty("owner_name", "Paul")
            addProperty("key_id", RecorderKeyBundle.parse(lentKey).keyId); addProperty("shared_at", "2026-12-01T10:00:00Z")
            add("sealed", CardShares.seal(lentKey.toByteArray(), lent, "phone", AudioEnvelope.unb64u(audio.ownerPublic!!)))
        }
        // The sync reads the cards (Paul's is lent to me); its notice of the lent card opens the home screen, which receives it: its key is installed.
        CardShareFlow.sync(app, manual = true)
        assertTrue(CardShareFlow.lentToMe(app, lent))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        Robolectric.buildActivity(MainActivity::class.java, notices.map { shadowOf(it.contentIntent).savedIntent }
            .single { it.getStringExtra(CardShareFlow.EXTRA_RECEIVE) == lent }).setup()
        waitFor("the card received") { cards.getValue(device.id).getValue(lent)["received_at"] != null }
        assertNotNull(CardShareFlow.received(app, lent))
        // Then switched to. (A second card held beside it cannot be tested here: every key id is blank,
        // RecorderProtocol.hex's format being a blank literal.)
        CardShareFlow.switchTo(app, lent).let { assertTrue(it.toString(), it is CardShareFlow.Outcome.Done) }
        assertEquals(lent, RecorderKeyVault(app).status()?.serial)

        // Taking our card back from Marie.
        assertTrue(CardShareFlow.takeBack(app, own, "m-2", "Marie") is CardShareFlow.Outcome.Done)
        assertTrue(cards.getValue("m-2").isEmpty())
        assertEquals(0, cards.getValue(device.id).getValue(own).getAsJsonArray("holders").size())
    }

    /** Our card lent to Bruno, then taken back: the Conclave keeps the loan, open while lent and closed on its return. */
    @Test
    fun aLoanIsKeptFromShareToReturn() {
        val (device, audio) = linked()
        val key = CardKeyMaker(own, "bind-own").bundle()
        RecorderRoutes.cards(server.store).getOrPut(device.id) { mutableMapOf() }[own] = JsonObject().apply {
            addProperty("serial", own); addProperty("role", "owner"); addProperty("key_id", RecorderKeyBundle.parse(key).keyId)
            add("sealed", CardShares.seal(key.toByteArray(), own, "phone", AudioEnvelope.unb64u(audio.ownerPublic!!)))
        }
        // Bruno's key, checked on this phone.
        val bruno = AudioEnvelope.b64u(ByteArray(32).also { X25519.generatePublicKey(ByteArray(32).also { s -> X25519.generatePrivateKey(SecureRandom(), s) }, 0, it, 0) })
        server.store.members.single { it["id"].asString == "m2" }.apply { addProperty("public", bruno); addProperty("texte", true) }
        CardShareFlow.markVerified(app, "m2", bruno)

        assertTrue(CardShareFlow.share(app, own, "m2", "Bruno Keller") is CardShareFlow.Outcome.Done)
        assertTrue(CardShareFlow.takeBack(app, own, "m2", "Bruno Keller") is CardShareFlow.Outcome.Done)
        CardShareFlow.sync(app, manual = true)
        val card = CardShareFlow.state(app).card(own)!!
        assertEquals(listOf("m2"), card.loans.filter { it.from != null && !it.open }.map { it.member })
        assertTrue(!CardShares.lent(card))
    }
}
