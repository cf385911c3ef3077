package systems.belvivio.app.admin

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** Admin console: seats and alerts of the Conclave, then the call statistics over 30 days. */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun showsTheConsoleAndSwitchesTo30Days() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AdminRoutes.state(server).seats = 25
        AdminRoutes.state(server).alerts += com.google.gson.JsonObject().apply {
            addProperty("id", "al-1"); addProperty("severity", "urgent"); addProperty("title", "Disk almost full"); addProperty("body", "2 GB left")
        }

        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val screen = a.window.decorView
        waitFor("the console") { find(screen, "Disk almost full") != null }
        waitFor("the seats") { find(screen, L.t(R.string.admin_activity_sur, 25)) != null }
        waitFor("7 days") { find(screen, L.t(R.string.admin_activity_derniers_jours, 7)) != null }

        tap(screen, L.t(R.string.admin_activity_jours, 30))
        waitFor("30 days") { find(screen, L.t(R.string.admin_activity_derniers_jours, 30)) != null }
    }
}
