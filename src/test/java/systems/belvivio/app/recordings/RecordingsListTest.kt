package systems.belvivio.app.recordings

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.pulled
import systems.belvivio.app.Fixtures.shown
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens.tap
import systems.belvivio.app.pairing.Screens.views
import systems.belvivio.app.pairing.Screens.waitFor
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.ImportShareActivity
import systems.belvivio.app.ui.LineHatchDrawable

/** The home list drawn from the entries: phone recordings, imports, card contents, chips, archive. */
@RunWith(RobolectricTestRunner::class)
class RecordingsListTest {
    @get:Rule val signedIn = SignedIn()
    private val app = signedIn.app
    private val rows: MutableMap<String, JsonObject> get() = signedIn.server.store.recordings
    private var controller: ActivityController<MainActivity>? = null

    @After fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        controller?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
            .also { controller = it }.get()
    }

    private fun list(a: MainActivity) = shown(a.body)

    /** The texts of [title]'s card. */
    private fun card(a: MainActivity, title: String): List<String> =
        views(a.body).filterIsInstance<TextView>().firstOrNull { it.text.toString() == title }?.let { shown(it.parent as View) }.orEmpty()

    @Test fun aPhoneRecordingNotYetUploadedShowsItsWait() {
        pulled(app, "8810A1B2C3D4E5F6", 1_765_000_000L, 20, 1)
        // Online: a phone recording offline waits for the connection instead (HomeListLiveTest).
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val a = launch()
        waitFor("the phone's card") { CardWaits.onPhone(null) in card(a, a.getString(R.string.main_activity_untitled)) }
    }

    @Test fun someoneWithNoRecordingsOfTheirOwnIsToldWhereTheyCome() {
        rows.clear()
        val a = launch()
        waitFor("the newcomer's empty list") { a.getString(R.string.main_activity_newcomer) in list(a) }
    }

    @Test fun aCardStaysHatchedUntilItsDeepTranscriptThenFillsAndClears() {
        val backdrop = { a: MainActivity -> views(a.body).filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Budget review" }?.let { (it.parent as View).background } }
        val a = launch()
        waitFor("the card hatched while only its fast transcript is done") { backdrop(a) is LineHatchDrawable }
        rows["r1"]!!.getAsJsonObject("transcripts").add("deep", JsonObject().apply { addProperty("status", "done") })
        val b = launch()
        waitFor("the list read again") { Fixtures.answered(b) && backdrop(b) != null }
        // The ready fill plays, then the card is drawn plain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the backdrop gone after its fill") { backdrop(b) == null }
    }

    @Test fun theDayOfTheCardsAtTheTopStaysPinnedAsTheListScrolls() {
        for (d in 10..30) rows["d$d"] = rows["r1"]!!.deepCopy().apply { addProperty("id", "d$d"); addProperty("title", "Day $d"); addProperty("start_at", "2026-11-${d}T09:00:00Z") }
        val a = launch()
        val pages = a.findViewById<android.view.ViewGroup>(R.id.mainPages)
        val bar = (0 until pages.childCount).map(pages::getChildAt).filterIsInstance<TextView>().single()
        waitFor("the list read") { views(a.body).any { it is TextView && it.text.toString() == "Day 10" } }
        assertTrue(bar.visibility != View.VISIBLE)
        val scroll = a.findViewById<androidx.core.widget.NestedScrollView>(R.id.mainScroll)
        scroll.scrollTo(0, scroll.getChildAt(0).height / 2)
        waitFor("the day pinned") { bar.visibility == View.VISIBLE && bar.text.contains("November") }
    }

    @Test fun aSharedEmptyFileShowsItsFailure() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val empty = File(app.cacheDir, "empty.m4a").apply { writeBytes(ByteArray(0)) }
        val share = Robolectric.buildActivity(ImportShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(empty))).setup().get()
        val a = launch(shadowOf(share).nextStartedActivity)
        waitFor("the failure on its card") { card(a, "empty.m4a").contains(a.getString(R.string.audio_imports_ce_fichier_est_vide)) }
    }

    @Test fun cardsShowTagsSpeakersAndStatusAsTheProgressMoves() {
        rows["r2"]!!.add("progress", JsonObject().apply { addProperty("step", "queued"); addProperty("position", 2) })
        var a = launch()
        waitFor("tags, speakers, place in line") { card(a, "Hiring call").containsAll(listOf("hiring", "Alice", CardStatus.inLine(2))) }
        // The Conclave's worker takes it up: on the next start the card says so.
        rows["r2"]!!.add("progress", JsonObject().apply { addProperty("step", "transcribing"); addProperty("pass", "deep") })
        a = launch()
        waitFor("the deep pass") { CardStatus.label(CardStatus.Status(CardStatus.Step.DEEP)) in card(a, "Hiring call") }
    }

    @Test fun chipsFilterByThemeAndByDevice() {
        rows["r3"]!!.add("capture", JsonObject().apply { add("device", JsonObject().apply { addProperty("kind", "card"); addProperty("serial_tail", "E5F6") }) })
        val a = launch()
        val cardName = { CardShareFlow.label(app, "E5F6") }
        waitFor("the chips") { listOf("Site visit", "hiring", cardName()).all { it in list(a) } }
        tap(a.body, "hiring")
        waitFor("the theme's recordings") { "Hiring call" in list(a) && "Budget review" !in list(a) && "Site visit" !in list(a) }
        tap(a.body, "hiring")
        tap(a.body, cardName())
        waitFor("the card's recordings") { "Site visit" in list(a) && "Hiring call" !in list(a) && "Budget review" !in list(a) }
    }

    @Test fun anArchivedCardStaysArchivedAfterARestart() {
        var a = launch()
        waitFor("the list") { "Site visit" in list(a) && Fixtures.answered(a) }
        // A swipe to the left on someone else's recording archives it: the card follows the finger over the action's sheet.
        val row = (views(a.body).filterIsInstance<TextView>().first { it.text.toString() == "Site visit" }.parent as View).parent as View
        val swipe = { action: Int, x: Float, at: Long -> row.dispatchTouchEvent(MotionEvent.obtain(0, at, action, x, 10f, 0)) }
        swipe(MotionEvent.ACTION_DOWN, 270f, 0); swipe(MotionEvent.ACTION_MOVE, 230f, 20); swipe(MotionEvent.ACTION_MOVE, 40f, 40)
        assertTrue(views(row).any { it is TextView && it.isShown && it.text.toString() == Gestures.Action.ARCHIVE.label })
        swipe(MotionEvent.ACTION_UP, 30f, 60)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        waitFor("the card put away") { "Site visit" !in list(a) }
        a = launch()
        waitFor("the list read again") { "Budget review" in list(a) && Fixtures.answered(a) }
        assertFalse("Site visit" in list(a))
    }
}
