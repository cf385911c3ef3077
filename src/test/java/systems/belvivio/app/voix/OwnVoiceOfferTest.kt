package systems.belvivio.app.voix

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** The "is this me" offer: turned on from my voice profile for my recordings only, it gives my consent and the profile waits for samples. */
@RunWith(RobolectricTestRunner::class)
class OwnVoiceOfferTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun yesForMyRecordingsThenWaitingForSamples() {
        Fixtures.freeSends() // an earlier voice test's send, left held, would read here as still sending
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val page = Robolectric.buildActivity(VoixActivity::class.java).setup().resume().get().window.decorView
        Screens.waitFor("the offer") { Screens.find(page, "Turn on") != null }
        Screens.tap(page, "Turn on")
        Screens.tap(Screens.dialog(), "My recordings")
        Screens.positive()

        val api = VoixApi(AppSettings(app))
        Screens.waitFor("consent given") { api.offer().value?.consented == true }
        assertEquals(OwnVoiceOffer.Scope.MINE, api.offer().value!!.scope)
        assertFalse(api.offer().value!!.show)
        Screens.waitFor("waiting for my samples") { Screens.find(page, "Waiting for samples") != null }
        assertEquals(null, Screens.find(page, "Turn on"))
    }
}
