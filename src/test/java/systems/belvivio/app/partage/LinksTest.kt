package systems.belvivio.app.partage

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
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
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.LinksRoutes

/** Shared links: the defaults for new links; a recording's link previewed, created, listed among the shares and revoked. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()
    private val state get() = LinksRoutes.state(server)

    @Before fun setUp() {
        L.init(app)
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, t: String) = all(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }
    private fun tap(root: View, t: String) {
        var v: View = text(root, t)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun linkDefaults() {
        val root = Robolectric.buildActivity(PartageReglagesActivity::class.java).setup().get().window.decorView
        val pseudo = PartageApi.MODE_LABELS.getValue("pseudonymise")
        settle { text(root, pseudo) != null }
        tap(root, "Forme")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, PartageApi.MODE_LABELS.getValue("anonymise"))
        settle { state.settings["mode"].asString == "anonymise" }
        assertEquals("anonymise", state.settings["mode"].asString)
        assertEquals("resume", state.settings["scope"].asString)
    }

    @Test fun previewCreateListAndRevoke() {
        val api = PartageApi(AppSettings(app))
        val preview = api.preview("r1", "resume", "pseudonymise").value!!
        assertEquals("The 2027 budget is approved.", preview.doc["resume"].asString)
        assertEquals(2, preview.counts!!.people)
        val created = api.create("r1", "resume", "pseudonymise", 24 * 60, 5).value!!
        assertTrue(created.capped)
        assertTrue(created.url.endsWith(created.link.id))

        val page = Robolectric.buildActivity(SharesActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root, "Budget review") != null }
        tap(root, "Budget review")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { state.links.single()["state"].asString == "revoked" }
        assertEquals("revoked", state.links.single()["state"].asString)
    }
}
