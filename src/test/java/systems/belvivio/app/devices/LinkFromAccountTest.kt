package systems.belvivio.app.devices

import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.FirstLaunch
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.pairing.TokenVault
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.tunnel.KnownAddresses

/** A new phone: the first-launch reveal leads to enrolment, and the account tab's devices page
 *  links it by address and token; the page then lists the Conclave's devices, the list comes from
 *  the Conclave and the connection reads as live. */
@RunWith(RobolectricTestRunner::class)
class LinkFromAccountTest {
    private val server = ConclaveServer().start()

    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun tearDown() { home?.pause()?.stop()?.destroy(); server.stop() }

    @Test
    fun firstLaunchThenLinkFromTheAccountTab() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        TokenVault(app).clear()
        KnownAddresses.Store.clear() // the Conclave an earlier test's link left known
        AccountStore.forget(app) // an account cached by an earlier test would stand for this one
        StandIn.online(app)
        val device = server.issueToken()
        server.issueToken("Laptop", "macos")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()

        tap(a.window.decorView, FirstLaunch.START)
        settle(100) { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(DeviceEnrolActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        a.findViewById<View>(R.id.nav_settings).performClick()
        val pages = a.findViewById<View>(R.id.mainPages)
        tap(pages, a.getString(R.string.main_activity_appareils))
        tap(pages, L.t(R.string.devices_page_autrement))
        tap(dialog(), a.getString(R.string.pref_manual_token))
        val form = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.baseUrlInput).setText(server.baseUrl)
        form.findViewById<EditText>(R.id.deviceTokenInput).setText(device.token)
        positive()
        waitFor("the Conclave's devices") { "Laptop" in shown(pages) }
        a.findViewById<View>(R.id.nav_recordings).performClick()
        waitFor("the Conclave's list") { "Site visit" in shown(a.findViewById(R.id.mainList)) }

        a.findViewById<View>(R.id.nav_settings).performClick()
        tap(pages, server.baseUrl)
        assertTrue(ConnectionStatus.Light.LIVE.spoken in shown(dialog()))
    }
}
