package systems.belvivio.app.compte

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.texts
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.stub.StandIn
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.tunnel.TunnelController

/** Remote access: the route and enrolled devices, then a setup key for another device; a failed enrolment's reason. */
@RunWith(RobolectricTestRunner::class)
class RemoteAccessTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    private val app = RuntimeEnvironment.getApplication()

    private fun signIn() {
        KeystoreStandIn.install()
        L.init(app)
        StandIn.online(app)
        Fixtures.freeTunnel() // the screen's load waits for TunnelController's lock
        AccountStore.forget(app) // an account cached by an earlier test would stand for this one
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }

    @Test
    fun showsEnrolledDevicesAndGivesASetupKey() {
        signIn()
        server.store.remoteAccess.getAsJsonArray("devices").add(com.google.gson.JsonObject().apply {
            addProperty("id", "nb-1"); addProperty("name", "Office Mac"); addProperty("os", "macOS")
        })
        val a = Robolectric.buildActivity(HorsBureauActivity::class.java, HorsBureauActivity.addOther(app)).setup().get()
        val screen = a.content
        waitFor("the devices") { find(screen, "Office Mac") != null }
        assertTrue(texts(screen).any { "https://management.invalid" in it })

        val before = server.store.remoteAccess.getAsJsonArray("devices").size()
        tap(screen, L.t(R.string.hors_bureau_activity_obtenir_cle))
        positive()
        waitFor("the key") { find(screen, L.t(R.string.hors_bureau_activity_obtenir_autre_cle)) != null }
        assertEquals(before + 1, server.store.remoteAccess.getAsJsonArray("devices").size())
    }

    @Test
    fun aFailedEnrolmentShowsWhyOnTheScreen() {
        signIn()
        TunnelController.stop() // an engine an earlier test left running would keep this phone from enrolling
        server.store.remoteAccess.remove("server") // the key comes with no NetBird server to enrol on
        val screen = Robolectric.buildActivity(HorsBureauActivity::class.java, HorsBureauActivity.addOther(app)).setup().get().content
        waitFor("the refusal") { find(screen, L.t(R.string.tunnel_controller_inscription_impossible)) != null }
        assertEquals(L.t(R.string.tunnel_controller_serveur_netbird_inconnu), TunnelController.state(app).error)
    }
}
