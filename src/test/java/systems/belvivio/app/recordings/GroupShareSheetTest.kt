package systems.belvivio.app.recordings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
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
import systems.belvivio.app.R
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.KeystoreStandIn
import systems.belvivio.app.vault.Vault

/** Sharing chosen recordings with one member, then with the whole Conclave, behind the vault gate. */
@RunWith(RobolectricTestRunner::class)
class GroupShareSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before fun setUp() {
        L.init(app)
        KeystoreStandIn.install()
        Vault.lock()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun chip(t: String) = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == t }

    private fun share(host: AppCompatActivity, target: String) {
        val entry = Entry(key = "r1", serverId = "r1", sessionId = null, title = "Budget review", startedAt = null,
            durationMs = null, bytes = null, place = Place.SERVER, transcript = Transcript.READY)
        GroupShareSheet(host, listOf(entry), emptyList()) {}.show()
        settle { chip(target) != null }
        chip(target)!!.performClick()
        settle { true }
    }

    @Test fun oneMemberThenTheWholeConclave() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val grants = { AccessRoutes.state(server).shares["r1"] }
        share(host, "Bruno Keller")
        // No code yet: one is chosen (typed twice), then the grant goes out.
        repeat(2) {
            all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("2580")
            settle { true }
        }
        settle { grants()?.getAsJsonArray("members")?.size() == 1 }
        assertEquals("m2", grants()!!.getAsJsonArray("members")[0].asJsonObject["id"].asString)

        // The vault is open now: the whole Conclave is granted at once.
        share(host, L.t(R.string.share_sheet_tout_conclave_2))
        settle { grants()!!.has("conclave_at") }
        assertTrue(grants()!!.has("conclave_at"))
        assertEquals("complete", grants()!!["conclave_version"].asString)
    }
}
