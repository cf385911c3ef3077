package systems.belvivio.app.partage

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.R
import systems.belvivio.app.Fixtures.pick
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.first
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.positive
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.LinksRoutes
import systems.belvivio.app.vault.ShareConfirm
import systems.belvivio.app.vault.Vault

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
        // From the recording's actions: the preview of what the link shows, then the link, behind the vault code.
        Vault.lock()
        val intent = TranscriptActivity.intent(app, "r1", "Budget review", null, listOf("fast"))
        val t = Robolectric.buildActivity(TranscriptActivity::class.java, intent).setup().get()
        settle { text(t.window.decorView, t.getString(R.string.transcript_activity_actions)) != null }
        tap(t.window.decorView, t.getString(R.string.transcript_activity_actions))
        pick(ShareConfirm.Action.ExternalLink.title)
        settle { ShadowDialog.getLatestDialog()?.let { d -> shown(d.window!!.decorView).any { "The 2027 budget is approved." in it } } == true }
        positive()
        repeat(2) { first(dialog(), EditText::class.java).setText("2580"); settle(100) { true } }
        settle { state.links.size == 1 && shown(dialog()).any { "https://${ConclaveServer.HOST}/l/${state.links[0]["id"].asString}" in it } }
        assertEquals("pseudonymise", state.links.single()["mode"].asString)

        val page = Robolectric.buildActivity(SharesActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root, "Budget review") != null }
        tap(root, "Budget review")
        positive()
        settle { state.links.single()["state"].asString == "revoked" }
        assertEquals("revoked", state.links.single()["state"].asString)
    }
}
