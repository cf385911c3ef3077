package systems.belvivio.app.voix

import android.Manifest
import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.ui.Pending

/** Live enrolment: the phrases read aloud over the microphone (Robolectric's silent one) go to the Conclave and make my profile. */
@RunWith(RobolectricTestRunner::class)
class LiveEnrolTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    /** Bytes the microphone (Robolectric's silent one) handed the app. */
    private val heard = AtomicLong()

    @After fun stop() { server.stop(); ShadowAudioRecord.clearSource() }

    @Test fun readThePhrasesAndSend() {
        Fixtures.freeSends()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                sizeInBytes.also { heard.addAndGet(it.toLong()) }
        })
        val root = Robolectric.buildActivity(EnrolActivity::class.java).setup().get().window.decorView
        Screens.waitFor("the Conclave's minimum") { Screens.find(root, "At least 20 more seconds") != null }

        Screens.tap(root, "Read aloud")
        // The Conclave's 20 seconds at 16 kHz, 16 bits, and a read more that the app may not have kept yet.
        Screens.waitFor("the phrases heard") { heard.get() >= 21 * 32_000 }
        while (Screens.find(root, "Next") != null) Screens.tap(root, "Next")
        Screens.tap(root, "Send to the Conclave")

        val api = VoixApi(AppSettings(app))
        Screens.waitFor("the profile made") { api.get(fresh = true).value?.profile?.status == "pret" }
        assertEquals("enrolement", api.get(fresh = true).value!!.profile.origin)
        // The send holds its key until the app takes the answer: a later screen would read it as still sending.
        Screens.waitFor("the answer taken") { !Pending.running("voix:enrolement") }
    }
}
