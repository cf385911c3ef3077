package systems.belvivio.app.partage

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.ConclaveServer

/** Member shares: a recording shared with one member is listed, and its share withdrawn from the list. */
@RunWith(RobolectricTestRunner::class)
class SharesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before fun setUp() {
        L.init(app)
        val token = server.issueToken().token
        AppSettings(app).save(server.baseUrl, token)
        val shared = MembresApi(ServerApi(server.baseUrl, token)).updateSharing("r1", add = listOf("m2"))
        assertTrue(shared.error, shared.error == null)
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, match: (String) -> Boolean) = all(root).filterIsInstance<TextView>().firstOrNull { match(it.text.toString()) }

    @Test fun listAndWithdraw() {
        val page = Robolectric.buildActivity(SharesActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root) { it.startsWith("Bruno Keller") } != null }
        var row: View = text(root) { it.startsWith("Bruno Keller") }!!
        assertNotNull(text(root) { it == "Budget review" })
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val grants = AccessRoutes.state(server).shares["r1"]!!.getAsJsonArray("members")
        settle { grants.size() == 0 && text(root) { it.startsWith("Bruno Keller") } == null }
        assertEquals(0, grants.size())
        assertTrue(text(root) { it.startsWith("Bruno Keller") } == null)
    }
}
