package systems.belvivio.app.notices

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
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
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.stub.ConclaveServer
import systems.belvivio.app.stub.NoticesRoutes

/** The bell: the server's notices counted and listed; a tapped one is marked read and opened. */
@RunWith(RobolectricTestRunner::class)
class BellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConclaveServer().start()

    @Before fun member() {
        AppSettings(app).save(server.baseUrl, server.issueToken().token)
        NoticesRoutes.add(server, notice("n1", "shared", "Bruno shared Site visit").apply { addProperty("recording", "r3") })
        NoticesRoutes.add(server, notice("n2", "security_change", "A new device signed in"))
    }

    @After fun stop() = server.stop()

    private fun notice(id: String, kind: String, title: String) = JsonObject().apply {
        addProperty("id", id); addProperty("kind", kind); addProperty("title", title)
    }


    private fun find(root: View, text: String): TextView? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun bellCountsListsMarksReadAndOpensTheNotice() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bell = Bell(activity)
        val view = bell.inline() as ViewGroup
        activity.setContentView(view)
        val badge = view.getChildAt(1) as TextView
        bell.refresh()
        settle { badge.text == "2" }
        assertEquals("2", badge.text)

        view.performClick()
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        settle { find(list, "Bruno shared Site visit") != null }
        val title = find(list, "Bruno shared Site visit")!!
        (title.parent.parent as View).performClick()

        settle { NoticesRoutes.state(server).notices.first { it["id"].asString == "n1" }["read"].asBoolean && badge.text == "1" }
        assertTrue(NoticesRoutes.state(server).notices.first { it["id"].asString == "n1" }["read"].asBoolean)
        assertEquals("1", badge.text)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("r3", opened.getStringExtra("systems.belvivio.app.extra.OPEN_RECORDING"))
    }
}
