package systems.belvivio.app.voix

import android.Manifest
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.ui.Pending

/** Live enrolment: the phrases read aloud over the microphone (Robolectric's silent one) go to the Conclave and make my profile. */
@RunWith(RobolectricTestRunner::class)
class LiveEnrolTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @After fun stop() = server.stop()

    @Test fun readThePhrasesAndSend() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val root = Robolectric.buildActivity(EnrolActivity::class.java).setup().get().window.decorView
        Screens.waitFor("the Conclave's minimum") { Screens.find(root, "At least 20 more seconds") != null }

        Screens.tap(root, "Read aloud")
        Thread.sleep(300)
        while (Screens.find(root, "Next") != null) Screens.tap(root, "Next")
        Screens.tap(root, "Send to the Conclave")

        val api = VoixApi(AppSettings(app))
        Screens.waitFor("the profile made") { api.get(fresh = true).value?.profile?.status == "pret" }
        assertEquals("enrolement", api.get(fresh = true).value!!.profile.origin)
        // The send holds its key until the app takes the answer: a later screen would read it as still sending.
        Screens.waitFor("the answer taken") { !Pending.running("voix:enrolement") }
    }
}
