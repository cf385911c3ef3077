package systems.belvivio.app.devices

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.compte.LierOrdinateurActivity
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Add a device: a computer goes to linking a computer; a card walks through its steps to enrolment. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun routesAComputerAndWalksACardToEnrolment() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val a = Robolectric.buildActivity(AddDeviceActivity::class.java).setup().get()
        val screen = a.window.decorView

        tap(screen, L.t(R.string.add_device_activity_ordinateur))
        assertEquals(LierOrdinateurActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        tap(screen, L.t(R.string.admin_activity_carte))
        // This phone is linked already: the first step is done.
        assertNotNull(find(screen, "✓"))
        tap(screen, "Commencer")
        assertEquals(DeviceEnrolActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
