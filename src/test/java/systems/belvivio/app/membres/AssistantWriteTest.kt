package systems.belvivio.app.membres

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import systems.belvivio.app.stub.MembersRoutes

/** An assistant's write request: notified in the background, shown with its diff, accepted through the vault gate. */
@RunWith(RobolectricTestRunner::class)
class AssistantWriteTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before fun setUp() {
        L.init(app)
        KeystoreStandIn.install()
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        app.getSharedPreferences("write_requests", Context.MODE_PRIVATE).edit().clear().commit()
        MembersRoutes.state(server).assistants += JsonObject().apply {
            addProperty("id", "cak_1"); addProperty("nom", "Desk assistant"); addProperty("etat", "active")
        }
    }

    @After fun stop() = server.stop()

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (done()) return; Thread.sleep(10) }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test fun notifiedShownWithDiffAcceptedBehindTheGate() {
        AccessRoutes.state(server).applied["Office"] = hashMapOf("lexicon" to "alpha\nbeta")
        val id = AccessRoutes.assistantWrites(server, "cak_1", "Office", "lexicon", "alpha\ngamma")

        WriteRequestsSync.run(app)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notices.getNotification(WriteRequestsSync.idOf(id)))

        val batch = WriteRequestsSync(app).fetch()!!.single()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AssistantWriteActivity.start(host, batch)
        val page = Robolectric.buildActivity(AssistantWriteActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val texts = all(page.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), "+  gamma" in texts && "−  beta" in texts)

        var accept: View = all(page.window.decorView).filterIsInstance<TextView>().last { it.text.toString() == L.t(R.string.support_accepter) }
        while (!accept.hasOnClickListeners()) accept = accept.parent as View
        accept.performClick()
        // No code yet: one is chosen (typed twice), which opens the vault and sends the approval.
        repeat(2) {
            settle { ShadowDialog.getLatestDialog()?.isShowing == true }
            all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("2580")
            settle { true }
        }
        settle { page.isFinishing }
        assertEquals("alpha\ngamma", AccessRoutes.state(server).applied["Office"]!!["lexicon"])
        assertTrue(page.isFinishing)
        assertNull(notices.getNotification(WriteRequestsSync.idOf(id)))
    }
}
