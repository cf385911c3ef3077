package systems.belvivio.app.membres

import android.app.NotificationManager
import android.content.Context
import com.google.gson.JsonObject
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.MainActivity
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import org.robolectric.Shadows.shadowOf
import systems.belvivio.app.SignedIn
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.MembersRoutes
import systems.belvivio.audio.AudioEnvelope

/** Assistants' read requests: background fetch, admissible reads allowed at once, the rest notified and answered by hand. */
@RunWith(RobolectricTestRunner::class)
class ReadRequestsSyncTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        AudioKeyVault(app).create()
        app.getSharedPreferences("read_requests", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun key(id: String, ask: Boolean) {
        val seed = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
        val public = AudioEnvelope.b64u(ByteArray(32).also { X25519.generatePublicKey(seed, 0, it, 0) })
        MembersRoutes.state(server).assistants += JsonObject().apply {
            addProperty("id", id); addProperty("nom", "Assistant $id"); addProperty("public", public)
            addProperty("etat", "active"); addProperty("ask", ask)
        }
    }

    @Test fun autoAllowNotifyAndAnswerByHand() {
        key("cak_free", ask = false)
        key("cak_ask", ask = true)
        val free = AccessRoutes.assistantReads(server, "cak_free", listOf("r1"))
        val asked = AccessRoutes.assistantReads(server, "cak_ask", listOf("r2"))

        ReadRequestsSync.run(app)
        val state = AccessRoutes.state(server)
        // The admissible read is allowed at once and lands in the key's journal of reads.
        assertEquals(listOf(asked), state.requests.map { it["id"].asString })
        assertEquals("r1", MembersRoutes.state(server).assistants.first()["reads"].asJsonArray[0].asJsonObject["recordings"].asJsonArray[0].asString)
        // The other one waits for its owner, with a notification.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notices.getNotification(ReadRequestsSync.idOf(asked)))
        assertNull(notices.getNotification(ReadRequestsSync.idOf(free)))

        // Answered by hand from its notification: refused, the request leaves the queue and its notification goes.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notices.getNotification(ReadRequestsSync.idOf(asked)).contentIntent).savedIntent).setup()
        waitFor("the read request") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the refusal") { state.requests.isEmpty() && notices.getNotification(ReadRequestsSync.idOf(asked)) == null }
        assertTrue(MembersRoutes.state(server).assistants[1]["reads"] == null)
    }

    /** The request's notification names the recording by the title the Conclave lists it under. */
    @Test fun notificationNamesTheRecordingByItsTitle() {
        key("cak_ask", ask = true)
        val asked = AccessRoutes.assistantReads(server, "cak_ask", listOf("r1"))
        ReadRequestsSync.run(app)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ReadRequestsSync.idOf(asked))
        assertTrue(notice.extras.keySet().any { notice.extras.getCharSequence(it)?.contains("Budget review") == true })
    }

    @Test fun answersPseudonymisedFromTheQuestion() {
        key("cak_ask", ask = true)
        val asked = AccessRoutes.assistantReads(server, "cak_ask", listOf("r2"))
        ReadRequestsSync.run(app)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notices.getNotification(ReadRequestsSync.idOf(asked)).contentIntent).savedIntent).setup()
        waitFor("the read request") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        views(question.window!!.decorView).first { it is CheckBox && it.text == ReadRequests.Texts.PSEUDO_BOX }.performClick()
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val ouvre = { MembersRoutes.state(server).assistants.single()["ouvre"]?.asJsonObject }
        waitFor("the pseudonymised answer") { ouvre()?.get("pseudonymise")?.asInt == 1 && AccessRoutes.state(server).versions[asked]?.containsKey("r2") == true }
        assertNull(ouvre()?.get("complete"))
    }
}
