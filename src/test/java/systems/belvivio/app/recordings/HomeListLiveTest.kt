package systems.belvivio.app.recordings

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import systems.belvivio.app.ConclaveApp
import systems.belvivio.app.Fixtures
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.L
import systems.belvivio.app.pairing.Screens.dialog
import systems.belvivio.app.pairing.Screens.find
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.sync.ConclaveSync

/** The home list as it lives: background polls, its place, density, swipes, pins and the other card pieces. */
@RunWith(RobolectricTestRunner::class)
class HomeListLiveTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val server = signedIn.server
    private var controller: ActivityController<MainActivity>? = null
    private val others = mutableListOf<ActivityController<*>>()

    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        others.forEach { it.pause().stop().destroy() }
    }

    private fun launch(): MainActivity {
        controller?.pause()?.stop()?.destroy()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun card(a: MainActivity, title: String): View? =
        views(a.body).filterIsInstance<TextView>().firstOrNull { it.text.toString() == title }?.parent as? View

    private fun row(id: String, title: String, at: String) {
        server.store.recordings[id] = JsonParser.parseString("""{"id":"$id","title":"$title","start_at":"$at","status":"done","mine":true,
            "duration_s":60,"transcripts":{"fast":{"status":"done"}}}""").asJsonObject
    }

    @Test fun aBackgroundPollBringsANewRecordingWhileTheCardReadStaysInPlace() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory((app as ConclaveApp).workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build())
        (1..12).forEach { row("s$it", "Standup $it", "2026-12-%02dT09:00:00Z".format(it + 3)) }
        val a = launch()
        waitFor("the list") { card(a, "Standup 2") != null && Fixtures.answered(a) }
        val scroll = a.findViewById<NestedScrollView>(R.id.mainScroll)
        scroll.scrollTo(0, a.yInList(card(a, "Standup 6")!!) - 30)
        val onScreen = { a.yInList(card(a, "Standup 6")!!) - scroll.scrollY }
        waitFor("the scroll") { scroll.scrollY > 0 && onScreen() == 30 }
        row("s20", "Weekly call", "2026-12-16T09:00:00Z")
        ConclaveSync.pollNow(app)
        waitFor("the new recording, without a pull") { card(a, "Weekly call") != null }
        waitFor("the card read in its place") { Fixtures.answered(a) && card(a, "Standup 6")?.isLaidOut == true && onScreen() == 30 }
    }

    @Test fun compactCardsDropTheirExtraLinesAlsoAfterARestart() {
        var a = launch()
        val lines = { home: MainActivity -> card(home, "Hiring call")?.let(Fixtures::shown).orEmpty() }
        waitFor("tags and voices") { lines(a).containsAll(listOf("hiring", "Alice")) }
        a.findViewById<View>(R.id.nav_settings).performClick()
        tap(a.findViewById(R.id.mainPages), L.t(R.string.account_page_parametres))
        val settings = Fixtures.next(a, SettingsActivity::class.java, others)
        waitFor("the density") { find(settings.window.decorView, ListDensity.COMPACT.label) != null }
        find(settings.window.decorView, ListDensity.COMPACT.label)!!.performClick()
        controller!!.pause().stop()
        controller!!.restart().resume()
        waitFor("compact cards") { lines(a).isNotEmpty() && "hiring" !in lines(a) && "Alice" !in lines(a) }
        a = launch()
        waitFor("compact after a restart") { Fixtures.answered(a) && lines(a).isNotEmpty() && "hiring" !in lines(a) && "Alice" !in lines(a) }
    }

    @Test fun aPinnedRecordingIsListedUnderPinsAfterARestartAndAtTheStandIn() {
        var a = launch()
        waitFor("the list") { card(a, "Hiring call") != null && Fixtures.answered(a) }
        card(a, "Hiring call")!!.performLongClick()
        val pin = { runCatching { views(dialog()).firstOrNull { it is TextView && it.text.startsWith(a.getString(R.string.card_pin) + "\n") } }.getOrNull() }
        waitFor("the pin") { pin() != null }
        pin()!!.performClick()
        waitFor("kept at the stand-in") { server.store.recordings["r2"]!!["keep"]?.asBoolean == true }
        a = launch()
        waitFor("the pins chip") { find(a.body, a.getString(R.string.list_pins)) != null && Fixtures.answered(a) }
        tap(a.body, a.getString(R.string.list_pins))
        waitFor("the pinned recording alone") { card(a, "Hiring call") != null && card(a, "Budget review") == null }
    }

    @Test fun aCardToReviewShowsItsPillAndAPhoneRecordingOfflineWaitsForTheConnection() {
        server.store.recordings["r2"]!!.add("sensitive_passages", JsonParser.parseString("""{"count":2,"open":2}"""))
        Fixtures.pulled(app, "8810A1B2C3D4E5F6", 1_765_000_000L, 20, 1)
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val a = launch()
        val lines = { title: String -> card(a, title)?.let(Fixtures::shown).orEmpty() }
        waitFor("the pill") { L.plural(R.plurals.sensitive_review_pill, 2, 2) in lines("Hiring call") }
        waitFor("the phone's wait") { CardWaits.onPhone(null) in lines(a.getString(R.string.main_activity_untitled)) }
        shadowOf(net).setActiveNetworkInfo(null)
        controller!!.pause().stop()
        controller!!.restart().resume()
        waitFor("the wait for the connection") { CardWaits.connectionLine() in lines(a.getString(R.string.main_activity_untitled)) }
    }

    @Test fun dontSendKeepsAPhoneRecordingFromUploadAndBack() {
        val store = Fixtures.pulled(app, "8810A1B2C3D4E5F6", 1_765_000_000L, 20, 1)
        val pending = { store.summary(store.manifests().single()).pending }
        val a = launch()
        val untitled = a.getString(R.string.main_activity_untitled)
        waitFor("the phone's card") { card(a, untitled) != null && Fixtures.answered(a) }
        fun choose(label: Int) {
            card(a, untitled)!!.performLongClick()
            val choice = { runCatching { views(dialog()).firstOrNull { it is TextView && it.text.startsWith(a.getString(label) + "\n") } }.getOrNull() }
            waitFor(a.getString(label)) { choice() != null }
            choice()!!.performClick()
        }
        choose(R.string.card_dont_send)
        waitFor("kept from upload") { !pending() && Fixtures.answered(a) }
        choose(R.string.card_send_again)
        waitFor("sent again") { pending() }
    }

    @Test fun aChosenCardThatASearchHidesLeavesTheSelection() {
        val a = launch()
        waitFor("the list") { card(a, "Budget review") != null && Fixtures.answered(a) }
        card(a, "Budget review")!!.performLongClick()
        val choose = { runCatching { views(dialog()).firstOrNull { it is TextView && it.text.startsWith(a.getString(R.string.main_activity_choisir)) } }.getOrNull() }
        waitFor("choose") { choose() != null }
        choose()!!.performClick()
        waitFor("the selection") { ListSelection.label(1) in Fixtures.shown(a.body) }
        views(a.body).filterIsInstance<EditText>().first().setText("Hiring")
        waitFor("the hidden card out of the selection") { card(a, "Budget review") == null && ListSelection.label(1) !in Fixtures.shown(a.body) }
    }

    @Test fun aWordTypedKeyByKeyStaysInTheSearchField() {
        val a = launch()
        waitFor("the list") { card(a, "Hiring call") != null && Fixtures.answered(a) }
        val field = views(a.body).filterIsInstance<EditText>().first().apply { requestFocus() }
        // Each key goes to the window, as a keyboard's do: to whichever view holds the focus.
        "budget".forEach { c -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_A + (c - 'a'))) } }
        waitFor("the word, and the list it filters") { field.text.toString() == "budget" && card(a, "Budget review") != null && card(a, "Hiring call") == null }
    }

    @Test fun aPeopleChipFilters() {
        val a = launch()
        waitFor("the list") { card(a, "Site visit") != null && Fixtures.answered(a) }
        tap(a.body, "Alice")
        waitFor("Alice's recordings") { card(a, "Budget review") != null && card(a, "Hiring call") != null && card(a, "Site visit") == null }
    }

    @Test fun theStatisticsShowTheRecordingsByHourAndDay() {
        val a = launch()
        waitFor("the list") { card(a, "Site visit") != null && Fixtures.answered(a) }
        a.findViewById<View>(R.id.nav_settings).performClick()
        tap(a.findViewById(R.id.mainPages), a.getString(R.string.conclave_activity_statistiques))
        val stats = Fixtures.next(a, StatsActivity::class.java, others)
        val root = stats.window.decorView
        waitFor("the heatmap") { views(root).any { it is StatsViews.Heatmap && it.width > 0 } }
        assertTrue(Fixtures.shown(root).contains(a.getString(R.string.stats_total, 3, RecordingStats.duration(3320.0))))
        // Budget review: 1 December 2026 at 9:00 UTC, 1820 s, in this phone's time zone.
        val at = java.time.OffsetDateTime.parse("2026-12-01T09:00:00Z").atZoneSameInstant(java.time.ZoneId.systemDefault())
        val (day, hour) = at.dayOfWeek.value - 1 to at.hour
        val map = views(root).first { it is StatsViews.Heatmap }
        val pad = 16 * app.resources.displayMetrics.density
        val cell = (map.width - pad) / 24f
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + (hour + 0.5f) * cell, (day + 0.5f) * cell, 0))
        assertTrue(Fixtures.shown(root).any { it == "${RecordingStats.WEEKDAY_INITIALS[day]} $hour\u00a0h · ${RecordingStats.duration(1820.0)}" })
    }

    @Test fun aTouchOnTheWeekdayLettersPicksNoHour() {
        val a = launch()
        waitFor("the list") { card(a, "Site visit") != null && Fixtures.answered(a) }
        a.findViewById<View>(R.id.nav_settings).performClick()
        tap(a.findViewById(R.id.mainPages), a.getString(R.string.conclave_activity_statistiques))
        val root = Fixtures.next(a, StatsActivity::class.java, others).window.decorView
        waitFor("the heatmap") { views(root).any { it is StatsViews.Heatmap && it.width > 0 } }
        val map = views(root).first { it is StatsViews.Heatmap }
        val pad = 16 * app.resources.displayMetrics.density
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad / 2, (map.width - pad) / 48f, 0))
        assertTrue(Fixtures.shown(root).none { it.startsWith("${RecordingStats.WEEKDAY_INITIALS[0]} 0\u00a0h") })
    }
}
