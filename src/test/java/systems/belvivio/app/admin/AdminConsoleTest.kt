package systems.belvivio.app.admin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

    @Test
    fun aLateAnswerForThePeriodLeftIsNotShown() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val screen = a.window.decorView
        waitFor("7 days") { find(screen, L.t(R.string.admin_activity_derniers_jours, 7)) != null }
        val first = find(screen, L.t(R.string.admin_activity_derniers_jours, 7))

        // The 30-day answer is held until the page is back on 7 days.
        val answer = CountDownLatch(1)
        val calls = AtomicInteger()
        server.beforeAnswer = { if (it == "GET /api/conclave/admin" && calls.getAndIncrement() == 0) answer.await(10, TimeUnit.SECONDS) }
        tap(screen, L.t(R.string.admin_activity_jours, 30))
        waitFor("the 30-day request") { server.log.any { it.startsWith("GET /api/conclave/admin?days=30") } }
        tap(screen, L.t(R.string.admin_activity_jours, 7))
        waitFor("7 days again") { find(screen, L.t(R.string.admin_activity_derniers_jours, 7)).let { it != null && it !== first } }
        answer.countDown()
        waitFor("the 30-day answer") { Fixtures.answered(a) }

        assertNotNull(find(screen, L.t(R.string.admin_activity_derniers_jours, 7)))
        assertNull(find(screen, L.t(R.string.admin_activity_derniers_jours, 30)))
    }
}
