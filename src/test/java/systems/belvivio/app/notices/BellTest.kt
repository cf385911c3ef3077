package systems.belvivio.app.notices

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Fixtures
import systems.belvivio.app.Fixtures.settle
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SignedIn
import systems.belvivio.app.pairing.Screens
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.reglages.ThemesActivity
import systems.belvivio.app.reglages.ReglagesApi
import systems.belvivio.app.stub.AccessRoutes
import systems.belvivio.app.stub.NoticesRoutes
import systems.belvivio.app.stub.RecordingRoutes
import systems.belvivio.app.ui.Focus

/** The bell: the server's notices counted and listed; a tapped one is marked read and opened; auto-share offers shared now or untagged. */
@RunWith(RobolectricTestRunner::class)
class BellTest {
    @get:Rule val signedIn = SignedIn()
    private val app get() = signedIn.app
    private val server get() = signedIn.server
    private var home: ActivityController<MainActivity>? = null
    private val kept = mutableListOf<ActivityController<*>>()

    @Before fun member() {
        NoticesRoutes.add(server, notice("n1", "shared", "Bruno shared Site visit").apply { addProperty("recording", "r3") })
        NoticesRoutes.add(server, notice("n2", "security_change", "A new device signed in"))
    }

    @After fun close() { kept.reversed().forEach { it.pause().stop().destroy() }; home?.pause()?.stop()?.destroy() }

    private fun notice(id: String, kind: String, title: String) = JsonObject().apply {
        addProperty("id", id); addProperty("kind", kind); addProperty("title", title)
    }


    private fun find(root: View, text: String): TextView? = when (root) {
        is TextView -> root.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The bell of the themes screen (launcher -> Rules -> Manage themes), and that screen. */
    private fun bellFromTheLauncher(): Pair<View, ThemesActivity> {
        val themes = Fixtures.themes(Fixtures.launch(app).also { home = it }.get())
        return Screens.views(themes.window.decorView).first { it.contentDescription?.startsWith(L.t(R.string.bell_avis)) == true } to themes
    }

    @Test
    fun bellCountsListsMarksReadAndOpensTheNotice() {
        val (bell, themes) = bellFromTheLauncher()
        val view = bell as ViewGroup
        val badge = view.getChildAt(1) as TextView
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
        val opened = shadowOf(themes).nextStartedActivity
        assertEquals("r3", opened.getStringExtra("systems.belvivio.app.extra.OPEN_RECORDING"))
    }

    /** The recording screen that a notice on Budget review ([kind], with its [fields]) opens once tapped in the bell. */
    private fun openedByNotice(kind: String, vararg fields: Pair<String, String>): TranscriptActivity {
        NoticesRoutes.add(server, notice("n9", kind, "About Budget review").apply { (fields.toList() + ("recording" to "r1")).forEach { (k, v) -> addProperty(k, v) } })
        val (bell, themes) = bellFromTheLauncher()
        bell.performClick()
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        settle { find(list, "About Budget review") != null }
        (find(list, "About Budget review")!!.parent.parent as View).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(themes).nextStartedActivity).setup().also { kept += it }.get()
        return Fixtures.next(main, TranscriptActivity::class.java, kept)
    }

    @Test
    fun aCommentNoticeFlashesTheLineThatCarriesTheComment() {
        RecordingRoutes.detail(server.store, "r1").comments.add(JsonParser.parseString("""{"id":"k9","start":5.0,"end":8.0,"text":"Check the figures","author":"Bruno"}"""))
        val t = openedByNotice("comment", "comment" to "k9")
        val line = { text: String -> Screens.views(t.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text } }
        Screens.waitFor("the comment's line flashed") { line("The budget for 2027 is approved.")?.getTag(R.id.focus_mark) == Focus.MARK }
        assertEquals(null, line("Let us go over the budget.")!!.getTag(R.id.focus_mark))
    }

