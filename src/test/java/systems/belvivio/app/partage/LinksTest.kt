package systems.belvivio.app.partage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.stub.LinksRoutes

/** Shared links: the defaults for new links; a recording's link previewed, created, listed among the shares and revoked. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val state get() = LinksRoutes.state(signedIn.server)

    @Test fun linkDefaults() {
        val root = Robolectric.buildActivity(PartageReglagesActivity::class.java).setup().get().window.decorView
        val pseudo = PartageApi.MODE_LABELS.getValue("pseudonymise")
        settle { text(root, pseudo) != null }
        tap(root, "Forme")
        tap(dialog(), PartageApi.MODE_LABELS.getValue("anonymise"))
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
        positive()
        settle { state.links.single()["state"].asString == "revoked" }
        assertEquals("revoked", state.links.single()["state"].asString)
    }
}
