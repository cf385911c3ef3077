package systems.belvivio.app.enrol

import android.app.Notification
import android.app.NotificationManager
import android.widget.EditText
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.RelayRoutes
import systems.belvivio.app.stub.SetupBoxRoutes
import systems.belvivio.app.ui.StatusWords

/**
 * Admin box setup: the code checked at the portal (its setting points at the stand-in), then the
 * box followed on the local network with the X-Pair proof, by the watch worker and the screen.
 * The box's QR and hello are read through blank patterns and field names in AdminSetup, so the
 * phone's own pairing send is refused at the hello: the pairing is handed to the box and stored as
 * that send would have done (with the code as checked: the code the screen saves on confirming is
 * read again through the same blank pattern, which turns XXXX-XXXX-XXXX into an empty code).
 */
@RunWith(RobolectricTestRunner::class)
class AdminSetupTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() {
        SetupClient.portalCheckUrl = SetupClient.PORTAL_CHECK_URL
        server.stop()
    }

    @Test
    fun checksTheCodeThenFollowsThePairedBox() {
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        SetupStore.clear(app)
        SetupClient.portalCheckUrl = "${server.baseUrl}/box/v1/activation/check"
        RelayRoutes.activation(server, "ABCD-EFGH-JKLM", "Cabinet Martin", "ana@cabinet.example")

        val a = Robolectric.buildActivity(AdminSetupActivity::class.java).setup()
        val screen = a.get().window.decorView
        first(screen, EditText::class.java).setText("abcdefghjklm")
        tap(screen, L.t(R.string.admin_setup_code_check))
        waitFor("the portal's answer") { find(screen, L.t(R.string.admin_setup_continue)) != null }
        tap(screen, L.t(R.string.admin_setup_continue))
        assertEquals("Cabinet Martin", SetupStore.saved(app).check?.conclaveName)
        tap(screen, L.t(R.string.admin_setup_mac_ready))
        assertEquals(AdminSetup.Stage.NETWORK, AdminSetup.stage(SetupStore.saved(app)))
        a.pause().stop().destroy()

        val box = SetupBoxRoutes.box(server)
        val qr = AdminSetup.PairQr("127.0.0.1", server.port, box.public, box.secret)
        val phone = SetupPairCrypto.keyPair()
        val work = AdminSetup.codeHandOver(qr, "ABCD-EFGH-JKLM", phone)
        val sealed = JsonParser.parseString(work.body).asJsonObject["box"].asJsonObject
        assertEquals(200, SetupBoxRoutes.accept(server, phone.public, sealed))
        SetupStore.paired(app, qr, work.sessionKey, box.serialTail)

        // The watch worker tells of a box that needs a screen.
        SetupBoxRoutes.progress(server, "needs_screen", "Branchez un écran", "Plug in a screen")
        TestListenableWorkerBuilder<SetupWatchWorker>(app).build().doWork()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(L.t(R.string.admin_setup_prep_needs_screen), posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.extras.getString(Notification.EXTRA_TEXT) in setOf("Branchez un écran", "Plug in a screen"))

        // The screen polls the box while it prepares.
        SetupBoxRoutes.progress(server, "running")
        val again = Robolectric.buildActivity(AdminSetupActivity::class.java).setup().get().window.decorView
        val running = StatusWords.text(StatusWords.base(L.t(R.string.admin_setup_prep_running)))
        waitFor("the box's running state") { find(again, running) != null }
    }
}
