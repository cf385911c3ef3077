package systems.belvivio.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.pairing.Screens.waitFor

/** The home screen says why the Conclave is not reached: a stopped server gets the banner and its
 *  retry; a maintenance (503) is said so while the app retries, then the list comes. */
@RunWith(RobolectricTestRunner::class)
class ReachBannerTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server

    /** Destroyed after the test: a later test's night-mode switch recreates every screen left alive. */
    private var home: ActivityController<MainActivity>? = null

    @After fun reset() { home?.pause()?.stop()?.destroy(); server.maintenance = null; Reach.gate = ReachGate(); Reach.clear() }

    private fun homeList(): () -> List<String> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(signedIn.app, MainActivity::class.java)
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().also { home = it }.get()
        return { shown(a.findViewById(R.id.mainList)) }
    }

    @Test
    fun stoppedServerShowsTheBannerWithItsRetry() {
        // The phone is online (its network validated): the Conclave itself does not answer.
        val cm = signedIn.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        Reach.gate = ReachGate(graceMs = 0)
        server.stop()
        val list = homeList()
        waitFor("the banner") { Reach.message(Reach.Cause.NOT_ANSWERING).title in list() && Reach.Fix.RETRY.label in list() }
    }

    @Test
    fun maintenanceIsSaidWhileRetryingThenTheListComes() {
        server.maintenance = 1
        val list = homeList()
        waitFor("the maintenance line") { ConclaveMaintenance.line()?.let { it in list() } == true }
        assertFalse(L.t(R.string.main_activity_no_recordings) in list())
        server.maintenance = null
        waitFor("the list") { "Site visit" in list() }
        assertTrue(ConclaveMaintenance.line() == null)
    }
}
