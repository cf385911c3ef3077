package systems.belvivio.app.partage

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.Fixtures.alert
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SignedIn
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.stub.AccessRoutes

/** Member shares: a recording shared with one member is listed, and its share withdrawn from the list. */
@RunWith(RobolectricTestRunner::class)
class SharesTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server

    @Before fun setUp() {
        val shared = MembresApi(ServerApi(server.baseUrl, signedIn.device.token)).updateSharing("r1", add = listOf("m2"))
        assertTrue(shared.error, shared.error == null)
    }

    private fun text(root: View, match: (String) -> Boolean) = views(root).filterIsInstance<TextView>().firstOrNull { match(it.text.toString()) }

    @Test fun listAndWithdraw() {
        val page = Robolectric.buildActivity(SharesActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root) { it.startsWith("Bruno Keller") } != null }
        var row: View = text(root) { it.startsWith("Bruno Keller") }!!
        assertNotNull(text(root) { it == "Budget review" })
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val grants = AccessRoutes.state(server).shares["r1"]!!.getAsJsonArray("members")
        settle { grants.size() == 0 && text(root) { it.startsWith("Bruno Keller") } == null }
        assertEquals(0, grants.size())
        assertTrue(text(root) { it.startsWith("Bruno Keller") } == null)
    }

    /** A refresh whose links list fails keeps the links shown before, beside the members' shares that arrived. */
    @Test fun failedLinksListKeepsTheLinksShown() {
        val link = PartageApi(systems.belvivio.app.AppSettings(signedIn.app)).create("r3", "resume", "pseudonymise", 24, null)
        assertTrue(link.error, link.error == null)
        val page = Robolectric.buildActivity(SharesActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root) { "Site visit" in it } != null && text(root) { it.startsWith("Bruno Keller") } != null }
        server.beforeAnswer = { if (it == "GET /api/conclave/links") throw java.io.IOException("links unavailable") }
        var refreshed = false
        page.reload { refreshed = true }
        settle { refreshed }
        assertTrue(refreshed)
        assertNotNull(text(root) { "Site visit" in it })
    }
}
