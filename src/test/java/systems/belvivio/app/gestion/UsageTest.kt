package systems.belvivio.app.gestion

import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.find as text
import systems.belvivio.app.pairing.Screens.views

/** Usage statistics: the period's activity by person, and another period picked by its chip. */
@RunWith(RobolectricTestRunner::class)
class UsageTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server

    @Before fun setUp() {
        // The seed's recordings are 20 days old; one more, Bruno's, of two hours, is from today.
        val old = Instant.now().minus(20, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        server.store.recordings.values.forEach { it.addProperty("start_at", old) }
        server.store.recordings["u1"] = JsonObject().apply {
            addProperty("id", "u1"); addProperty("title", "Weekly"); addProperty("status", "done"); addProperty("duration_s", 7200)
            addProperty("start_at", Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
            add("owner", JsonObject().apply { addProperty("id", "m2"); addProperty("name", "Bruno Keller") })
        }
    }

    @Test fun statisticsByPeriod() {
        val page = Robolectric.buildActivity(GestionActivity::class.java).setup().get()
        val root = page.window.decorView
        settle { text(root, "over 30 days") != null }
        assertNotNull(text(root, "Alice Martin"))
        assertNotNull(text(root, "Bruno Keller"))

        text(root, "7 days")!!.performClick()
        settle { text(root, "over 7 days") != null }
        assertNotNull(text(root, "over 7 days"))
        // Only Bruno recorded this week: one recording of two hours.
        assertNull(text(root, "Alice Martin"))
        val bruno = text(root, "Bruno Keller")!!.parent as ViewGroup
        assertNotNull(views(bruno).filterIsInstance<TextView>().firstOrNull { it.text.startsWith("1 recording ·") && it.text.contains("2") })
    }
}
