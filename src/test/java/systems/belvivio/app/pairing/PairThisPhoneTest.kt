package systems.belvivio.app.pairing

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.idle
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/**
 * Pair this phone by address and token typed by hand, then unlink it: the token is revoked on the
 * Conclave and forgotten here. (Codes, invitations and scanned pairing links need PairingLink /
 * JoinLink, whose literals are blank in the code: they parse nothing.)
 */
@RunWith(RobolectricTestRunner::class)
class PairThisPhoneTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun pairsByAddressAndTokenThenUnlinksAndRevokes() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        val device = server.issueToken()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        a.pairing.manual()
        idle()
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.baseUrlInput).setText("ftp://nowhere")
        positive()
        assertTrue(form.isShowing)
        form.findViewById<EditText>(R.id.baseUrlInput).setText(server.baseUrl)
        form.findViewById<EditText>(R.id.deviceTokenInput).setText(device.token)
        positive()
        assertFalse(form.isShowing)
        assertTrue(AppSettings(app).isConfigured)
        assertEquals(device.token, AppSettings(app).deviceToken)

        a.pairing.confirmUnlink()
        idle()
        positive()
        // The stored token is what the unlink forgets (AppSettings' token cache is shared by every
        // test's app in this JVM, and threads an earlier test left may fill it again).
        waitFor("the unlink") { TokenVault(app).read() == null }
        assertFalse(server.store.devices.containsKey(device.id))
    }
}
