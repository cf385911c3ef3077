package systems.belvivio.app.recordings

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.L
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.Vault

/** Sharing chosen recordings with one member, then with the whole Conclave, behind the vault gate. */
@RunWith(RobolectricTestRunner::class)
class GroupShareSheetTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server

    @Before fun setUp() { Vault.lock() }

    private fun chip(t: String) = find(dialog(), t)

    private fun share(host: AppCompatActivity, target: String) {
        val entry = Entry(key = "r1", serverId = "r1", sessionId = null, title = "Budget review", startedAt = null,
            durationMs = null, bytes = null, place = Place.SERVER, transcript = Transcript.READY)
        GroupShareSheet(host, listOf(entry), emptyList()) {}.show()
        settle(100) { chip(target) != null }
        chip(target)!!.performClick()
        settle(100) { true }
    }

    @Test fun oneMemberThenTheWholeConclave() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val grants = { AccessRoutes.state(server).shares["r1"] }
        share(host, "Bruno Keller")
        // No code yet: one is chosen (typed twice), then the grant goes out.
        repeat(2) {
            views(dialog()).filterIsInstance<EditText>().single().setText("2580")
            settle(100) { true }
        }
        settle(100) { grants()?.getAsJsonArray("members")?.size() == 1 }
        assertEquals("m2", grants()!!.getAsJsonArray("members")[0].asJsonObject["id"].asString)

        // The vault is open now: the whole Conclave is granted at once.
        share(host, L.t(R.string.share_sheet_tout_conclave_2))
        settle(100) { grants()!!.has("conclave_at") }
        assertTrue(grants()!!.has("conclave_at"))
        assertEquals("complete", grants()!!["conclave_version"].asString)
    }

    @Test fun aConfidentialRecordingsRefusalOffersToTakeItsMarkOff() {
        server.store.recordings["r1"]!!.addProperty("confidential", true)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        share(host, "Bruno Keller")
        repeat(2) {
            views(dialog()).filterIsInstance<EditText>().single().setText("2580")
            settle(100) { true }
        }
        settle(100) { find(dialog(), ConfidentialMark.UNMARK_ACTION) != null }
        assertTrue(find(dialog(), ConfidentialMark.SHARE_REFUSED) != null)
    }
}
