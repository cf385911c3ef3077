package systems.belvivio.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn

/** A server that refuses this build (426 client_outdated) puts the outdated gate over the app. */
@RunWith(RobolectricTestRunner::class)
class OutdatedGateTest {
    private val server = ConclaveServer().start()

    @After
    fun tearDown() = server.stop()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aRefusedBuildOpensTheOutdatedScreenWithTheServersWords() {
        val app = RuntimeEnvironment.getApplication()
        KeystoreStandIn.install()
        L.init(app)
        ClientVersion.install(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        server.minimumVersion = 500
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle { shadowOf(home).peekNextStartedActivity() != null }
        val gate = shadowOf(home).nextStartedActivity
        assertEquals(OutdatedActivity::class.java.name, gate.component?.className)
        val outdated = Robolectric.buildActivity(OutdatedActivity::class.java, gate).setup().get()
        val shown = texts(outdated.window.decorView)
        assertTrue(app.getString(R.string.client_version_trop_ancienne_titre) in shown)
        assertTrue("This app is too old" in shown)
        // The refusal names where the update is, so the screen offers it.
        assertTrue(app.getString(R.string.client_version_mettre_a_jour) in shown)
    }
}
