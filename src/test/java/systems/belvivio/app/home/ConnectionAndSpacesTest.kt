package systems.belvivio.app.home

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.AppSettings
import systems.belvivio.app.DirectMode
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.compte.HorsBureauActivity
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.tunnel.TunnelController

/** The account tab: the address opens the connection's checks and the evidence the Conclave
 *  publishes, and reads the private-network route; a saved Conclave switches the app to it. */
@RunWith(RobolectricTestRunner::class)
class ConnectionAndSpacesTest {
    @get:Rule val signedIn = SignedIn()
    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy(); TunnelController.stop() }
    private val server = signedIn.server

    private fun accountTab(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(signedIn.app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()
        waitFor("the list") { "Site visit" in shown(a.findViewById(R.id.mainList)) }
        a.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("the account") { "Alice Martin" in shown(a.findViewById(R.id.mainPages)) }
        return a
    }

    @Test
    fun addressShowsTheChecksAndTheServersEvidence() {
        val a = accountTab()
        tap(a.findViewById(R.id.mainPages), server.baseUrl)
        waitFor("the evidence") { "2026.12.1" in shown(dialog()) }
        assertTrue(server.log.any { it.startsWith("GET /api/conclave/evidence") })
        assertTrue(L.t(R.string.evidence_chaine) in shown(dialog()))
    }

    @Test
    fun theConnectionReadsThePrivateNetworkRoute() {
        StandIn.online(signedIn.app, vpn = true)
        TunnelController.stop() // an engine an earlier test left running would keep this phone from enrolling
        val remote = Robolectric.buildActivity(HorsBureauActivity::class.java, HorsBureauActivity.addOther(signedIn.app)).setup()
        waitFor("the tunnel") { Fixtures.answered(remote.get()) && TunnelController.state(signedIn.app).running }
        remote.pause().stop().destroy()
        val a = accountTab()
        tap(a.findViewById(R.id.mainPages), server.baseUrl)
        assertTrue(shown(dialog()).toString(), shown(dialog()).any { it.startsWith(L.t(R.string.connection_status_pair_pair)) })
    }

    @Test
    fun aSavedConclaveSwitchesTheApp() {
        val other = ConclaveServer().start()
        try {
            val settings = AppSettings(signedIn.app)
            settings.save(other.baseUrl, other.issueToken().token)
            // The user opens the app on the other Conclave: its account tab reads the account, and the app remembers it.
            Fixtures.accountTab(signedIn.app).pause().stop().destroy()
            settings.save(server.baseUrl, signedIn.device.token)
            val a = accountTab()
            assertTrue(L.t(R.string.account_page_autres_conclaves) in shown(a.findViewById(R.id.mainPages)))
            val before = other.log.size
            tap(a.findViewById(R.id.mainPages), DirectMode.hostOf(other.baseUrl))
            assertEquals(other.baseUrl, AppSettings(signedIn.app).baseUrl)
            // The home, started again on the other Conclave, ends its opening calls while that Conclave still answers.
            waitFor("the other Conclave's list") { other.log.drop(before).any { it.startsWith("GET /api/audio/recordings") } && Fixtures.answered(home!!.get()) }
        } finally {
            other.stop()
        }
    }
}