    @Test
    fun aDocumentNoticeOpensTheDocument() {
        RecordingRoutes.detail(server.store, "r1").apply {
            recaps.add(JsonParser.parseString("""{"id":"d9","status":"done","where":"local","format":"synthese","title":"Budget review - synthese","pages":1}"""))
            pdfs["d9"] = RecordingRoutes.pdf(listOf("Budget review - synthese"))
        }
        openedByNotice("document_ready", "document" to "d9")
        Screens.waitFor("the document") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { it.isShowing && "Budget review - synthese" in Screens.texts(it.window!!.decorView) } == true }
    }

    @Test
    fun aCorrectionNoticeShowsTheCorrection() {
        RecordingRoutes.detail(server.store, "r1").correction = JsonParser.parseString("""{"id":"c9","kind":"ai","status":"ready","instruction":"2027 -> 2028",
            "items":[{"n":0,"kind":"line","i":1,"before":"The budget for 2027 is approved.","after":"The budget for 2028 is approved.","speaker":"Bruno"}]}""").asJsonObject
        openedByNotice("correction_ready")
        Screens.waitFor("the correction") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { it.isShowing && Screens.texts(it.window!!.decorView).any { "2028" in it } } == true }
    }

    /** A notice on what the recording no longer has ([kind], with its [fields]) opens its screen on the notice saying so ([gone]). */
    private fun saysGone(gone: String, kind: String, vararg fields: Pair<String, String>) {
        val t = openedByNotice(kind, *fields)
        Screens.waitFor(gone) { Screens.find(t.findViewById(android.R.id.content), gone) != null }
    }

    @Test fun aNoticeOnARemovedCommentSaysSo() = saysGone(NoticeTarget.Texts.COMMENT_GONE, "comment", "comment" to "k9")

    @Test fun aNoticeOnARemovedDocumentSaysSo() = saysGone(NoticeTarget.Texts.DOCUMENT_GONE, "document_ready", "document" to "d9")

    @Test fun aCorrectionNoticeWithoutACorrectionSaysSo() = saysGone(NoticeTarget.Texts.CORRECTION_GONE, "correction_ready")

    /** A notice on a recording the Conclave no longer has opens its screen on the line that says so. */
    @Test
    fun aNoticeOnARecordingTheConclaveNoLongerHasSaysSo() {
        server.store.recordings.remove("r1"); server.store.transcripts.remove("r1")
        val t = openedByNotice("shared")
        Screens.waitFor("the recording gone") { NoticeTarget.Texts.RECORDING_GONE in Screens.texts(t.window.decorView) }
    }

    @Test
    fun autoShareOffersAreSharedNowOrLoseTheirTheme() {
        // Two recordings of mine filed under a theme, started two hours and one hour ago: the earlier is due first.
        val (first, second) = listOf("0123456789abcdef" to 2L, "fedcba9876543210" to 1L).map { (id, hours) ->
            server.store.recordings[id] = server.store.recordings["r2"]!!.deepCopy().apply {
                addProperty("id", id); addProperty("start_at", Instant.now().minus(Duration.ofHours(hours)).toString())
            }
            id
        }
        ReglagesApi(AppSettings(app)).setMyAutoShare(true)
        bellFromTheLauncher().first.performClick()
        val share = L.t(R.string.bell_partager_maintenant)
        settle { Screens.texts(Screens.dialog()).count { it == share } == 2 }
        assertEquals(2, Screens.texts(Screens.dialog()).count { "Hiring call" in it })

        Screens.tap(Screens.dialog(), share)
        settle { AccessRoutes.state(server).shares[first]?.has("conclave_at") == true && Screens.texts(Screens.dialog()).count { it == share } == 1 }
        Screens.tap(Screens.dialog(), L.t(R.string.correct_theme_retirer))
        settle { server.store.recordings[second]!!.getAsJsonArray("projects").isEmpty && share !in Screens.texts(Screens.dialog()) }
        assertTrue(AccessRoutes.state(server).shares[first]!!.has("conclave_at"))
        assertEquals(null, AccessRoutes.state(server).shares[second]?.get("conclave_at"))
        assertTrue(server.store.recordings[second]!!.getAsJsonArray("projects").isEmpty)
    }

    @Test
    fun anAssistantsReadShowsItsCardAndOpensItsSheet() {
        NoticesRoutes.add(server, notice("n3", "assistant_read", "").apply {
            addProperty("access", "cak_1"); addProperty("assistant", "Claude on the Laptop"); addProperty("active", true)
            add("recordings", com.google.gson.JsonArray().apply { listOf("r1", "r2", "r3", "r4").forEach { add(it) } })
        })
        bellFromTheLauncher().first.performClick()
        val list = ShadowDialog.getLatestDialog().window!!.decorView
        // The device and time, the first three recordings read (as ReadRequestsSync titles them), then the count of the rest.
        val card = { Screens.texts(list).firstOrNull { it.startsWith("Laptop · ") && it.lines().size == 5 && it.endsWith("\nand one other") } }
        Fixtures.settle { card() != null }
        assertTrue(Screens.texts(list).toString(), card() != null)
        (find(list, "Claude read 4 recordings")!!.parent.parent as View).performClick()
        Screens.waitFor("the read's sheet") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { d -> d.isShowing && Screens.texts(d.window!!.decorView).any { it == "Claude on the Laptop read 4 recordings" } } == true }
    }

    /** The home's bell, in its header: a notice added at the Conclave is counted there after a pull to reload. */
    @Test
    fun theHomesBellCountsANewNoticeAfterAPull() {
        val a = Fixtures.launch(app).also { home = it }.get()
        val badge = (Screens.views(a.body).first { it.contentDescription?.startsWith(L.t(R.string.bell_avis)) == true } as ViewGroup).getChildAt(1) as TextView
        settle { badge.text == "2" && Fixtures.answered(a) }
        NoticesRoutes.add(server, notice("n3", "shared", "Carla shared Roof repair"))
        val refresh = a.findViewById<View>(R.id.mainRefresh)
        // Pulled again until counted: a read the bell started before the notice was added may land after the pull's.
        settle(100) {
            listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)
                .forEach { (action, y) -> refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0)) }
            badge.text == "3"
        }
        assertEquals("3", badge.text)
    }

    /** An untitled offer, its title sealed to this phone, is named by the title opened here. */
    @Test
    fun anUntitledOfferShowsItsSealedTitle() {
        Fixtures.sealedRecording(server, "0123456789abcdef", systems.belvivio.app.audio.AudioKeyVault(app).apply { create() }.ownerPublic!!, "Roof", "Roof repair plan")
        server.store.recordings["0123456789abcdef"]!!.apply {
            add("projects", server.store.recordings["r2"]!!["projects"]); addProperty("mine", true)
            addProperty("start_at", Instant.now().minus(Duration.ofHours(1)).toString())
        }
        ReglagesApi(AppSettings(app)).setMyAutoShare(true)
        bellFromTheLauncher().first.performClick()
        Screens.waitFor("the offer's sealed title") { Screens.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "Roof repair plan" in it } }
    }
}
