package systems.belvivio.app.enrol

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.settings.RecoveryKitActivity
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/**
 * Member device enrolment: a linked phone names itself on the Conclave, then moves on. Being the
 * account's first device, it made the member key, whose recovery kit is not saved yet: the kit
 * step comes before the card (EnrolPlan.current).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceEnrolTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun namesThisPhoneThenGoesToTheKit() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        EnrolStore.reset(app)
        val device = server.issueToken()
        AppSettings(app).restore(server.baseUrl, "127.0.0.1", device.token, device.id, device.name, device.scopes)

        val a = Robolectric.buildActivity(DeviceEnrolActivity::class.java).setup().get()
        val screen = a.window.decorView
        assertTrue(find(screen, Step.DEVICE.title) != null)
        tap(screen, L.t(R.string.device_enrol_activity_modifier))
        first(dialog(), EditText::class.java).setText("Ana's Pixel")
        positive()
        waitFor("the name on the Conclave") { server.store.devices[device.id]?.nickname == "Ana's Pixel" }

        waitFor("the first device's member key") { AudioKeyVault(app).hasKey }
        waitFor("its recovery kit") { shadowOf(a).peekNextStartedActivity()?.component?.className == RecoveryKitActivity::class.java.name }

        tap(screen, L.t(R.string.donnees_activity_continuer))
        assertTrue(EnrolStore.progress(app).deviceDone)
        assertTrue(find(screen, Step.KIT.title) != null)
    }
}
