package systems.belvivio.app.membres

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.texts
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.MembersRoutes

/** An assistant's write request: notified in the background, opened from its notification with its diff, accepted through the vault gate. */
@RunWith(RobolectricTestRunner::class)
class AssistantWriteTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server

    @Before fun setUp() {
        app.getSharedPreferences("write_requests", Context.MODE_PRIVATE).edit().clear().commit()
        MembersRoutes.state(server).assistants += JsonObject().apply {
            addProperty("id", "cak_1"); addProperty("nom", "Desk assistant"); addProperty("etat", "active")
        }
    }

    @Test fun notifiedShownWithDiffAcceptedBehindTheGate() {
        AccessRoutes.state(server).applied["Office"] = hashMapOf("lexicon" to "alpha\nbeta")
        val id = AccessRoutes.assistantWrites(server, "cak_1", "Office", "lexicon", "alpha\ngamma")

        WriteRequestsSync.run(app)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notices.getNotification(WriteRequestsSync.idOf(id)))

        // Its notification opens the home screen, which finds the batch and opens it.
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notices.getNotification(WriteRequestsSync.idOf(id)).contentIntent).savedIntent).setup().get()
        var next: Intent? = null
        waitFor("the write screen") { next = shadowOf(home).nextStartedActivity ?: next; next?.component?.className == AssistantWriteActivity::class.java.name }
        val page = Robolectric.buildActivity(AssistantWriteActivity::class.java, next).setup().get()
        val texts = texts(page.window.decorView)
        assertTrue(texts.toString(), "+  gamma" in texts && "−  beta" in texts)

        var accept: View = views(page.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == L.t(R.string.support_accepter) }
        while (!accept.hasOnClickListeners()) accept = accept.parent as View
        accept.performClick()
        // No code yet: one is chosen (typed twice), which opens the vault and sends the approval.
        repeat(2) {
            settle(100) { ShadowDialog.getLatestDialog()?.isShowing == true }
            views(dialog()).filterIsInstance<EditText>().single().setText("2580")
            settle(100) { true }
        }
        settle(100) { page.isFinishing }
        assertEquals("alpha\ngamma", AccessRoutes.state(server).applied["Office"]!!["lexicon"])
        assertTrue(page.isFinishing)
        assertNull(notices.getNotification(WriteRequestsSync.idOf(id)))
    }
}
