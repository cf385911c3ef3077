package systems.belvivio.app.home

import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.ReachBanner
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.ui.SealMotion

/** The home's seal turns while the Conclave has not answered yet, and rests once it has. */
@RunWith(RobolectricTestRunner::class)
class HeaderSealTest {
    @get:Rule val signedIn = SignedIn()
    private var home: ActivityController<MainActivity>? = null

    @After fun close() { home?.pause()?.stop()?.destroy(); Reach.clear() }

    @Test
    fun theSealTurnsUntilTheConclaveAnswers() {
        StandIn.online(signedIn.app)
        val port = signedIn.server.port
        signedIn.server.stop()
        val a = Fixtures.launch(signedIn.app).also { home = it }.get()
        fun seal() = views(a.findViewById(R.id.mainList)).filterIsInstance<SealMotion>().single().mode
        waitFor("the seal connecting") { seal() == SealMotion.Mode.LOADING }

        // The Conclave is back while the home's first read is still replayed: it answers.
        signedIn.server.start(port)
        waitFor("the seal at rest") { seal() == SealMotion.Mode.STATIC }
        assertNull("at rest because the Conclave answered", ReachBanner.shown(a))
    }
}
