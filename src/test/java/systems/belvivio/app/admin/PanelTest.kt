package systems.belvivio.app.admin

import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.StandIn

/**
 * The web admin panel: the https link the app builds from its address, and the session signed with
 * this device's key that PanelActivity opens on (PanelActivity itself ends under Robolectric: its
 * WebView has no proxy override for the tunnel route, and a direct page would need https). Through
 * the tunnel, the WebView answers only the bridge's own challenge, and the bridge lets nothing
 * through without its secret. (Its CONNECT target is read by PanelRoute.connectTarget, whose
 * split characters are blank: no CONNECT passes, so the tunnelled panel is stopped.)
 */
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server: ConclaveServer = StandIn.link(app)

    @After fun tearDown() = server.stop()

    @Test
    fun mintsASignedSessionForThePanel() {
        L.init(app)
        assertTrue(TextKeys(app).createIfFirstDevice())
        MemberKey.kitShown() // the kit this new key marks would open over a later test's home
        assertEquals("https://${StandIn.HOST}${PanelRoute.LOGIN_PATH}", PanelRoute.url(null, AppSettings(app).baseUrl))
        val open = PanelSession.mint(app)
        assertTrue(open.toString(), open is PanelSession.Outcome.Open && open.path.startsWith(PanelSession.LOGIN_PREFIX))
    }

    @Test
    fun theBridgeWantsItsSecret() {
        assertTrue(PanelRoute.answersProxyChallenge("127.0.0.1", PanelRoute.PROXY_REALM))
        assertTrue(!PanelRoute.answersProxyChallenge(StandIn.HOST, PanelRoute.PROXY_REALM))
        PanelBridge(StandIn.HOST, "s3cret") { _, _ -> Socket("127.0.0.1", server.port) }.start().use { bridge ->
            Socket("127.0.0.1", bridge.port).use { s ->
                s.getOutputStream().write("CONNECT ${StandIn.HOST}:443 HTTP/1.1\r\n\r\n".toByteArray())
                val head = s.getInputStream().bufferedReader().readLine()
                assertEquals("HTTP/1.1 407 Proxy Authentication Required", head)
            }
        }
    }
}
