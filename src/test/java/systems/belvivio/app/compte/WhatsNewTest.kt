package systems.belvivio.app.compte

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AdminRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** What's new: the Conclave's changelog, what concerns this phone only, then read. */
@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    private val server = ConclaveServer().start()

    @After fun tearDown() = server.stop()

    @Test
    fun showsThisPhonesNewsAndMarksThemRead() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        app.getSharedPreferences("whats_new", 0).edit().clear().commit()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AdminRoutes.addRelease(server, "2026-12-10", "December", listOf("nouveau" to "Shared notes"))
        AdminRoutes.state(server).releases.last().getAsJsonArray("items").add(com.google.gson.JsonObject().apply {
            addProperty("kind", "corrige"); addProperty("text", "Faster Mac sync"); add("platforms", com.google.gson.JsonArray().apply { add("macos") })
        })

        val a = Robolectric.buildActivity(WhatsNewActivity::class.java).setup().get()
        waitFor("the news") { find(a.content, "•  Shared notes") != null }
        assertEquals(null, find(a.content, "•  Faster Mac sync"))
        assertFalse(WhatsNewStore.hasUnread(app))
        assertTrue(WhatsNewStore.cached(app)!!.releases.isNotEmpty())
    }

    @Test
    fun leavesOutAReleaseWithNothingForThisPhone() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        AdminRoutes.addRelease(server, "2026-11-05", "November", listOf("nouveau" to "Shared notes"))
        AdminRoutes.addRelease(server, "2026-12-10", "December", emptyList())
        AdminRoutes.state(server).releases.last().getAsJsonArray("items").add(com.google.gson.JsonObject().apply {
            addProperty("kind", "corrige"); addProperty("text", "Faster Mac sync")
            add("platforms", com.google.gson.JsonArray().apply { add("conclave"); add("macos") })
        })

        val a = Robolectric.buildActivity(WhatsNewActivity::class.java).setup().get()
        waitFor("the news") { find(a.content, "•  Shared notes") != null }
        assertEquals(null, find(a.content, "December"))
    }
}
