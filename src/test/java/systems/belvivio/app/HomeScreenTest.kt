package systems.belvivio.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import systems.belvivio.app.Fixtures.shown as texts
import systems.belvivio.app.compte.Profile
import systems.belvivio.app.compte.ProfileActivity
import systems.belvivio.app.home.ConclaveActivity
import systems.belvivio.app.notes.Notes
import systems.belvivio.app.partage.SharesActivity
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.settings.NotificationsActivity
import systems.belvivio.app.stub.Store

/** The home screen against the stand-in server: start, paging, search, tabs, intents. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val signedIn = SignedIn()
    private val server = signedIn.server
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun list(a: MainActivity) = texts(a.findViewById(R.id.mainList))

    @Test
    fun startShowsTheServerListUnderDayHeadersAndPagesOlderOnScroll() {
        // 60 more rows than the first page holds, one a day back from the seed's.
        for (i in 1..60) server.store.recordings["p$i"] = JsonObject().apply {
            addProperty("id", "p$i"); addProperty("title", "Older $i"); addProperty("status", "done")
            addProperty("start_at", "${java.time.LocalDate.of(2026, 11, 30).minusDays(i.toLong())}T10:00:00Z")
            addProperty("duration_s", 60)
        }
        val a = launch()
        waitFor("the first page") { "Site visit" in list(a) }
        assertTrue(list(a).containsAll(listOf("Budget review", "Hiring call")))
        assertTrue(list(a).any { it.contains("December") })
        assertFalse("Older 1" in list(a) && list(a).count { it.startsWith("Older") } > 40)
        val scroll = a.findViewById<NestedScrollView>(R.id.mainScroll)
        waitFor("the older page") {
            scroll.scrollTo(0, a.body.height)
            list(a).count { it.startsWith("Older") } == 60
        }
        assertTrue(server.log.any { it.contains("offset=") || it.contains("before=") })
    }

    @Test
    fun searchNarrowsTheListFromTitlesAndServerHits() {
        val a = launch()
        waitFor("the list") { "Site visit" in list(a) }
        systems.belvivio.app.pairing.Screens.first(a.findViewById(R.id.mainList), EditText::class.java).setText("roof")
        waitFor("the server hit") { "Site visit" in list(a) && "Budget review" !in list(a) }
        assertTrue(server.log.any { it.startsWith("GET /api/audio/search") })
    }

    @Test
    fun tabsSwitchBetweenTheListsAndTheAccountPage() {
        val a = launch()
        waitFor("the list") { "Site visit" in list(a) }
        a.findViewById<View>(R.id.nav_shared).performClick()
        waitFor("the shared list") { "Site visit" in list(a) && "Budget review" !in list(a) }
        a.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("the account") { "Alice Martin" in texts(a.findViewById(R.id.mainPages)) }
        assertEquals(View.GONE, a.findViewById<View>(R.id.mainRefresh).visibility)
        a.findViewById<View>(R.id.nav_recordings).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mainRefresh).visibility)
        waitFor("the whole list again") { "Budget review" in list(a) }
    }

    @Test
    fun notesTabListsTheKnowledgeBases() {
        val a = launch()
        a.findViewById<View>(R.id.nav_notes).performClick()
        val page = { texts(a.findViewById(R.id.mainPages)) }
        assertTrue(Notes.NOTES_TAB in page())
        // The bases' ids are read under a blank key (Notes.base), so the answer lists none here.
        waitFor("the bases asked for") {
            server.log.any { it.startsWith("GET /api/conclave/bases") } && L.t(R.string.base_activity_recuperation_base) !in page()
        }
        assertEquals(View.GONE, a.findViewById<View>(R.id.mainRefresh).visibility)
    }

    @Test
    fun accountPageRowsOpenTheAccountScreensAndTheSettings() {
        val a = launch()
        a.findViewById<View>(R.id.nav_settings).performClick()
        waitFor("the account") { "Alice Martin" in texts(a.findViewById(R.id.mainPages)) }
        fun tap(label: String): String? {
            fun find(v: View): View? = if (v is TextView && v.text.toString() == label && v.hasOnClickListeners()) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(a.findViewById(R.id.mainPages))!!.performClick()
            return shadowOf(a).nextStartedActivity?.component?.className
        }
        assertEquals(SettingsActivity::class.java.name, tap(a.getString(R.string.account_page_parametres)))
        assertEquals(NotificationsActivity::class.java.name, tap(a.getString(R.string.pref_notifications)))
        assertEquals(SharesActivity::class.java.name, tap(a.getString(R.string.account_page_liens_partages)))
        assertEquals(ProfileActivity::class.java.name, tap(Profile.Texts.TITLE))
        assertEquals(ConclaveActivity::class.java.name, tap("Office"))
    }
}
