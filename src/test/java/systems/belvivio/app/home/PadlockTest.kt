package systems.belvivio.app.home

import android.view.View
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.tunnel.ConnectionStatus

/** The account page's padlock beside the address: live while the Conclave answers, unreachable once it stops. */
@RunWith(RobolectricTestRunner::class)
class PadlockTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy(); Reach.clear() }

    @Test
    fun thePadlockReadsLiveThenUnreachable() {
        StandIn.online(signedIn.app)
        fun light(pages: View) = views(pages).filterIsInstance<PadlockLight>().firstOrNull()?.light
        // The account tab, opened (again) until its padlock reads [wanted].
        fun account(a: MainActivity, wanted: ConnectionStatus.Light) = waitFor("a padlock $wanted") {
            a.findViewById<View>(R.id.nav_settings).performClick()
            light(a.findViewById(R.id.mainPages)) == wanted
        }
        account(Fixtures.launch(signedIn.app).also { home = it }.get(), ConnectionStatus.Light.LIVE)

        // The app opened again once the Conclave has stopped.
        home?.pause()?.stop()?.destroy()
        signedIn.server.stop()
        account(Fixtures.launch(signedIn.app).also { home = it }.get(), ConnectionStatus.Light.UNREACHABLE)
    }
}
