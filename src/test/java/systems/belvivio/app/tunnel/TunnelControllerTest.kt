package systems.belvivio.app.tunnel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.ServerApi
import systems.belvivio.app.stub.StandIn

@RunWith(RobolectricTestRunner::class)
class TunnelControllerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = StandIn.link(ctx)

    @After fun stop() { TunnelController.stop(); server.stop() }

    @Test
    fun syncEnrolsStartsTheEngineAndRoutesCallsThroughIt() {
        Fixtures.freeTunnel()
        TunnelController.stop() // an engine an earlier test left running would keep this phone from enrolling
        TunnelController.install(ctx)
        val state = TunnelController.sync(ctx)
        assertTrue(state.toString() + " " + TunnelController.tunnelStatus(), state.running)
        assertTrue(state.enrolled)
        assertTrue(TunnelController.knownEnabled(ctx))
        assertTrue(TunnelRoute.socks != null)

        val settings = AppSettings(ctx)
        assertEquals(null, ServerApi(settings.baseUrl, settings.deviceToken).fetchAccount().error)

        TunnelController.stop()
        assertFalse(TunnelController.state(ctx).running)
    }
}
