package systems.belvivio.app.voix

import android.content.Context
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer

/** My voice profile from my recordings: pick a voice in the picker, consent, and the Conclave makes the profile from it. */
@RunWith(RobolectricTestRunner::class)
class VoiceFromRecordingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun pickAVoiceConsentAndTheProfileIsMade() {
        Fixtures.freeSends()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val page = Robolectric.buildActivity(VoixActivity::class.java).setup().resume().get().window.decorView
        Screens.waitFor("the profile") { Screens.find(page, "From my recordings") != null }
        Screens.tap(page, "From my recordings")

        val sheet = Screens.dialog()
        Screens.waitFor("the voices") { Screens.views(sheet).any { it is CheckBox && it.isEnabled } }
        Screens.views(sheet).filterIsInstance<CheckBox>().first { it.isEnabled }.performClick()
        Screens.tap(sheet, "Continue")
        Screens.tap(Screens.dialog(), "I accept")

        val api = VoixApi(AppSettings(app))
        Screens.waitFor("the profile made") { api.get(fresh = true).value?.profile?.status == "pret" }
        assertEquals(1, api.get(fresh = true).value!!.profile.sources)
    }
}
